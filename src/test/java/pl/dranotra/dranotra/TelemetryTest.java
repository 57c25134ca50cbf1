package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.dranotra.services.TelemetryLocationStore;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;

@RunWith(AppRunner.class)
public class TelemetryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    VehicleBackend vehicles;
    AndroidHost host;
    FrontEnd frontEnd;
    UnityBridgeActivity activity;

    @Before
    public void setUp() throws Exception {
        // The broker's files go in the rule's temporary folder, which JUnit deletes after each
        // test.
        vehicles = new VehicleBackend(folder.getRoot());
        host = new AndroidHost().grantLocation();
        activity = TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
    }

    @After
    public void tearDown() throws Exception {
        // Closed in the reverse order of setUp.
        frontEnd.close();
        host.close();
        vehicles.close();
    }

    void provision() throws Exception {
        // The QR carries the enrolled secret. Provisioning counts as done when any TCP message
        // reports active, waited for up to 30 s.
        VehicleBackend.scan(host, activity, vehicles.qr("s3cret"));
        assertNotNull(frontEnd.expectTcp(j -> "active".equals(j.optString("provisioningStatus")), 30_000));
    }

    JSONObject telemetryStatus() throws Exception {
        frontEnd.send("{\"ev\":\"GetTelemetry\"}");
        return frontEnd.expectTcp("Telemetry", 5000);
    }

    static boolean telemetryThreadRuns() {
        // Detects the telemetry worker by thread name across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("FusedTelemetryWorker"));
    }

    @Test
    public void locationFromTheReceiverIsPublishedUntilTelemetryStops() throws Exception {
        provision();
        // The subscription uses the monitor account the broker was given and is made before
        // telemetry starts, so the first message is caught.
        List<JSONObject> telemetry = vehicles.broker.subscribe(
                vehicles.backend.telemetryTopic(VehicleBackend.VEHICLE_ID), "monitor", "monitor-pw");
        UnityBridge.startTelemetry(activity);
        host.pump();

        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = new Drive(52.2297, 21.0122, 90.0, 12.6);
        // Up to 150 steps, stopping at the first published message.
        for (int i = 0; i < 150 && telemetry.isEmpty(); i++) {
            drive.step(dispatcher, 200, 0);
            host.runFor(100);
        }
        assertFalse(telemetry.isEmpty());
        JSONObject message = telemetry.get(0);
        assertTrue(message.has("ts"));
        // The first message carries the drive's position to 1e-4 degrees and its speed.
        assertEquals(drive.lat, message.getDouble("lat"), 1e-4);
        assertEquals(drive.lon, message.getDouble("lon"), 1e-4);
        assertEquals(12.6, message.getDouble("speed"), 0.01);
        assertTrue(telemetryStatus().getBoolean("telemetryOnline"));

        UnityBridge.stopTelemetry(activity);
        host.runFor(300);
        // Stopping telemetry pushes a Telemetry status with telemetryOnline false without being
        // asked.
        assertNotNull(frontEnd.expectTcp(j -> "Telemetry".equals(j.optString("ev")) && !j.optBoolean("telemetryOnline"), 5000));
        int published = telemetry.size();
        // Fifteen more steps after the stop must publish nothing.
        for (int i = 0; i < 15; i++) {
            drive.step(dispatcher, 200, 0);
            host.runFor(200);
        }
        assertEquals(published, telemetry.size());
        assertFalse(telemetryStatus().getBoolean("telemetryOnline"));
    }

    @Test
    public void withoutProvisioningOnlyTheStatusGoesOut() throws Exception {
        UnityBridge.startTelemetry(activity);
        host.runFor(500);
        JSONObject status = frontEnd.expectTcp("Telemetry", 5000);
        assertEquals("inactive", status.getString("provisioningStatus"));
        assertFalse(status.getBoolean("telemetryOnline"));
        // Without provisioning no credentials are stored and the worker thread never starts.
        assertNull(MqttCredentialsVault.load(host.app));
        assertFalse(telemetryThreadRuns());
    }

    @Test
    public void anEpochWithoutFixClearsTheStoredLocation() throws Exception {
        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = new Drive(52.2297, 21.0122, 90.0, 12.6);
        drive.send(dispatcher);
        TelemetryLocationStore store = TelemetryLocationStore.getInstance();
        // After the first fix, the store holds a location that selectPreferred returns.
        assertTrue(host.runUntil(() -> store.selectPreferred(SystemClock.elapsedRealtime(), 5000, 10000) != null, 3000));

        // fixType and flags at 0 make an epoch without a fix, after which the store must come back
        // empty.
        drive.fixType = 0;
        drive.flags = 0;
        drive.step(dispatcher, 200, 0);
        assertTrue(host.runUntil(() -> store.selectPreferred(SystemClock.elapsedRealtime(), 5000, 10000) == null, 3000));
    }
}
