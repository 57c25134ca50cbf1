/*
 * Stand-in for the u-blox GNSS receiver (ZED-F9P behind a Bluetooth serial module, name
 * BT_C099-F9P_...): a classic device reachable over RFCOMM. It reads the UBX frames that the app
 * sends: it answers the poll of UBX-SEC-UNIQID (0x27 0x03) with its unique id and the log
 * retrieval (UBX-LOG-RETRIEVE, 0x21 0x09) with UBX-LOG-RETRIEVESTRING (0x21 0x0d) holding the
 * string in its log, passes over every other byte that it is sent (RTCM corrections), and streams
 * the UBX frames that it is given. It holds no signature that the app's key verifies.
 */
package pl.dranotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class GnssReceiverUnit {

    public final BluetoothDevice device;
    public final short rssi;
    public final boolean bonded;
    private final byte[] uniqueId;
    private final byte[] logString;
    private volatile OutputStream toApp;

    public GnssReceiverUnit(String mac, String serial, short rssi, boolean bonded, byte[] uniqueId, String logString) {
        this.rssi = rssi;
        this.bonded = bonded;
        this.uniqueId = uniqueId.clone();
        this.logString = logString.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("BT_C099-F9P_" + serial);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        if (bonded) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RfcommBluetoothDevice.listen(mac, this::opened);
    }

    private void opened(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread link = new Thread(() -> serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()),
                "GnssReceiverUnit");
        link.setDaemon(true);
        link.start();
    }

    /** Runs the receiver's end of one RFCOMM link until the app closes it. */
    private void serve(BluetoothSocket socket, InputStream fromApp, OutputStream out) {
        toApp = out;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            while (!socket.isConnected()) Thread.sleep(5);
            while (socket.isConnected()) {
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                frame.write(fromApp.read());
                byte[] f = frame.toByteArray();
                if (f.length == 1 && (f[0] & 0xFF) != 0xB5 || f.length == 2 && f[1] != 0x62) {
                    frame.reset();
                } else if (f.length >= 8 && f.length == 8 + ((f[4] & 0xFF) | (f[5] & 0xFF) << 8)) {
                    answer(f[2] & 0xFF, f[3] & 0xFF);
                    frame.reset();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        } finally {
            if (toApp == out) toApp = null;
        }
    }

    /**
     * Only these two polls get an answer, and no UBX-ACK-ACK or UBX-ACK-NAK ever goes out, unlike
     * a u-blox receiver, which acknowledges each CFG-class message it is sent.
     */
    private void answer(int msgClass, int msgId) throws IOException {
        if (msgClass == 0x27 && msgId == 0x03) {
            byte[] payload = new byte[9];
            payload[0] = 0x01;
            System.arraycopy(uniqueId, 0, payload, 4, 5);
            stream(frame(0x27, 0x03, payload));
        } else if (msgClass == 0x21 && msgId == 0x09) {
            byte[] payload = new byte[16 + logString.length];
            payload[4] = 0x00;
            payload[14] = (byte) logString.length;
            payload[15] = (byte) (logString.length >> 8);
            System.arraycopy(logString, 0, payload, 16, logString.length);
            stream(frame(0x21, 0x0d, payload));
        }
    }

    /** Sends bytes to the app, as the receiver streams its UBX output; false while no link is open. */
    public boolean stream(byte[] bytes) {
        OutputStream out = toApp;
        if (out == null) return false;
        try {
            synchronized (this) {
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A UBX frame: B5 62, class, id, little-endian length, payload, Fletcher checksum. */
    public static byte[] frame(int msgClass, int msgId, byte[] payload) {
        byte[] f = new byte[8 + payload.length];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) msgClass;
        f[3] = (byte) msgId;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int a = 0;
        int b = 0;
        for (int i = 2; i < 6 + payload.length; i++) {
            a = (a + (f[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        f[6 + payload.length] = (byte) a;
        f[7 + payload.length] = (byte) b;
        return f;
    }
}
