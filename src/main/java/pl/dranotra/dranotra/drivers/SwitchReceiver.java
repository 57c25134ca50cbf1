/*
 * Drives a BLE relay switch through one characteristic. The constructor registers for that
 * characteristic's notifications, and setRelaysState packs per-relay flags into one byte and
 * writes it. Each notification is compared with the last written byte, and the byte is written
 * again on a mismatch. Connection outcomes from connect, the GATT state callback and close are
 * posted to the callback on the given Handler.
 */
package pl.dranotra.dranotra.drivers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import pl.dranotra.dranotra.iface.BluetoothReceiverCallback;

public class SwitchReceiver extends BleDevice {
    private final static String TAG = "SwitchReceiver";
    private final BluetoothReceiverCallback callback;
    private final Handler resultHandler;
    private final static UUID SwitchCharac = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Single-byte buffer holding the last requested state; it is both the write payload and the
     * value that notifications are compared against.
     */
    private byte[] relaysStatus = {0};

    public SwitchReceiver(Context mContext, String mac, BluetoothReceiverCallback callback, Handler handler) {
        super(mContext, mac);
        this.callback = callback;
        this.resultHandler = handler;
        registerNotification(SwitchCharac);
    }

    @Override
    public int connect() {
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

    public void setRelaysState(byte[] newStatus) {
        byte intStatus = 0;
        // create int (8bits) from clicked states
        for (int i = 0; i < newStatus.length; i++) {
            // Element i becomes bit i, so {1,0,1} gives 0b101 = 5; the byte compound assignment
            // drops bits beyond the eighth, and an element above 1 spills into higher bits.
            intStatus |= newStatus[i] << i;
        }
        relaysStatus[0] = intStatus;
        writeToCharacteristic(SwitchCharac, relaysStatus);
    }

    @Override
    protected void onConnectionStateChangeCallback(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChangeCallback(gatt, status, newState);
        switch (newState) {
            case BluetoothGatt.STATE_DISCONNECTED:
                // Closing also posts the disconnect result, so the listener hears about every
                // drop.
                close();
                break;
            case BluetoothGatt.STATE_CONNECTED:
                notifyConnectResult(true);
            default:
                break;
        }
    }

    @Override
    protected void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChangedCallback(gatt, characteristic);
        // Only the first byte of the notified value is compared.
        byte brec = characteristic.getValue()[0];
        if (brec != relaysStatus[0]) {
            // The & 0xFF keeps a negative byte from sign-extending, and the zero padding shows all
            // eight bits.
            Log.w(TAG, "notified status differs from requested (0b"
                    + String.format("%8s", Integer.toBinaryString(brec & 0xFF)).replace(' ', '0')
                    + " != 0b"
                    + String.format("%8s", Integer.toBinaryString(relaysStatus[0] & 0xFF)).replace(' ', '0')
                    + "). Attempting to set it again.");
            // The stored array re-encodes to the same byte, since its one element is shifted by
            // zero; a device that keeps reporting another value gets a write on every
            // notification.
            setRelaysState(relaysStatus);
        }

    }

    private void notifyConnectResult(Boolean state) {
        Log.v(TAG, "AgroSwitch connection result:" + state);
        // Posting makes the callback run on the Handler's thread, whichever thread reported the
        // result.
        resultHandler.post(() -> callback.onConnectResult("SwitchConnectByMac", "AgroSwitch", mac, state));
    }

    private void notifyDisconnectResult() {
        Log.v(TAG, "AgroSwitch disconnected");
        resultHandler.post(() -> callback.onDisconnectResult("SwitchDisconnect", "AgroSwitch", mac, true));
    }
}
