/*
 * Driver for a BLE steering motor unit: it writes speed, position and status commands as 4-byte
 * little-endian integers and receives encoder readings and motor status through two notified
 * characteristics. Encoder notifications update encoderValue and are queued as SteerMessages for
 * getMsg, while status notifications update motorStatus. Each event reaches the listener by a post
 * to resultHandler, so callbacks run on that handler's thread, and every report names the module
 * AgroSteer along with the device MAC.
 */
package pl.dranotra.dranotra.drivers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import pl.dranotra.dranotra.iface.BluetoothReceiverCallback;

public class AgroSteer extends BleDevice {
    private static final String TAG = "SteerReceiver";
    private static final UUID SteerWritePositionCharac = UUID.fromString("d49d0002-d73f-d0ad-0d41-3546ad29706f");
    private static final UUID SteerReadCharac = UUID.fromString("d49d0003-d73f-d0ad-0d41-3546ad29706f");
    private static final UUID SteerStatusCharac = UUID.fromString("d49d0004-d73f-d0ad-0d41-3546ad29706f");
    private static final UUID SteerWriteSpeedCharac = UUID.fromString("d49d0005-d73f-d0ad-0d41-3546ad29706f");
    /**
     * Number of queued encoder readings at which the whole backlog is dropped.
     */
    public static final int ARRAY_CAPACITY = 25;
    /**
     * Speed commands are clamped to the range -1000 to 1000.
     */
    private static final int MAX_SPEED = 1000;
    private final BluetoothReceiverCallback callback;
    private final Handler resultHandler;
    private final ArrayBlockingQueue<SteerMessages> steerMessages = new ArrayBlockingQueue<>(ARRAY_CAPACITY, true);
    /**
     * Latest decoded encoder position, reset to 0 on disconnect; motorStatus keeps its last value.
     */
    private int encoderValue;
    private int motorStatus;
    private static HashMap<UUID, Boolean> notifyMap = new HashMap<UUID, Boolean>() {{
        put(SteerReadCharac, false);
        put(SteerStatusCharac, false);
    }};

    public AgroSteer(Context context,
                     String classicMacAddr,
                     BluetoothReceiverCallback callback,
                     Handler resultHandler) {
        super(context, classicMacAddr);
        this.callback = callback;
        this.resultHandler = resultHandler;
        registerNotification(SteerReadCharac);
        registerNotification(SteerStatusCharac);
    }

    @Override
    public int connect() {
        // A negative base result is reported as a failed connection immediately; success is
        // reported from the connection state callback.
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

    public SteerMessages getMsg() {
        // Returns the oldest queued reading, or null when empty, without blocking.
        return steerMessages.poll();
    }

    public int getEncoderValue() {
        return this.encoderValue;
    }

    public int getMotorStatusValue() {
        return this.motorStatus;
    }

    public void setSpeedValue(int speed) {
        // Example: 1500 is sent as 1000 and -2000 as -1000.
        if (speed > MAX_SPEED) {
            speed = MAX_SPEED;
        } else if (speed < -MAX_SPEED) {
            speed = -MAX_SPEED;
        }
        ByteBuffer writeBuf = ByteBuffer.allocate(4);
        writeBuf.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order puts the low byte first, e.g. 300 becomes bytes 0x2C 0x01 0x00 0x00.
        writeBuf.putInt(speed);
        writeToCharacteristic(SteerWriteSpeedCharac, writeBuf.array());
    }

    public void setPositionValue(int position) {
        // Position and status are sent as given, with no range check.
        ByteBuffer writeBuf = ByteBuffer.allocate(4);
        writeBuf.order(ByteOrder.LITTLE_ENDIAN);
        writeBuf.putInt(position);
        writeToCharacteristic(SteerWritePositionCharac, writeBuf.array());
    }

    public void setStatusValue(int status) {
        ByteBuffer writeBuf = ByteBuffer.allocate(4);
        writeBuf.order(ByteOrder.LITTLE_ENDIAN);
        writeBuf.putInt(status);
        writeToCharacteristic(SteerStatusCharac, writeBuf.array());
    }

    @Override
    protected void onConnectionStateChangeCallback(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChangeCallback(gatt, status, newState);

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                notifyConnectResult(true);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // close() posts the disconnect notice; queued readings and the encoder position
                // are then reset for the next session.
                close();
                steerMessages.clear();
                encoderValue = 0;
                break;
        }
    }

    @Override
    protected void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChangedCallback(gatt, characteristic);

        int encoder;
        short ts = 0;
        boolean overflow = false;
        if (characteristic.getUuid().equals(SteerReadCharac)) {
            byte[] data = characteristic.getValue();
            // The 32-bit encoder value is two big-endian 16-bit halves, the high half in bytes 2-3
            // and the low half in bytes 0-1, e.g. bytes 0-3 of 00 10 00 01 give 0x00010010, which
            // is 65552.
            encoder = (data[2]&0xff) << 24 |
                      (data[3]&0xff) << 16 |
                      (data[0]&0xff) << 8 |
                      (data[1]&0xff);
            encoderValue = encoder;
            // The timestamp takes the low 7 bits of byte 4 and all of byte 5, 0 to 32767; the top
            // bit of byte 4 is the overflow flag.
            ts = (short)((data[4]&0x7f) << 8 | (data[5]&0xff));
            overflow = (data[4]&0x80) != 0;

            // When full, the whole backlog is cleared before the new reading is added, so the
            // newest reading is never lost.
            if (steerMessages.size() == ARRAY_CAPACITY) {
                Log.w(TAG, "onCharacteristicChangedCallback: steerMessages array full! We will clear it now");
                steerMessages.clear();
            }
            steerMessages.offer(new SteerMessages(encoder, ts, overflow));
            notifyOnDataUpdate();
        } else if (characteristic.getUuid().equals(SteerStatusCharac)){
            // Read as a signed 32-bit integer from offset 0, which BluetoothGattCharacteristic
            // decodes little-endian, the same byte order setStatusValue writes.
            this.motorStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
            Log.v(TAG, "Received motor status from AgroSteer:" + this.motorStatus);
            notifyOnStatusUpdate();
        }
    }

    private void notifyConnectResult(Boolean result) {
        Log.v(TAG, "AgroSteer connection result:" + result);
        resultHandler.post(() -> callback.onConnectResult("SteerConnectByMac", "AgroSteer", mac, result));
    }

    private void notifyDisconnectResult() {
        Log.v(TAG, "AgroSteer disconnected");
        resultHandler.post(() -> callback.onDisconnectResult("SteerDisconnect", "AgroSteer", mac, true));
    }

    private void notifyOnDataUpdate() {
        resultHandler.post(callback::onSteerDataUpdate);
    }

    private void notifyOnStatusUpdate() {
        resultHandler.post(callback::onSteerStatusUpdate);
    }

    public record SteerMessages(
            Integer encoder,
            short ts,
            boolean overflow
    ) {}
}
