/*
 * Robolectric tests of the streaming backend. The front end sends JSON commands over TCP through
 * FrontEnd, fixes from a simulated drive are posted to the backend's dispatcher handler, and
 * DataStream results come back over UDP. Most tests start the full backend, send DIMENSIONS and
 * StartStreaming, then step the drive and read one DataStream per step; steer and IMU tests first
 * add BLE peripherals on a BluetoothRadio stub. The host clock is simulated, so every wait is a
 * runFor, a runUntil or an expect with a timeout. Fields belong to one test instance and are
 * released in tearDown.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.services.MainService;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.BleUnit;
import pl.dranotra.stubs.BluetoothRadio;

@RunWith(AppRunner.class)
public class StreamingTest {

    /**
     * A 3.0 wheelbase and an AntennaOffset of 1.0: this is why the first pivot sits 1.0 behind the
     * antenna, and why the calibration turn rates assume 3 m.
     */
    static final String DIMENSIONS = "{\"ev\":\"VehicleSetDimensions\",\"Wheelbase\":3.0,\"AntennaHeight\":0.0,"
            + "\"AntennaOffset\":1.0,\"ImuRollOffset\":0.0}";

    /**
     * Built per test instance, so each test gets its own host with location and Bluetooth granted.
     */
    AndroidHost host = new AndroidHost().grantLocation().grantBluetooth();
    BluetoothRadio radio;
    FrontEnd frontEnd;

    @After
    public void tearDown() throws Exception {
        // The null checks are there because only some tests open a front end or a radio. Both are
        // closed before the host they run on.
        if (frontEnd != null) frontEnd.close();
        if (radio != null) radio.close();
        host.close();
    }

    CharSequence notificationText() {
        // The text of the service's last foreground notification tells which mode the backend is
        // in.
        Notification n = shadowOf(host.service(MainService.class)).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    JSONObject dataStream(long timeoutMillis) throws Exception {
        // Waits for the next UDP message whose ev is DataStream and skips any others. It returns
        // null on timeout, which the stopped-streaming check relies on.
        return frontEnd.expectUdp(j -> "DataStream".equals(j.optString("ev")), timeoutMillis);
    }

    /** A drive on the central meridian of UTM zone 34, where grid north is true north. */
    Drive streamingDrive() throws Exception {
        // Dimensions go first so the antenna offset is known when streaming starts; the 300 ms
        // lets the streaming thread come up before the first fix.
        frontEnd.send(DIMENSIONS);
        frontEnd.send("{\"ev\":\"StartStreaming\"}");
        host.runFor(300);
        // Starts at 52.0, 21.0 with azimuth 0 and speed 10. 21 degrees east is the central
        // meridian of UTM zone 34, so grid north and the local y axis match true north.
        return new Drive(52.0, 21.0, 0.0, 10.0);
    }

    BleUnit connectedSteer() throws Exception {
        // The radio is kept in the field so tearDown closes it. The steer unit is the only device
        // added, so SteerConnectByRssi has one candidate.
        radio = new BluetoothRadio(host.app);
        BleUnit steer = radio.add(BleUnit.steer("D0:00:00:00:00:21", -50));
        frontEnd.send("{\"ev\":\"SteerConnectByRssi\"}");
        host.runFor(500);
        // After the scan has had 500 ms, the clock jumps 5 s ahead before the connected
        // SteerStatus is awaited.
        host.advanceClock(5_000);
        assertNotNull(frontEnd.expectTcp(j -> "SteerStatus".equals(j.optString("ev"))
                && "connected".equals(j.optJSONObject("result").optString("status")), 10_000));
        // A connected status is not enough: callers send encoder samples at once, so the
        // STEER_ENCODER subscription is awaited too.
        assertTrue(host.runUntil(() -> steer.notificationsEnabled(BleUnit.STEER_ENCODER), 3000));
        return steer;
    }

    @Test
    public void backendStartsAndStopsAroundTheStreamingThread() throws Exception {
        UnityBridgeActivity activity = TestApp.startBackend(host);
        // In full backend mode the notification shows notificationContentText.
        assertEquals(host.app.getText(R.string.notificationContentText), notificationText());
        new Mat(2, 2, 0).release(); // OpenCV is loaded
        frontEnd = new FrontEnd(host);
        frontEnd.send("{\"ev\":\"UtmStatus\"}");
        assertNotNull(frontEnd.expectTcp("UtmStatus", 5000));
        // A front end that drops abruptly leaves the server to take the next one.
        frontEnd.abort();
        frontEnd = new FrontEnd(host);

        // Stopping the backend leaves the service in telemetry mode. The notification changes, and
        // the server still takes requests from the new front end.
        UnityBridge.stopBackendService(activity);
        host.pump();
        assertEquals(host.app.getText(R.string.notificationTelemetryContentText), notificationText());
        frontEnd.send("{\"ev\":\"UtmStatus\"}");
        frontEnd.send("{\"ev\":\"GetTelemetry\"}");
        // UtmStatus is sent first, but the first reply carrying an ev is Telemetry, so in this
        // mode UtmStatus gets no such reply.
        JSONObject telemetry = frontEnd.expectTcp(j -> j.has("ev"), 5000);
        assertEquals("Telemetry", telemetry.getString("ev"));

        // Calibration mode answers SteerMapCtrl finish with a SteerMap.
        UnityBridge.startCalibrationService(activity);
        host.pump();
        assertEquals(host.app.getText(R.string.notificationCalibrationContentText), notificationText());
        frontEnd.send("{\"ev\":\"SteerMapCtrl\",\"cmd\":\"finish\"}");
        assertNotNull(frontEnd.expectTcp("SteerMap", 5000));

        UnityBridge.stopCalibrationService(activity);
        host.pump();
        assertEquals(host.app.getText(R.string.notificationTelemetryContentText), notificationText());
        // Telemetry is requested after the stop: its status goes out.
        assertNotNull(frontEnd.expectTcp("Telemetry", 5000));
    }

    @Test
    public void dataStreamFollowsTheFixUntilStreamingStops() throws Exception {
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = streamingDrive();
        // Fixes go in through the backend's dispatcher handler.
        drive.send(dispatcher);
        JSONObject first = dataStream(5000);
        assertNotNull(first);
        // Origin at the first fix, heading north: the pivot is the antenna offset behind it.
        assertEquals(0.0, first.getDouble("x"), 0.01);
        assertEquals(-1.0, first.getDouble("y"), 0.01);
        assertEquals("fix", first.getString("gnss"));
        assertEquals("excellent", first.getString("dop"));

        // RTK_FIXED with pDop 5 shows as rtk-fixed and moderate. A 200 ms step north at 10 km/h
        // (2.78 m/s) raises y by about 0.56 m, hence the y comparison.
        drive.flags = Drive.RTK_FIXED;
        drive.pDop = 5.0;
        drive.step(dispatcher, 200, 0);
        JSONObject fixed = dataStream(5000);
        assertEquals("rtk-fixed", fixed.getString("gnss"));
        assertEquals("moderate", fixed.getString("dop"));
        assertTrue(fixed.getDouble("y") > first.getDouble("y"));

        // RTK_FLOAT with pDop 12 shows as rtk-float and poor.
        drive.flags = Drive.RTK_FLOAT;
        drive.pDop = 12.0;
        drive.step(dispatcher, 200, 0);
        JSONObject floating = dataStream(5000);
        assertEquals("rtk-float", floating.getString("gnss"));
        assertEquals("poor", floating.getString("dop"));

        // After StopStreaming and 300 ms for the thread to stop, a further fix yields no
        // DataStream within 1 s.
        frontEnd.send("{\"ev\":\"StopStreaming\"}");
        host.runFor(300);
        drive.step(dispatcher, 200, 0);
        assertNull(dataStream(1000));
    }

    @Test
    public void utmZoneIsSetAndReportedAndReverseGearIsToggledOff() throws Exception {
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
        // A line that arrives in two pieces, the second after the server's read timeout.
        frontEnd.sendPart("{\"ev\":\"Utm");
        host.runFor(200);
        frontEnd.send("Status\"}");
        // Before any zone is set, UtmStatus carries an empty result object.
        assertEquals(0, frontEnd.expectTcp("UtmStatus", 5000).getJSONObject("result").length());
        // Sets zone 34 with a false origin; the reply echoes all three values.
        frontEnd.send("{\"ev\":\"UtmSetMetadata\",\"UtmZone\":34,\"EZero\":499900,\"NZero\":5761000}");
        JSONObject zone = frontEnd.expectTcp("UtmStatus", 5000).getJSONObject("result");
        assertEquals(34, zone.getDouble("UtmZone"), 0);
        assertEquals(499900, zone.getDouble("EZero"), 0);
        assertEquals(5761000, zone.getDouble("NZero"), 0);

        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = streamingDrive();
        drive.send(dispatcher);
        JSONObject first = dataStream(5000);
        // In UTM the easting on a central meridian is 500000 m. Against EZero 499900, the first
        // fix lands at x = 500000 - 499900 = 100 m instead of at the origin.
        assertEquals(100.0, first.getDouble("x"), 0.05);
        assertFalse(first.getBoolean("reverse"));

        // Forward north, a stop, then backing up (motion heading south).
        drive.step(dispatcher, 200, 0);
        drive.speedKmh = 0;
        drive.step(dispatcher, 200, 0);
        drive.speedKmh = 4;
        drive.azimuth = 180;
        drive.step(dispatcher, 200, 0);
        drive.step(dispatcher, 200, 0);
        // Individual steps are not checked: any DataStream with reverse true within 5 s passes.
        assertNotNull(frontEnd.expectUdp(j -> "DataStream".equals(j.optString("ev")) && j.optBoolean("reverse"), 5000));

        // The toggle turns the detected reverse off, so the next epoch streams reverse false
        // although the motion still heads south.
        frontEnd.send("{\"ev\":\"ReverseGearToggle\"}");
        assertEquals("OK", frontEnd.expectTcp("ReverseGearToggle", 5000).getString("result"));
        host.runFor(200);
        drive.step(dispatcher, 200, 0);
        assertNotNull(frontEnd.expectUdp(j -> "DataStream".equals(j.optString("ev")) && !j.optBoolean("reverse"), 5000));
    }

    @Test
    public void aSouthernOriginGivenBackKeepsTheGridOnTrueNorth() throws Exception {
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
        Handler dispatcher = TestApp.dispatcher(host);
        frontEnd.send(DIMENSIONS);
        frontEnd.send("{\"ev\":\"StartStreaming\"}");
        host.runFor(300);
        // In zone 35 two degrees west of its central meridian, where grid north is about a degree
        // off true north.
        Drive drive = new Drive(-30.0, 25.0, 0.0, 36.0);
        drive.send(dispatcher);
        // With no origin set, the first fix makes the backend pick one and announce it as a
        // UtmStatus over TCP.
        JSONObject origin = frontEnd.expectTcp("UtmStatus", 5000).getJSONObject("result");
        assertNotNull(dataStream(5000));
        // The front end gives the origin it was told back, as it does on its next start.
        frontEnd.send("{\"ev\":\"UtmSetMetadata\",\"UtmZone\":" + origin.getDouble("UtmZone")
                + ",\"EZero\":" + origin.getDouble("EZero") + ",\"NZero\":" + origin.getDouble("NZero") + "}");
        assertNotNull(frontEnd.expectTcp("UtmStatus", 5000));

        // 36 km/h is 10 m/s, so ten 1000 ms steps cover 100 m north. A grid rotated by about a
        // degree would put x near 100 × sin 1° ≈ 1.75 m, well outside the 0.5 m tolerance.
        JSONObject last = null;
        for (int i = 0; i < 10; i++) {
            drive.step(dispatcher, 1000, 0);
            last = dataStream(5000);
        }
        // 100 m due north of the origin: still on the local y axis.
        assertTrue(last.getDouble("y") > 50);
        assertEquals(0.0, last.getDouble("x"), 0.5);
    }

    @Test
    public void onceTheImuDropsThePivotFollowsTheGnssHeading() throws Exception {
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
        radio = new BluetoothRadio(host.app);
        BleUnit imu = radio.add(BleUnit.imu("AgroImu", "C0:00:00:00:00:21", -50, "3.1.0"));
        frontEnd.send("{\"ev\":\"ImuConnectByRssi\"}");
        host.runFor(500);
        host.advanceClock(5_000);
        assertNotNull(frontEnd.expectTcp(j -> "ImuStatus".equals(j.optString("ev"))
                && "connected".equals(j.optJSONObject("result").optString("status")), 10_000));
        // IMU samples are sent only after the axis subscription is in place.
        assertTrue(host.runUntil(() -> imu.notificationsEnabled(BleUnit.IMU_AXIS), 3000));
        // Ten identical samples 50 ms apart give the backend a steady roll of 1.25 to report.
        for (int i = 0; i < 10; i++) {
            imu.imuSample(1.25, 0.0, 90.0, 100);
            host.runFor(50);
        }
        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = streamingDrive();
        drive.send(dispatcher);
        assertEquals(1.25, dataStream(5000).getDouble("roll"), 1e-6); // the IMU is in use
        drive.step(dispatcher, 200, 0);
        assertNotNull(dataStream(5000));

        frontEnd.send("{\"ev\":\"ImuDisconnect\"}");
        assertNotNull(frontEnd.expectTcp("ImuStatus", 5000));
        // The 300 ms lets the disconnect take effect before the next fix.
        host.runFor(300);
        drive.step(dispatcher, 200, 0);
        JSONObject after = dataStream(5000);
        // Heading north on the zone's central meridian: the pivot is the antenna offset south of
        // the antenna, which stays on the local y axis.
        assertEquals(0.0, after.getDouble("roll"), 1e-6);
        assertEquals(0.0, after.getDouble("x"), 0.1);
    }

    @Test
    public void wheelAngleDrivesTheSteerMotorOnceThereIsASteerMap() throws Exception {
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
        BleUnit steer = connectedSteer();
        List<byte[]> speeds = steer.writes(BleUnit.STEER_SPEED);
        // With an empty map, neither the encoder sample nor the wheel-angle command produces a
        // STEER_SPEED write.
        frontEnd.send("{\"ev\":\"SteerMap\",\"map\":[]}");
        steer.steerEncoder(250, 10);
        host.runFor(300);
        frontEnd.send("{\"ev\":\"WheelAngle\",\"angle\":1.0,\"aggr\":10}");
        host.runFor(500);
        assertTrue(speeds.isEmpty());

        // With one map entry of 100, each wheel-angle command leads to one speed write, awaited by
        // list size.
        frontEnd.send("{\"ev\":\"SteerMap\",\"map\":[100]}");
        frontEnd.send("{\"ev\":\"WheelAngle\",\"angle\":1.0,\"aggr\":10}");
        assertTrue(host.runUntil(() -> speeds.size() == 1, 3000));
        // current angle 250 / 100 = 2.5, gain 500: -(500 * 1.5)
        assertArrayEquals(littleEndian(-750), speeds.get(0));
        // The second target reaches the motor as -1000, the value pinned here.
        frontEnd.send("{\"ev\":\"WheelAngle\",\"angle\":-1.0,\"aggr\":10}");
        assertTrue(host.runUntil(() -> speeds.size() == 2, 3000));
        assertArrayEquals(littleEndian(-1000), speeds.get(1));
    }

    @Test
    public void steerCalibrationFindsTheSlopeThroughStraightLeftAndRight() throws Exception {
        // Calibration mode is started straight after launch, without the full backend.
        UnityBridgeActivity activity = host.launch();
        UnityBridge.startCalibrationService(activity);
        host.pump();
        frontEnd = new FrontEnd(host);
        BleUnit steer = connectedSteer();
        Handler dispatcher = TestApp.dispatcher(host);
        Drive drive = streamingDrive();

        // Finishing before any step reports an empty map.
        frontEnd.send("{\"ev\":\"SteerMapCtrl\",\"cmd\":\"finish\"}");
        assertEquals(0, frontEnd.expectTcp("SteerMap", 5000).getJSONArray("map").length());

        // 10 km/h at 5 Hz is 0.556 m a step; with a 3 m wheelbase a 20 degree steer angle turns
        // the heading by 3.86 degrees a step.
        calibrate(steer, dispatcher, drive, "start_straight", 0, 0.0, "straight_ok");
        // A step cancelled at once takes no more samples.
        calibrate(steer, dispatcher, drive, "start_left cancel", 2000, -3.862, null);
        // Left uses encoder 2000 with a heading change of -3.862 per step; right mirrors both
        // signs.
        calibrate(steer, dispatcher, drive, "start_left", 2000, -3.862, "left_ok");
        calibrate(steer, dispatcher, drive, "start_right", -2000, 3.862, "right_ok");
        frontEnd.send("{\"ev\":\"SteerMapCtrl\",\"cmd\":\"finish\"}");
        JSONObject map = frontEnd.expectTcp("SteerMap", 5000);
        assertEquals(1, map.getJSONArray("map").length());
        // 2000 encoder counts over a 20 degree steer angle gives a slope of 2000 / 20 = 100,
        // checked to within 10.
        assertEquals(100, map.getJSONArray("map").getInt(0), 10);
    }

    /**
     * Runs up to 240 steps. Each step sends one encoder sample, advances the drive 200 ms and
     * polls 30 ms for a SteerMapCtrl reply; the loop ends on the first reply. The commands go out
     * at step 40, eight seconds into the drive. When expected is null the steps must all pass
     * without a reply; otherwise the reply's cmd must match.
     */
    void calibrate(BleUnit steer, Handler dispatcher, Drive drive, String cmd, int encoder, double turnDeg,
                   String expected) throws Exception {
        JSONObject reply = null;
        // The driver settles into the turn, then gives the commands (space-separated).
        for (int i = 0; i < 240 && reply == null; i++) {
            if (i == 40) {
                for (String c : cmd.split(" ")) frontEnd.send("{\"ev\":\"SteerMapCtrl\",\"cmd\":\"" + c + "\"}");
            }
            // The second argument is drive.itow + 200 modulo 1000; the cast applies to the sum,
            // before the %.
            steer.steerEncoder(encoder, (int) (drive.itow + 200) % 1000);
            host.runFor(10);
            drive.step(dispatcher, 200, turnDeg);
            reply = frontEnd.expectTcp(j -> "SteerMapCtrl".equals(j.optString("ev")), 30);
        }
        if (expected == null) {
            // The cmd string labels the assertion message.
            assertNull(cmd, reply);
            return;
        }
        assertNotNull(cmd, reply);
        assertEquals(expected, reply.getString("cmd"));
    }

    /**
     * Little-endian 32-bit int, the layout the recorded speed writes are compared in.
     */
    static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    @Test
    public void bluetoothEnableRequestAndInstallerChecks() {
        UnityBridgeActivity activity = host.launch();
        // The emulated adapter starts disabled, so enableBluetooth returns true and asks the
        // system with ACTION_REQUEST_ENABLE.
        assertFalse(UnityBridge.isBluetoothEnabled());
        assertTrue(UnityBridge.enableBluetooth(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The shadow adapter is enabled by hand, standing for the user accepting the request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(UnityBridge.isBluetoothEnabled());

        // Only after the installer name is set to com.android.vending does the check report Google
        // Play.
        assertFalse(UnityBridge.isInstalledFromGooglePlay(activity));
        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), "com.android.vending");
        assertTrue(UnityBridge.isInstalledFromGooglePlay(activity));

        // Bluetooth support is a static shadow setting; finally resets it so later tests see a
        // supported adapter even when an assertion fails.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            assertFalse(UnityBridge.enableBluetooth(activity));
            assertFalse(UnityBridge.isBluetoothEnabled());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
