/*
 * Stand-in for one BLE unit (AgroImu, AgroWheel, AgroSteer, AgroSwitch): a peripheral driven
 * through Robolectric's Bluetooth shadows. It answers scans with its RSSI (through
 * BluetoothRadio), accepts a GATT connection, lets its services be discovered and its
 * notifications be enabled, answers the firmware revision read, notifies data in the layout of the
 * unit and keeps what the app writes to each characteristic. Its callbacks come on a thread of its
 * own, as a device's come on the Bluetooth stack's.
 */
package pl.dranotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleUnit {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID IMU_SERVICE = UUID.fromString("fcf80001-7d2e-4a44-afaa-b0680b019923");
    public static final UUID IMU_AXIS = UUID.fromString("fcf80003-7d2e-4a44-afaa-b0680b019923");
    public static final UUID STEER_SERVICE = UUID.fromString("d49d0001-d73f-d0ad-0d41-3546ad29706f");
    public static final UUID STEER_POSITION = UUID.fromString("d49d0002-d73f-d0ad-0d41-3546ad29706f");
    public static final UUID STEER_ENCODER = UUID.fromString("d49d0003-d73f-d0ad-0d41-3546ad29706f");
    public static final UUID STEER_STATUS = UUID.fromString("d49d0004-d73f-d0ad-0d41-3546ad29706f");
    public static final UUID STEER_SPEED = UUID.fromString("d49d0005-d73f-d0ad-0d41-3546ad29706f");
    public static final UUID SWITCH_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SWITCH_RELAYS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    /** How long the link takes to come up after the app's connect request. */
    private static final long CONNECT_MS = 50;

    public final BluetoothDevice device;
    public final String name;
    public final int rssi;
    private final String firmware;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> writes = new ConcurrentHashMap<>();
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BleUnit");
        t.setDaemon(true);
        return t;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;

    public BleUnit(String name, String mac, int rssi, String firmware) {
        this.name = name;
        this.rssi = rssi;
        this.firmware = firmware;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Every connect request succeeds and the link always comes up CONNECT_MS later, unlike a
        // real BLE peripheral, where a connection attempt can fail or time out and no link
        // appears.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> air.execute(() -> connected(newGatt)));
        if (firmware != null) {
            characteristic(DEVICE_INFORMATION, FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ)
                    .setValue(firmware.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An IMU (name AgroImu) or a wheel sensor (name AgroWheel): x, y, z on one notified characteristic. */
    public static BleUnit imu(String name, String mac, int rssi, String firmware) {
        BleUnit unit = new BleUnit(name, mac, rssi, firmware);
        unit.characteristic(IMU_SERVICE, IMU_AXIS, NOTIFY);
        return unit;
    }

    public static BleUnit steer(String mac, int rssi) {
        BleUnit unit = new BleUnit("AgroSteer", mac, rssi, null);
        unit.characteristic(STEER_SERVICE, STEER_POSITION, WRITE);
        unit.characteristic(STEER_SERVICE, STEER_ENCODER, NOTIFY);
        unit.characteristic(STEER_SERVICE, STEER_STATUS, NOTIFY | WRITE);
        unit.characteristic(STEER_SERVICE, STEER_SPEED, WRITE);
        return unit;
    }

    public static BleUnit relaySwitch(String mac, int rssi) {
        BleUnit unit = new BleUnit("AgroSwitch", mac, rssi, null);
        unit.characteristic(SWITCH_SERVICE, SWITCH_RELAYS, NOTIFY | WRITE);
        return unit;
    }

    private BluetoothGattCharacteristic characteristic(UUID serviceUuid, UUID uuid, int properties) {
        BluetoothGattService service = services.stream().filter(s -> s.getUuid().equals(serviceUuid)).findFirst()
                .orElseGet(() -> {
                    BluetoothGattService s = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    services.add(s);
                    return s;
                });
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The unit as a model without that characteristic. */
    public BleUnit without(UUID uuid) {
        services.forEach(s -> s.getCharacteristics().removeIf(c -> c.getUuid().equals(uuid)));
        return this;
    }

    /** The unit as a model whose characteristic has no client configuration descriptor. */
    public BleUnit withoutDescriptor(UUID uuid) {
        find(uuid).getDescriptors().clear();
        return this;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) return c;
        }
        throw new IllegalArgumentException(name + " has no characteristic " + uuid);
    }

    private void connected(BluetoothGatt newGatt) {
        try {
            Thread.sleep(CONNECT_MS);
        } catch (InterruptedException e) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & NOTIFY) != 0) shadow.allowCharacteristicNotification(c);
            }
        }
        gatt = newGatt;
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadow.notifyConnection(device.getAddress());
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected() && !shadowOf(g).isClosed();
    }

    /** True once the app has enabled the characteristic's notifications. */
    public boolean notificationsEnabled(UUID uuid) {
        BluetoothGattDescriptor cccd = find(uuid).getDescriptor(CCCD);
        return isConnected() && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
    }

    /** Sends a notification, as the unit does when its value changes; dropped while not enabled. */
    public void notify(UUID uuid, byte[] value) {
        air.execute(() -> {
            if (!notificationsEnabled(uuid)) return;
            BluetoothGattCharacteristic c = find(uuid);
            c.setValue(value);
            appCallback.onCharacteristicChanged(gatt, c, value.clone());
        });
    }

    /** An IMU reading: big-endian int16 in hundredths from firmware 3.0.0 on, in tenths before. */
    public void imuSample(double x, double y, double z, int ts) {
        boolean hundredths = firmware != null && Integer.parseInt(firmware.split("\\.")[0]) >= 3;
        double scale = hundredths ? 100.0 : 10.0;
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        b.putShort((short) Math.round(x * scale)).putShort((short) Math.round(y * scale))
                .putShort((short) Math.round(z * scale)).putShort((short) (ts & 0x7FFF));
        notify(IMU_AXIS, b.array());
    }

    /** A steer encoder sample: low 16 bits, then high 16 bits, each big-endian, then the timestamp. */
    public void steerEncoder(int encoder, int ts) {
        byte[] data = {(byte) (encoder >> 8), (byte) encoder, (byte) (encoder >> 24), (byte) (encoder >> 16),
                (byte) ((ts >> 8) & 0x7F), (byte) ts};
        notify(STEER_ENCODER, data);
    }

    /** The steer motor's status, a little-endian int32. */
    public void motorStatus(int status) {
        notify(STEER_STATUS, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(status).array());
    }

    /** What the app wrote to the characteristic, in order. */
    public List<byte[]> writes(UUID uuid) {
        return writes.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());
    }

    /**
     * The unit's side of the GATT link: what the app's callback must see is passed on to it later,
     * on the unit's thread, as a device answers after the request has gone out.
     */
    private final class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            air.execute(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.execute(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            air.execute(() -> appCallback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            air.execute(() -> appCallback.onCharacteristicRead(g, c, value, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            air.execute(() -> appCallback.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writes(c.getUuid()).add(value);
            air.execute(() -> appCallback.onCharacteristicWrite(g, c, status));
            // The switch reports the relay state it has taken.
            if (c.getUuid().equals(SWITCH_RELAYS)) BleUnit.this.notify(SWITCH_RELAYS, value);
        }
    }
}
