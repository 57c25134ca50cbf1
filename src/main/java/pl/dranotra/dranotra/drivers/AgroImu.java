/*
 * Driver for a BLE sensor that streams three-axis readings through notifications on one
 * characteristic. Each notification is decoded into an ImuMessages record and queued for getMsg to
 * poll, and listeners are told through callbacks posted on resultHandler, so they run on that
 * handler's thread. Decoding depends on supportsFwRevision from the base class and on
 * supportsNewFormat, set from the reported firmware revision; notifications that arrive before the
 * needed flag is known are dropped.
 */
package pl.dranotra.dranotra.drivers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import pl.dranotra.dranotra.iface.BluetoothReceiverCallback;

public class AgroImu extends BleDevice {
    private static final String TAG = "AccelReceiver";
    private static final UUID AxisCharac = UUID.fromString("fcf80003-7d2e-4a44-afaa-b0680b019923");
    private static final int ARRAY_CAPACITY = 25;
    private final BluetoothReceiverCallback callback;
    private final Handler resultHandler;
    private final String moduleName;
    private final ArrayBlockingQueue<ImuMessages> imuMessages = new ArrayBlockingQueue<>(ARRAY_CAPACITY, true);
    /**
     * Null until notifyModuleSpecificFunc_FwRevision runs; true when the firmware revision is at
     * least 3.0.0.
     */
    private Boolean supportsNewFormat = null;

    public AgroImu(Context context,
                   String moduleName,
                   String classicMacAddr,
                   BluetoothReceiverCallback callback,
                   Handler resultHandler) {
        super(context, classicMacAddr);
        this.callback = callback;
        this.resultHandler = resultHandler;
        this.moduleName = moduleName;
        registerNotification(AxisCharac);
    }

    @Override
    public int connect() {
        // A negative result from the base connect is reported as a failed connection at once;
        // success is reported later from the connection state callback.
        if (super.connect() < 0) {
            notifyConnectResult(false);
            return -1;
        }
        return 0;
    }

    @Override
    public void close() {
        super.close();
        notifyDisconnectResult();
    }

    public ImuMessages getMsg() {
        // Returns the oldest queued reading, or null when the queue is empty, without blocking.
        return imuMessages.poll();
    }

    @Override
    protected void onConnectionStateChangeCallback(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChangeCallback(gatt, status, newState);

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                notifyConnectResult(true);
                readBleDeviceFwVersionAsync();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // close() also posts the disconnect notice; the queue is then emptied so readings
                // from the old session are not returned after a reconnect.
                close();
                imuMessages.clear();
                break;
        }
    }

    @Override
    protected void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChangedCallback(gatt, characteristic);

        if (this.supportsFwRevision == null) {
            Log.d(TAG, "onCharacteristicChangedCallback: waiting for supportsFwRevision flag");
            return;
        } else {
            // Devices without revision support decode with the old format right away; devices with
            // it wait until supportsNewFormat is set.
            if (this.supportsFwRevision && this.supportsNewFormat == null) {
                Log.d(TAG, "onCharacteristicChangedCallback: waiting for supportsNewFormat flag");
                return;
            }
        }

        byte[] data = characteristic.getValue();
        double x, y, z;
        short ts = 0;
        boolean overflow = true;
        if (this.supportsFwRevision && this.supportsNewFormat) {
            // New format: big-endian signed 16-bit values in hundredths, e.g. bytes 0x01 0x2C give
            // 300, so 3.00, and bytes 0xFF 0x38 give -200, so -2.00.
            x = (short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) / 100.0;
            y = (short) ((data[2] & 0xFF) << 8 | (data[3] & 0xFF)) / 100.0;
            z = (short) ((data[4] & 0xFF) << 8 | (data[5] & 0xFF)) / 100.0;
            // The timestamp uses the low 7 bits of byte 6 and all of byte 7, a 15-bit value from 0
            // to 32767; the top bit of byte 6 is the overflow flag.
            ts = (short) ((data[6] & 0x7F) << 8 | (data[7] & 0xFF));
            overflow = (data[6] & 0x80) != 0;
        } else {
            // Old format: same byte layout in tenths, e.g. 0x01 0x2C gives 30.0; no timestamp is
            // read, so ts stays 0 and overflow stays true.
            x = (short)((data[0]&0xFF) << 8 | (data[1]&0xFF)) / 10.0;
            y = (short)((data[2]&0xFF) << 8 | (data[3]&0xFF)) / 10.0;
            z = (short)((data[4]&0xFF) << 8 | (data[5]&0xFF)) / 10.0;
        }

        // When full, the whole backlog is dropped rather than the oldest entry, so the new reading
        // is always accepted.
        if (imuMessages.size() == ARRAY_CAPACITY) {
            Log.w(TAG, "onCharacteristicChangedCallback: imuMessages array full! We will clear it now");
            imuMessages.clear();
        }
        imuMessages.offer(new ImuMessages(x, y, z, ts, overflow));
        notifyOnDataUpdate();
    }

    @Override
    protected void notifyModuleSpecificFunc_FwRevision(String rev) {
        // A revision of "NaN" selects the old format.
        if (rev.equals("NaN")) {
            this.supportsNewFormat = false;
        } else {
            this.supportsNewFormat = isVersionGreaterOrEqual(rev, "3.0.0");
        }
        Log.i(TAG, "notifyModuleSpecificFunc_FwRevision: rev = "+rev+", supportsNewFormat = "+this.supportsNewFormat);
    }

    private boolean isVersionGreaterOrEqual(String version, String targetVersion) {
        if (version == null || targetVersion == null) {
            return false;
        }

        // Split version and targetVersion into arrays of segments
        String[] versionParts = version.split("\\.");
        // Segments are compared as numbers, so "3.10.0" is above "3.9.0"; a non-numeric segment
        // makes Integer.parseInt throw NumberFormatException.
        String[] targetParts = targetVersion.split("\\.");

        // Missing segments count as 0, e.g. "3" against "3.0.0" compares 3, 0, 0 with 3, 0, 0 and
        // returns true, while "2.9.9" returns false at the first segment.
        int maxLength = Math.max(versionParts.length, targetParts.length);

        for (int i = 0; i < maxLength; i++) {
            // Parse each segment of the version and target version, defaulting to 0 if missing
            int versionSegment = (i < versionParts.length) ? Integer.parseInt(versionParts[i]) : 0;
            int targetSegment = (i < targetParts.length) ? Integer.parseInt(targetParts[i]) : 0;

            // Compare each segment, and return true if version is greater
            if (versionSegment > targetSegment) {
                return true;
            } else if (versionSegment < targetSegment) {
                return false;
            }
        }

        // If all compared segments are equal, return true (version is equal to targetVersion)
        return true;
    }

    private void notifyConnectResult(Boolean result) {
        resultHandler.post(() -> callback.onConnectResult("ImuConnectByMac", moduleName, mac, result));
    }

    private void notifyDisconnectResult() {
        resultHandler.post(() -> callback.onDisconnectResult("ImuDisconnect", moduleName, mac, true));
    }

    private void notifyOnDataUpdate() {
        resultHandler.post(() -> callback.onImuDataUpdate(moduleName));
    }

    public record ImuMessages (
        Double x,
        Double y,
        Double z,
        short ts,
        boolean overflow
    ) {
    }
}
