/*
 * Sets up a BackendServer and a Broker on the loopback HOST for provisioning tests. The broker's
 * port is chosen first so the backend can hand it out. One vehicle is enrolled, and the broker
 * gets accounts for that vehicle and for a monitor. qr builds the enrollment payload, scan drives
 * the QR scanner flow that consumes it, and close stops the broker before the backend.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.shadows.ShadowActivity;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.qr.QrCodeScanner;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.stubs.BackendServer;

/** The vehicle backend stand-in and a mosquitto broker on this machine, with one enrolled vehicle. */
final class VehicleBackend implements AutoCloseable {

    /** This machine, under another loopback address than the ones the app rewrites. */
    static final String HOST = "127.0.0.2";
    static final String VEHICLE_ID = "veh-7c1e-42aa";

    final BackendServer backend;
    final Broker broker;

    VehicleBackend(File dir) throws Exception {
        // The port is found before either server starts, since the backend is constructed with it.
        int brokerPort = Broker.freePort(HOST);
        backend = new BackendServer(HOST, HOST, brokerPort);
        // The vehicle's MQTT password matches its broker account below, so credentials handed out
        // by provisioning work against the broker.
        backend.addVehicle(new BackendServer.Vehicle("enr-1", "s3cret", VEHICLE_ID, "Tractor 7", "mqtt-pw-1"));
        broker = new Broker(backend, dir, HOST, brokerPort, Map.of(VEHICLE_ID, "mqtt-pw-1", "monitor", "monitor-pw"));
        // The device trusts the backend's HTTPS certificate (the host's part).
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trustingServerCa().getSocketFactory());
    }

    String qr(String secret) {
        // Only the secret varies; api points the app at this backend.
        return "{\"eid\":\"enr-1\",\"es\":\"" + secret + "\",\"vid\":\"" + VEHICLE_ID + "\",\"api\":\"" + backend.apiUrl() + "\"}";
    }

    /** Unity starts provisioning; the scanner app answers with the text, or is cancelled (null). */
    static void scan(AndroidHost host, Activity activity, String text) {
        // startProvisioning must answer OK, and after a pump the QrCodeScanner activity must be
        // running.
        assertEquals("OK", UnityBridge.startProvisioning(activity));
        host.pump();
        QrCodeScanner scanner = host.activity(QrCodeScanner.class);
        assertNotNull(scanner);
        ShadowActivity.IntentForResult request = shadowOf(scanner).getNextStartedActivityForResult();
        // The scanner asks for the ZXing SCAN intent. The result is delivered back as a scanner
        // app would deliver it, with SCAN_RESULT on success.
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        shadowOf(scanner).receiveResult(request.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        // The scanner finishes on either outcome.
        assertTrue(scanner.isFinishing());
    }

    @Override
    public void close() throws Exception {
        broker.close();
        backend.close();
    }
}
