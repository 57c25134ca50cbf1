/*
 * Checks the swap between the backend service and the IMU calibration service. Launching the
 * activity starts MainService. Starting calibration replaces it with ImuCalibrationService in the
 * foreground with its own notification text. An IMU connected through the front end then streams
 * readings over UDP, and stopping calibration brings MainService back.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.services.ImuCalibrationService;
import pl.dranotra.dranotra.services.MainService;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.BleUnit;
import pl.dranotra.stubs.BluetoothRadio;

@RunWith(AppRunner.class)
public class ImuCalibrationTest {

    @Test
    public void imuReadingsReachTheFrontEndAndMainServiceComesBack() throws Exception {
        try (AndroidHost host = new AndroidHost().grantLocation().grantBluetooth();
             BluetoothRadio radio = new BluetoothRadio(host.app)) {
            BleUnit imu = radio.add(BleUnit.imu("AgroImu", "C0:00:00:00:00:11", -40, "3.0.0"));
            UnityBridgeActivity activity = host.launch();
            assertNotNull(host.service(MainService.class));

            UnityBridge.startImuCalibrationService(activity);
            // One pump lets the start take effect; afterwards MainService is gone.
            host.pump();
            assertNull(host.service(MainService.class));
            ImuCalibrationService service = host.service(ImuCalibrationService.class);
            assertNotNull(service);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(host.app.getText(R.string.notificationCalibrationContentText),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            // The front end connects only once the calibration service runs, so its commands are
            // served during calibration.
            try (FrontEnd frontEnd = new FrontEnd(host)) {
                frontEnd.send("{\"ev\":\"ImuConnectByRssi\"}");
                host.runFor(500);
                host.advanceClock(5_000);
                JSONObject status = frontEnd.expectTcp("ImuStatus", 10_000);
                assertNotNull(status);
                assertEquals(imu.device.getAddress(), status.getJSONObject("result").getString("MAC"));
                assertEquals("connected", status.getJSONObject("result").getString("status"));

                JSONObject reading = null;
                // A sample is sent, then the UDP socket is watched for 200 ms, up to 50 times,
                // since early samples may go out before notifications are on. The values must
                // arrive unchanged within 1e-9.
                for (int i = 0; i < 50 && reading == null; i++) {
                    imu.imuSample(1.25, -2.5, 179.99, i);
                    reading = frontEnd.expectUdp(j -> "ImuReading".equals(j.optString("ev")), 200);
                }
                assertNotNull(reading);
                assertEquals(1.25, reading.getDouble("x"), 1e-9);
                assertEquals(-2.5, reading.getDouble("y"), 1e-9);
                assertEquals(179.99, reading.getDouble("z"), 1e-9);
            }

            UnityBridge.stopImuCalibrationService(activity);
            host.pump();
            // Stopping calibration needs a pump too, after which MainService is running again.
            assertNull(host.service(ImuCalibrationService.class));
            assertNotNull(host.service(MainService.class));
        }
    }
}
