/*
 * The start: runs the app under Robolectric as Android and Unity would. It launches
 * UnityBridgeActivity with location permission granted, makes the call that Unity would make
 * (-Dapp.call, a static method of UnityBridge that takes a Context; startBackendService unless
 * told otherwise) with the Bluetooth device stand-ins in range (a bonded GNSS receiver, AgroImu,
 * AgroWheel, AgroSteer and AgroSwitch) and keeps the app running for -Dapp.seconds (0: until stopped), so that a front
 * end can connect to TCP port 10200.
 *   mvn test -Dtest=AppStart -Dapp.seconds=600
 */
package pl.dranotra.host;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.stubs.BleUnit;
import pl.dranotra.stubs.BluetoothRadio;
import pl.dranotra.stubs.GnssReceiverUnit;

@RunWith(AppRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("app.seconds", "0"));
        String call = System.getProperty("app.call", "startBackendService");
        try (AndroidHost host = new AndroidHost().grantLocation().grantBluetooth();
             BluetoothRadio radio = new BluetoothRadio(host.app)) {
            radio.add(new GnssReceiverUnit("00:1B:2C:3D:4E:01", "1A2B", (short) -50, true,
                    new byte[]{1, 2, 3, 4, 5}, "no signature"));
            radio.add(BleUnit.imu("AgroImu", "C4:00:00:00:00:01", -50, "3.1.0"));
            radio.add(BleUnit.imu("AgroWheel", "C4:00:00:00:00:02", -55, "3.1.0"));
            radio.add(BleUnit.steer("C4:00:00:00:00:03", -60));
            radio.add(BleUnit.relaySwitch("C4:00:00:00:00:04", -65));
            UnityBridgeActivity activity = host.launch();
            host.runFor(500);
            if (!call.isEmpty()) {
                // Unity would make this call from its player; here it is made by reflection on the
                // test thread with the launched activity as the Context, so only a public static
                // method that takes exactly one Context is found.
                System.out.println("UnityBridge." + call + ": "
                        + UnityBridge.class.getMethod(call, android.content.Context.class).invoke(null, activity));
            }
            System.out.println("The app runs; the front end's TCP port is 10200.");
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
            while (System.currentTimeMillis() < end) host.pump();
        }
    }
}
