/*
 * Covers enrolment from a scanned QR code against VehicleBackend, which issues certificates and
 * holds a broker. A good secret moves provisioning from in_progress to active and issues one
 * certificate for the vehicle. It also stores MQTT credentials in the vault and leads to an online
 * status on the broker. A wrong secret or a cancelled scan fails and stores nothing. Each test
 * gets a fresh temporary folder.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.security.MqttCredentials;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.BackendServer;

@RunWith(AppRunner.class)
public class ProvisioningTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    VehicleBackend vehicles;
    AndroidHost host;
    FrontEnd frontEnd;
    UnityBridgeActivity activity;

    @Before
    public void setUp() throws Exception {
        vehicles = new VehicleBackend(folder.getRoot());
        host = new AndroidHost().grantLocation();
        activity = host.launch();
        frontEnd = new FrontEnd(host);
    }

    @After
    public void tearDown() throws Exception {
        frontEnd.close();
        host.close();
        vehicles.close();
    }

    JSONObject provisioningStatus(String status) throws Exception {
        // Matches the top-level provisioningStatus key, not ev. Lines are consumed, so each
        // awaited status must come after the one awaited before it.
        return frontEnd.expectTcp(j -> status.equals(j.optString("provisioningStatus")), 30_000);
    }

    @Test
    public void scannedQrEnrollsStoresCredentialsAndGoesOnline() throws Exception {
        // A separate monitor client subscribes before the scan, so the list is already collecting
        // when the vehicle reports.
        List<JSONObject> status = vehicles.broker.subscribe(vehicles.backend.statusTopic(VehicleBackend.VEHICLE_ID), "monitor", "monitor-pw");
        VehicleBackend.scan(host, activity, vehicles.qr("s3cret"));
        assertNotNull(provisioningStatus("in_progress"));
        assertNotNull(provisioningStatus("active"));

        assertEquals(1, vehicles.backend.issued.size());
        // The subject is exactly CN= plus the vehicle id.
        assertEquals("CN=" + VehicleBackend.VEHICLE_ID, vehicles.backend.issued.get(0).getSubjectX500Principal().getName());
        MqttCredentials stored = MqttCredentialsVault.load(host.app);
        assertNotNull(stored);
        assertEquals(VehicleBackend.VEHICLE_ID, stored.vehicleId);
        assertEquals(VehicleBackend.HOST, stored.mqttBroker);
        // The stored PEM must parse to the very certificate the backend issued.
        assertEquals(vehicles.backend.issued.get(0), BackendServer.parseCertificate(stored.certificatePem));
        assertTrue(host.runUntil(() -> !status.isEmpty(), 5000));
        assertEquals("online", status.get(0).getString("status"));
        assertEquals(VehicleBackend.VEHICLE_ID, status.get(0).getString("vehicle_id"));
    }

    @Test
    public void wrongSecretFailsAndStoresNothing() throws Exception {
        VehicleBackend.scan(host, activity, vehicles.qr("wrong"));
        assertNotNull(provisioningStatus("in_progress"));
        assertNotNull(provisioningStatus("failed"));
        assertTrue(vehicles.backend.issued.isEmpty());
        assertNull(MqttCredentialsVault.load(host.app));
    }

    @Test
    public void cancelledScanFails() throws Exception {
        // A null QR gives failed, awaited directly without in_progress first.
        VehicleBackend.scan(host, activity, null);
        assertNotNull(provisioningStatus("failed"));
        assertNull(MqttCredentialsVault.load(host.app));
    }
}
