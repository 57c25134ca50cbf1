package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.qr.QrCodeScanner;
import pl.dranotra.dranotra.security.MqttCredentials;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.BackendServer;

@RunWith(AppRunner.class)
public class ProvisioningTest {

    /** This machine, under another loopback address than the ones the app rewrites. */
    static final String HOST = "127.0.0.2";
    static final String VEHICLE_ID = "veh-7c1e-42aa";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    BackendServer backend;
    Broker broker;
    AndroidHost host;
    FrontEnd frontEnd;
    UnityBridgeActivity activity;

    @Before
    public void setUp() throws Exception {
        int brokerPort = Broker.freePort(HOST);
        backend = new BackendServer(HOST, HOST, brokerPort);
        backend.addVehicle(new BackendServer.Vehicle("enr-1", "s3cret", VEHICLE_ID, "Tractor 7", "mqtt-pw-1"));
        broker = new Broker(backend, folder.getRoot(), HOST, brokerPort,
                Map.of(VEHICLE_ID, "mqtt-pw-1", "monitor", "monitor-pw"));
        // The device trusts the backend's HTTPS certificate (the host's part).
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trustingServerCa().getSocketFactory());
        host = new AndroidHost().grantLocation();
        activity = host.launch();
        frontEnd = new FrontEnd(host);
    }

    @After
    public void tearDown() throws Exception {
        frontEnd.close();
        host.close();
        broker.close();
        backend.close();
    }

    String qr(String secret) {
        return "{\"eid\":\"enr-1\",\"es\":\"" + secret + "\",\"vid\":\"" + VEHICLE_ID + "\",\"api\":\"" + backend.apiUrl() + "\"}";
    }

    /** Unity starts provisioning; the scanner app answers with the text, or is cancelled (null). */
    void scan(String text) {
        assertEquals("OK", UnityBridge.startProvisioning(activity));
        host.pump();
        QrCodeScanner scanner = host.activity(QrCodeScanner.class);
        assertNotNull(scanner);
        ShadowActivity.IntentForResult request = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        shadowOf(scanner).receiveResult(request.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(scanner.isFinishing());
    }

    JSONObject provisioningStatus(String status) throws Exception {
        return frontEnd.expectTcp(j -> status.equals(j.optString("provisioningStatus")), 30_000);
    }

    @Test
    public void scannedQrEnrollsStoresCredentialsAndGoesOnline() throws Exception {
        List<JSONObject> status = broker.subscribe(backend.statusTopic(VEHICLE_ID), "monitor", "monitor-pw");
        scan(qr("s3cret"));
        assertNotNull(provisioningStatus("in_progress"));
        assertNotNull(provisioningStatus("active"));

        assertEquals(1, backend.issued.size());
        assertEquals("CN=" + VEHICLE_ID, backend.issued.get(0).getSubjectX500Principal().getName());
        MqttCredentials stored = MqttCredentialsVault.load(host.app);
        assertNotNull(stored);
        assertEquals(VEHICLE_ID, stored.vehicleId);
        assertEquals(HOST, stored.mqttBroker);
        assertEquals(backend.issued.get(0), BackendServer.parseCertificate(stored.certificatePem));
        assertTrue(host.runUntil(() -> !status.isEmpty(), 5000));
        assertEquals("online", status.get(0).getString("status"));
        assertEquals(VEHICLE_ID, status.get(0).getString("vehicle_id"));
    }

    @Test
    public void wrongSecretFailsAndStoresNothing() throws Exception {
        scan(qr("wrong"));
        assertNotNull(provisioningStatus("in_progress"));
        assertNotNull(provisioningStatus("failed"));
        assertTrue(backend.issued.isEmpty());
        assertNull(MqttCredentialsVault.load(host.app));
    }

    @Test
    public void cancelledScanFails() throws Exception {
        scan(null);
        assertNotNull(provisioningStatus("failed"));
        assertNull(MqttCredentialsVault.load(host.app));
    }
}
