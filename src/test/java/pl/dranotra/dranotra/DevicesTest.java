/*
 * Checks the backend's Bluetooth device handling from the front end's side. Each test adds units
 * to the radio, sends JSON commands over TCP and reads the app's status lines back in order. GNSS
 * receiver, IMU, wheel, steer and relay switch each have connect-by-RSSI, connect-by-MAC, status
 * and disconnect commands. The tests check which unit is chosen, which notifications get enabled
 * and which bytes get written. setUp builds host, radio, backend and front end in that order, and
 * tearDown closes them in reverse.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.threads.SwitchHandlerThread;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.BleUnit;
import pl.dranotra.stubs.BluetoothRadio;
import pl.dranotra.stubs.GnssReceiverUnit;

@RunWith(AppRunner.class)
public class DevicesTest {

    AndroidHost host;
    BluetoothRadio radio;
    FrontEnd frontEnd;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost().grantLocation().grantBluetooth();
        radio = new BluetoothRadio(host.app);
        TestApp.startBackend(host);
        frontEnd = new FrontEnd(host);
    }

    @After
    public void tearDown() throws Exception {
        frontEnd.close();
        radio.close();
        host.close();
    }

    /** The next status line of that event: {"MAC":…,"status":…}. */
    JSONObject status(String ev) throws Exception {
        // Lines of other events are consumed and skipped. The 15 s limit is wall-clock time, while
        // the host keeps being pumped. Only the result object is returned.
        JSONObject line = frontEnd.expectTcp(ev, 15_000);
        assertNotNull("no " + ev, line);
        return line.getJSONObject("result");
    }

    void expectStatus(String ev, String mac, String status) throws Exception {
        // Strict: the very next line of this event must carry this status and MAC, so an extra
        // line of the same event in between fails the test.
        JSONObject result = status(ev);
        assertEquals(status, result.getString("status"));
        assertEquals(mac, result.getString("MAC"));
    }

    /** Waits for that status of the event, passing over other lines. */
    void awaitStatus(String ev, String mac, String status) throws Exception {
        assertNotNull(ev + " " + status, frontEnd.expectTcp(j -> ev.equals(j.optString("ev"))
                && status.equals(j.optJSONObject("result").optString("status"))
                && mac.equals(j.optJSONObject("result").optString("MAC")), 15_000));
    }

    /** Sends a connect-by-RSSI command and lets the app's 5 s scan window pass. */
    void connectByRssi(String ev) {
        frontEnd.send("{\"ev\":\"" + ev + "\"}");
        host.runFor(500);
        host.advanceClock(5_000);
    }

    @Test
    public void gnssReceiverConnectsButIsNotAuthorisedAndIsDisconnected() throws Exception {
        byte[] uid = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a};
        // The receiver at -40 is the one the RSSI connect must pick over the one at -80. Both
        // carry the same UID and signature text.
        GnssReceiverUnit near = radio.add(new GnssReceiverUnit("00:11:22:33:44:01", "A1", (short) -40, true, uid, "no signature"));
        radio.add(new GnssReceiverUnit("00:11:22:33:44:02", "B2", (short) -80, false, uid, "no signature"));

        // The expected order is connected, then device-not-authorised, then disconnected, so the
        // signature is judged only after the link is up, and a refusal closes it.
        frontEnd.send("{\"ev\":\"GnssConnectByRssi\"}");
        expectStatus("GnssStatus", near.device.getAddress(), "connected");
        expectStatus("GnssStatus", near.device.getAddress(), "device-not-authorised");
        expectStatus("GnssStatus", near.device.getAddress(), "disconnected");
        frontEnd.send("{\"ev\":\"GnssStatus\"}");
        // With nothing connected, the status answer has an empty MAC.
        expectStatus("GnssStatus", "", "disconnected");

        // Connecting by MAC to the refused receiver gives the same three lines again.
        frontEnd.send("{\"ev\":\"GnssConnectByMac\",\"MAC\":\"" + near.device.getAddress() + "\"}");
        expectStatus("GnssStatus", near.device.getAddress(), "connected");
        expectStatus("GnssStatus", near.device.getAddress(), "device-not-authorised");
        expectStatus("GnssStatus", near.device.getAddress(), "disconnected");
        // No reader is left behind for the receiver that was refused.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("GnssReceiverThread")));

        // awaitStatus is used here because other GnssStatus lines may come before the
        // device-not-found answer to an empty MAC.
        frontEnd.send("{\"ev\":\"GnssConnectByMac\",\"MAC\":\"\"}");
        awaitStatus("GnssStatus", "", "device-not-found");
        // The second receiver, added with false, is on the radio yet is answered device-not-found.
        frontEnd.send("{\"ev\":\"GnssConnectByMac\",\"MAC\":\"00:11:22:33:44:02\"}");
        expectStatus("GnssStatus", "00:11:22:33:44:02", "device-not-found");
        frontEnd.send("{\"ev\":\"GnssDisconnect\"}");
        expectStatus("GnssStatus", "", "device-not-found");
    }

    @Test
    public void imuAndWheelConnectReportAndDisconnect() throws Exception {
        // Two AgroImu units at -50 and -90 and one AgroWheel at -60. Later the wheel scan picks
        // the AgroWheel although an AgroImu is stronger, so that scan does not just take the
        // strongest unit.
        BleUnit imu = radio.add(BleUnit.imu("AgroImu", "C0:00:00:00:00:01", -50, "3.1.0"));
        radio.add(BleUnit.imu("AgroImu", "C0:00:00:00:00:02", -90, "3.1.0"));
        BleUnit wheel = radio.add(BleUnit.imu("AgroWheel", "C0:00:00:00:00:03", -60, "2.0.0"));

        connectByRssi("ImuConnectByRssi");
        expectStatus("ImuStatus", imu.device.getAddress(), "connected");
        // The connected line can come before the subscription, so the test waits up to 3 s for
        // IMU_AXIS notifications.
        assertTrue(host.runUntil(() -> imu.notificationsEnabled(BleUnit.IMU_AXIS), 3000));
        frontEnd.send("{\"ev\":\"ImuStatus\"}");
        expectStatus("ImuStatus", imu.device.getAddress(), "connected");
        frontEnd.send("{\"ev\":\"ImuDisconnect\"}");
        expectStatus("ImuStatus", imu.device.getAddress(), "disconnected");

        frontEnd.send("{\"ev\":\"ImuConnectByMac\",\"MAC\":\"C0:00:00:00:00:02\"}");
        expectStatus("ImuStatus", "C0:00:00:00:00:02", "connected");
        // An unknown MAC is echoed back in the device-not-found line.
        frontEnd.send("{\"ev\":\"ImuConnectByMac\",\"MAC\":\"C0:00:00:00:00:99\"}");
        expectStatus("ImuStatus", "C0:00:00:00:00:99", "device-not-found");

        connectByRssi("WheelConnectByRssi");
        expectStatus("WheelStatus", wheel.device.getAddress(), "connected");
        frontEnd.send("{\"ev\":\"WheelStatus\"}");
        expectStatus("WheelStatus", wheel.device.getAddress(), "connected");
        frontEnd.send("{\"ev\":\"WheelDisconnect\"}");
        expectStatus("WheelStatus", wheel.device.getAddress(), "disconnected");
        frontEnd.send("{\"ev\":\"WheelStatus\"}");
        expectStatus("WheelStatus", "", "disconnected");
    }

    @Test
    public void steerConnectsTakesMotorStatusAndReportsItsOwn() throws Exception {
        BleUnit steer = radio.add(BleUnit.steer("D0:00:00:00:00:01", -55));
        connectByRssi("SteerConnectByRssi");
        expectStatus("SteerStatus", steer.device.getAddress(), "connected");
        assertTrue(host.runUntil(() -> steer.notificationsEnabled(BleUnit.STEER_STATUS), 3000));

        // 258 must reach STEER_STATUS as a 4-byte little-endian int: 258 = 0x0102 gives bytes 02
        // 01 00 00.
        frontEnd.send("{\"ev\":\"WheelMotorStatus\",\"status\":258}");
        List<byte[]> writes = steer.writes(BleUnit.STEER_STATUS);
        assertTrue(host.runUntil(() -> !writes.isEmpty(), 5000));
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(258).array(), writes.get(0));

        // The other direction: a motor status of 7 notified by the steer must come out as a
        // WheelMotorStatus line with status 7.
        steer.motorStatus(7);
        JSONObject motor = frontEnd.expectTcp("WheelMotorStatus", 5000);
        assertNotNull(motor);
        assertEquals(7, motor.getInt("status"));

        frontEnd.send("{\"ev\":\"SteerStatus\"}");
        expectStatus("SteerStatus", steer.device.getAddress(), "connected");
        frontEnd.send("{\"ev\":\"SteerDisconnect\"}");
        expectStatus("SteerStatus", steer.device.getAddress(), "disconnected");
        frontEnd.send("{\"ev\":\"SteerConnectByMac\",\"MAC\":\"" + steer.device.getAddress() + "\"}");
        expectStatus("SteerStatus", steer.device.getAddress(), "connected");
    }

    @Test
    public void steerWithoutMotorStatusNotificationsStillNotifiesItsEncoder() throws Exception {
        // One steer lacks STEER_STATUS, the other has it without its descriptor. The first, at
        // -50, wins the RSSI scan. Both must still connect and get STEER_ENCODER notifications.
        BleUnit noStatus = radio.add(BleUnit.steer("D0:00:00:00:00:02", -50).without(BleUnit.STEER_STATUS));
        BleUnit writeOnlyStatus = radio.add(BleUnit.steer("D0:00:00:00:00:03", -70).withoutDescriptor(BleUnit.STEER_STATUS));
        connectByRssi("SteerConnectByRssi");
        expectStatus("SteerStatus", noStatus.device.getAddress(), "connected");
        assertTrue(host.runUntil(() -> noStatus.notificationsEnabled(BleUnit.STEER_ENCODER), 3000));

        frontEnd.send("{\"ev\":\"SteerDisconnect\"}");
        expectStatus("SteerStatus", noStatus.device.getAddress(), "disconnected");
        frontEnd.send("{\"ev\":\"SteerConnectByMac\",\"MAC\":\"" + writeOnlyStatus.device.getAddress() + "\"}");
        expectStatus("SteerStatus", writeOnlyStatus.device.getAddress(), "connected");
        assertTrue(host.runUntil(() -> writeOnlyStatus.notificationsEnabled(BleUnit.STEER_ENCODER), 3000));
    }

    @Test
    public void switchConnectsAndSetsItsRelays() throws Exception {
        BleUnit relays = radio.add(BleUnit.relaySwitch("E0:00:00:00:00:01", -45));
        connectByRssi("SwitchConnectByRssi");
        expectStatus("SwitchStatus", relays.device.getAddress(), "connected");
        assertTrue(host.runUntil(() -> relays.notificationsEnabled(BleUnit.SWITCH_RELAYS), 3000));

        frontEnd.send("{\"ev\":\"SetRelays\",\"relays\":[1,0,1]}");
        List<byte[]> writes = relays.writes(BleUnit.SWITCH_RELAYS);
        assertTrue(host.runUntil(() -> !writes.isEmpty(), 5000));
        // Relays [1,0,1] become one byte with bits 0 and 2 set: 0b101 = 5.
        assertArrayEquals(new byte[]{0b00000101}, writes.get(0));

        frontEnd.send("{\"ev\":\"SwitchStatus\"}");
        expectStatus("SwitchStatus", relays.device.getAddress(), "connected");
        frontEnd.send("{\"ev\":\"SwitchDisconnect\"}");
        frontEnd.send("{\"ev\":\"SwitchStatus\"}");
        // The query follows the disconnect at once, and the next SwitchStatus line must have an
        // empty MAC, so any such line the disconnect sends must carry an empty MAC too.
        expectStatus("SwitchStatus", "", "disconnected");
        frontEnd.send("{\"ev\":\"SwitchConnectByMac\",\"MAC\":\"" + relays.device.getAddress() + "\"}");
        expectStatus("SwitchStatus", relays.device.getAddress(), "connected");

        // The thread's handler is there for a caller right after start().
        SwitchHandlerThread fresh = new SwitchHandlerThread();
        fresh.start();
        assertNotNull(fresh.getHandler());
        fresh.quit();
    }
}
