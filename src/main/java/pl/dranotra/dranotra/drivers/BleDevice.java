/*
 * Base for one BLE peripheral that subclasses extend through the empty or overridable protected
 * hooks. A scan shared by all instances records each device seen, by MAC and with its first RSSI,
 * and connect() opens GATT to this instance's MAC from those results. The GATT callback passes
 * events to the protected methods: on connection services are discovered, every characteristic is
 * mapped by UUID, and registered notifications are then enabled one descriptor write at a time.
 * Writes are queued per characteristic and retried until the stack accepts them. The firmware
 * revision is read on request, cut to an x.y.z version and handed to a subclass hook.
 */
package pl.dranotra.dranotra.drivers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method here has a body, so a subclass overrides only the hooks it needs.
 */
public abstract class BleDevice {
    private static final String TAG = "BleDevice";

    /**
     * Standard Client Characteristic Configuration Descriptor; startNotification writes
     * ENABLE_NOTIFICATION_VALUE to it so the peripheral starts sending notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Firmware Revision String characteristic, looked up among discovered characteristics
     * by readBleDeviceFwVersionAsync.
     */
    private static final UUID FirmwareRevisionStringUUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * No-argument Handler, so write attempts and their retries run on the looper of the thread
     * that built the instance.
     */
    private final Handler writeHandler = new Handler();

    /**
     * Holds one retry runnable per characteristic; a new write to the same characteristic cancels
     * and replaces it, so only the latest value is retried.
     */
    private final Map<UUID, Runnable> retryRunnables = new HashMap<>();
    /**
     * Latest unsent value per characteristic, removed once the stack accepts the write or a
     * SecurityException drops it.
     */
    private final Map<UUID, byte[]> pendingWrites = new HashMap<>();

    private UUID pendingWriteCharacteristic;
    private Runnable writeRetryRunnable;
    /**
     * Stays null until a read succeeds, then holds the x.y.z match or "NaN".
     */
    protected String fwRevision = null;
    /**
     * Three states: null means not known yet, true means a read succeeded, false means the
     * characteristic is missing or the read failed. close() resets it to null.
     */
    protected Boolean supportsFwRevision = null;
    protected String mac;

    /**
     * Gates writes, notification changes and the firmware read; set after discovery and cleared by
     * disconnect and close().
     */
    protected Boolean servicesDiscovered = false;

    protected Context ctx;
    protected BluetoothGatt bluetoothGatt;
    /**
     * Flat map over all services; if two services share a characteristic UUID, the one met later
     * during discovery wins.
     */
    protected Map<UUID, BluetoothGattCharacteristic> gattCharacteristicsMap = new HashMap<>();
    /**
     * True means enabling has already been started on this connection; handleDisconnected puts
     * every entry back to false so the next discovery enables them again.
     */
    protected Map<UUID, Boolean> notificationsMap = new HashMap<>(); // by default, all notifications are disabled
    /**
     * Captured when the class loads, or at the first scan after that if Bluetooth was off then,
     * and shared by every instance and scan.
     */
    private static BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    /**
     * True from the scan request until the stop timer or stopScanLeDevice clears it, and set even
     * if startScan threw.
     */
    private static boolean scanning;
    /**
     * Counts started scans, so that the stop timer of a scan already stopped by hand leaves a
     * later scan running.
     */
    private static int scanCount;
    /**
     * Runs the 500 ms firmware-read retries; close() empties its queue.
     */
    private final Handler handler;
    /**
     * Keyed by MAC address; only the first ScanResult per device since the last scan start is
     * kept.
     */
    private final static Map<String, BluetoothDevice> leDeviceMap = new HashMap<>();
    /**
     * RSSI from the first sighting only; later results for the same device do not update it.
     */
    private final static Map<BluetoothDevice, Integer> leDeviceMapWithRSSI = new HashMap<>();

    /**
     * One static callback for every scan, so all instances fill the same two maps.
     */
    private final static ScanCallback leScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            String mac = scanResult.getDevice().getAddress();
            String name;
            // The name is read only for logging, but a SecurityException here drops the whole
            // result, so without permission nothing is recorded.
            try {
                name = scanResult.getDevice().getName();
            } catch (SecurityException e) {
                Log.w(TAG, "onScanResult: Bluetooth permissions not granted");
                return;
            }
            if (!leDeviceMap.containsKey(mac)) {
                Log.v(TAG, "Scan result (device): " + name + ", MAC: " + mac);
                leDeviceMap.put(mac, scanResult.getDevice());
            }
            if (!leDeviceMapWithRSSI.containsKey(scanResult.getDevice())) {
                Log.v(TAG, "Received signal strength: " + scanResult.getRssi() + "dBm");
                leDeviceMapWithRSSI.put(scanResult.getDevice(), scanResult.getRssi());
            }
        }
    };

    public BleDevice(Context ctx, String macAddress) {
        this.ctx = ctx;
        this.mac = macAddress;
        this.handler = new Handler();
    }

    /**
     * Calls made while a scan is running are ignored, and the stop timer from the first call still
     * applies. A scan stopped by hand takes its stop timer with it. Results from the previous scan
     * are cleared when a new scan starts, so connect() only finds devices seen in the current or
     * last scan.
     */
    public static void scanLeDevice(final long scanPeriodMs) {
        if (!scanning) {
            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            }
            // Example: scan 1 is stopped by hand and scan 2 starts, making scanCount 2; scan 1's
            // timer then sees 1 != 2 and returns, leaving scan 2 running for its full period.
            final int scan = ++scanCount;
            // Posted on the calling thread's looper, so the caller's thread needs one.
            Handler h = new Handler();
            h.postDelayed(() -> {
                if (scan != scanCount) return;
                scanning = false;
                try {
                    bluetoothLeScanner.stopScan(leScanCallback);
                } catch (SecurityException e) {
                    // ignored
                }
            }, scanPeriodMs);
            scanning = true;
            // Clearing here means connect() and contains() fail for devices not seen again in this
            // scan.
            leDeviceMap.clear();
            leDeviceMapWithRSSI.clear();
            try {
                bluetoothLeScanner.startScan(leScanCallback);
            } catch (SecurityException e) {
                Log.w(TAG, "scanLeDevice: Bluetooth permissions not granted");
            }
        }
    }

    public static void stopScanLeDevice() {
        // scanCount is not changed, so this scan's timer still fires later unless a new scan has
        // raised the count.
        if (scanning) {
            scanning = false;
            try {
                bluetoothLeScanner.stopScan(leScanCallback);
            } catch (SecurityException e) {
                // ignored
            }
        }
    }

    public static HashMap<BluetoothDevice, Integer> getAvailableLeDevicesWithRSSI() {
        // A copy, so the caller's map does not change as new scan results arrive.
        return new HashMap<>(leDeviceMapWithRSSI);
    }

    /**
     * True only for MACs seen since the most recent scan started.
     */
    public static boolean contains(String macAddress) {
        return leDeviceMap.containsKey(macAddress);
    }

    public static boolean isScanning() {
        return scanning;
    }

    /**
     * One callback per instance; each override only forwards to a protected method so subclasses
     * can override them.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            onConnectionStateChangeCallback(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleDevice.this.onServicesDiscoveredCallback(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleDevice.this.onCharacteristicChangedCallback(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleDevice.this.onDescriptorWriteCallback(gatt, descriptor, status);
        }

        /* ================ CHARACTERISTIC READ ==================== */
        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt,
                                         @NonNull BluetoothGattCharacteristic characteristic,
                                         @NonNull byte[] value,
                                         int status) { // this callback is for devices running Android 13 and above
            Log.d(TAG, "onCharacteristicRead: New callback");
            // Every successful read is parsed as the firmware revision, whatever characteristic it
            // came from.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadCallbackNew(value); // call the new callback
            } else {
                Log.w(TAG, "onCharacteristicRead (NEW): GATT operation failed");
                supportsFwRevision = false;
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) { // this method is for devices running Android 12 and below
            Log.d(TAG, "onCharacteristicRead: Old callback");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadCallbackOld(characteristic); // call the old callback
            } else {
                Log.w(TAG, "onCharacteristicRead (OLD): GATT operation failed");
                supportsFwRevision = false;
            }
        }

    };

    /**
     * Returns 0 when the connection request is made and -1 otherwise; 0 does not mean connected,
     * which is reported later through onConnectionStateChangeCallback.
     */
    public int connect() {
        if (!leDeviceMap.containsKey(mac)) {
            Log.w(TAG, "Device " + mac + " is not available, scan for BLE devices again");
            return -1;
        }
        try {
            // autoConnect is false, so this is a direct connection attempt. The entry can vanish
            // between containsKey and get if a new scan clears the map, which is why
            // NullPointerException is caught.
            bluetoothGatt = leDeviceMap.get(mac)
                    .connectGatt(ctx, false, this.gattCallback);
        } catch (NullPointerException e) {
            Log.e(TAG, "Map of BLE devices erased while connecting to GATT server");
            return -1;
        } catch (SecurityException e) {
            Log.e(TAG, "connectLeDevice: Bluetooth permissions not granted, cannot connect to BLE");
            return -1;
        }
        return 0;
    }

    /**
     * Safe to call twice; the second call sees a null bluetoothGatt and returns.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        try {
            bluetoothGatt.close();
        } catch (SecurityException e) {
            Log.w(TAG, "closeLeDevice: Bluetooth permissions not granted");
        }
        bluetoothGatt = null;
        servicesDiscovered = false;

        // reset firmware revision state
        fwRevision = null;
        supportsFwRevision = null;
        // Drops the pending firmware-read retries, so none runs against the cleared bluetoothGatt.
        handler.removeCallbacksAndMessages(null); // clear all pending tasks
    }

    public String getMac() {
        return this.mac;
    }

    public boolean isConnected() {
        // Checks the system's list of GATT-connected devices for this MAC rather than the state of
        // bluetoothGatt.
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices;
        try {
            devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        } catch (SecurityException e) {
            Log.w(TAG, "isConnected: Bluetooth permissions not granted");
            return false;
        }
        for (BluetoothDevice device : devices)
            if (device.getAddress().equals(this.mac))
                return true;
        return false;
    }

    /**
     * Returns at once and may send later; writes before discovery or to unknown UUIDs are dropped
     * with only a log. Example: writing A then B to the same UUID before A is accepted cancels A's
     * retry, and only B is sent.
     */
    public void writeToCharacteristic(final UUID characteristic, byte[] value) {
        if (!servicesDiscovered) {
            Log.w(TAG, "writeToCharacteristic: services scanning not finished or started");
            return;
        }
        if (!gattCharacteristicsMap.containsKey(characteristic)) {
            Log.w(TAG, "writeToCharacteristic: " + characteristic.toString() + " does not exist");
            return;
        }

        Runnable existingRunnable = retryRunnables.remove(characteristic);
        if (existingRunnable != null) {
            writeHandler.removeCallbacks(existingRunnable);
        }

        // Copied so later changes to the caller's array cannot alter the queued bytes.
        byte[] valueCopy = value.clone();
        pendingWrites.put(characteristic, valueCopy);

        // Create a runnable for this characteristic
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                attemptWrite(characteristic);
            }
        };

        retryRunnables.put(characteristic, retryRunnable);
        writeHandler.post(retryRunnable);
    }

    /**
     * The value arrives through the GATT read callback, then parseFwRevision and
     * notifyModuleSpecificFunc_FwRevision. Before discovery it reschedules itself every 500 ms
     * until discovery finishes or bluetoothGatt becomes null.
     */
    public void readBleDeviceFwVersionAsync() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) // Android 12 (S) API is 31 and Android 11 (R) is API ID 30
            if (ActivityCompat.checkSelfPermission(this.ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "getBleDeviceFwVersionAsync: BLUETOOTH_CONNECT not granted");
                return;
            }
        if (bluetoothGatt == null) {
            return;
        }
        if (!servicesDiscovered) {
            Log.w(TAG, "getBleDeviceFwVersionAsync: services scanning not finished or started");
            handler.postDelayed(this::readBleDeviceFwVersionAsync, 500); // retry after 500ms
            return;
        }
        // Marking the characteristic unsupported lets callers stop waiting for a version.
        if (!gattCharacteristicsMap.containsKey(FirmwareRevisionStringUUID)) {
            Log.w(TAG, "getBleDeviceFwVersionAsync: Device Information Service does not exist");
            supportsFwRevision = false;
            return;
        }
        BluetoothGattCharacteristic characteristic = gattCharacteristicsMap.get(FirmwareRevisionStringUUID);
        if (characteristic == null) {
            Log.w(TAG, "getBleDeviceFwVersionAsync: null characteristic from gatt");
            supportsFwRevision = false;
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Registering resets the flag to false. An entry registered after discovery is only started by
     * the next descriptor write callback or the next connection.
     */
    public void registerNotification(UUID characteristicUuid) {
        notificationsMap.put(characteristicUuid, false);
    }

    /**
     * Returns true once the descriptor write is requested, whose callback continues the chain.
     */
    private boolean startNotification(UUID uuid) {
        if (!servicesDiscovered) {
            Log.w(TAG, "startNotification: services scanning not finished or started");
            return false;
        }
        if (!gattCharacteristicsMap.containsKey(uuid)) {
            Log.w(TAG, "startNotification: " + uuid.toString() + " does not exist");
            return false;
        }
        BluetoothGattCharacteristic characteristic = gattCharacteristicsMap.get(uuid);
        if (characteristic == null) {
            Log.w(TAG, "startNotification: null characteristic from gatt");
            return false;
        }
        try {
            // This only enables local delivery; the descriptor write below is what asks the
            // peripheral to send notifications.
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor == null) {
                Log.w(TAG, "startNotification: " + uuid + " has no client configuration descriptor");
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Its completion arrives in onDescriptorWriteCallback, which starts the next
            // registered notification.
            bluetoothGatt.writeDescriptor(descriptor);
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "startNotification: Bluetooth permissions not granted");
            return false;
        }
    }

    /**
     * Only local delivery is turned off; no descriptor write is sent and the entry in
     * notificationsMap stays true.
     */
    public void stopNotification(final UUID uuid) {
        if (!servicesDiscovered) {
            Log.w(TAG, "startNotification: services scanning not finished or started");
            return;
        }
        if (!gattCharacteristicsMap.containsKey(uuid)) {
            Log.w(TAG, "startNotification: " + uuid.toString() + " does not exist");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattCharacteristicsMap.get(uuid);
        try {
            bluetoothGatt.setCharacteristicNotification(characteristic, false);
        } catch (SecurityException e) {
            Log.w(TAG, "stopNotification: Bluetooth permissions not granted");
        }
    }

    /**
     * Runs on writeHandler. On failure it posts the retry again 5 ms later, with no limit, until
     * the stack accepts the write.
     */
    private void attemptWrite(final UUID characteristicUuid) {
        if (!servicesDiscovered) {
            Log.w(TAG, "attemptWrite: services not discovered");
            // Pending entries stay, but no retry is posted; they are sent only after a later
            // writeToCharacteristic posts a new attempt.
            return;
        }
        byte[] value = pendingWrites.get(characteristicUuid);
        if (value == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattCharacteristicsMap.get(characteristicUuid);
        if (characteristic == null) {
            Log.w(TAG, "attemptWrite: characteristic not found");
            return;
        }
        // Value and write type are set on each attempt because the characteristic object is shared
        // with other callers.
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        try {
            // False usually means the stack is busy with another operation, hence the short retry.
            if (bluetoothGatt.writeCharacteristic(characteristic)) {
                retryRunnables.remove(characteristicUuid);
                pendingWrites.remove(characteristicUuid);
            } else {
                Log.d(TAG, "attemptWrite: write to " + characteristicUuid.toString() + " failed, retrying...");
                Runnable retryRunnable = retryRunnables.get(characteristicUuid);
                if (retryRunnable != null) {
                    writeHandler.postDelayed(retryRunnable, 5);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "attemptWrite: Bluetooth permissions not granted");
            retryRunnables.remove(characteristicUuid);
            pendingWrites.remove(characteristicUuid);
        }
    }

    /**
     * Writes, reads and notification changes are refused until services are discovered again after
     * reconnecting.
     */
    private void handleDisconnected() {
        this.servicesDiscovered = false;
        this.gattCharacteristicsMap.clear();
        for (Map.Entry<UUID, Boolean> entry : notificationsMap.entrySet())
            entry.setValue(false);
    }

    /* ================ CALLBACKS ================ */

    protected void onConnectionStateChangeCallback(BluetoothGatt gatt, int status, int newState) {
        // The status argument is only logged; the branch depends on newState alone.
        Log.d(TAG, "onConnectionStateChange, status: " + status + ", newState: " + newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.v(TAG, "STATE_CONNECTED");
                try {
                    // The result comes back through onServicesDiscoveredCallback.
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    Log.w(TAG, "onConnectionStateChangeCallback: Bluetooth permissions not granted");
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.v(TAG, "STATE_DISCONNECTED");
                handleDisconnected();
                break;
            default:
                Log.v(TAG, "STATE_OTHER");
                break;
        }
    }

    protected void onServicesDiscoveredCallback(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> services = gatt.getServices();
        Log.d(TAG, "onServicesDiscovered, services: " + services.toString());
        for (BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic s : characteristics) {
                gattCharacteristicsMap.put(s.getUuid(), s);
            }
        }
        // Set before the chain starts because startNotification refuses to run while this is
        // false.
        this.servicesDiscovered = true;
        // Null arguments are fine because onDescriptorWriteCallback ignores its parameters.
        onDescriptorWriteCallback(null, null, BluetoothGatt.GATT_SUCCESS); // start notifications
    }

    /**
     * Enables one registered notification per call, so only one descriptor write is outstanding at
     * a time. Each finished descriptor write calls this again and starts the next entry still
     * marked false. The flag is set before the write completes. If startNotification issues no
     * write, no callback follows, so the chain goes on to the next entry at once.
     */
    protected void onDescriptorWriteCallback(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // HashMap iteration has no fixed order, so notifications are not enabled in registration
        // order. A subclass override must call this method, or the chain stops.
        for (Map.Entry<UUID, Boolean> entry : notificationsMap.entrySet())
            if (!entry.getValue()) {
                entry.setValue(true);
                if (startNotification(entry.getKey())) break;
            }
    }

    /**
     * Android 13+ path, where the value is passed directly.
     */
    protected void onCharacteristicReadCallbackNew(@NonNull byte[] value) {
        parseFwRevision(value);
    }

    protected void onCharacteristicReadCallbackOld(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            Log.e(TAG, "onCharacteristicReadCallbackOld: null characteristic");
            supportsFwRevision = false;
            return;
        }
        // Before Android 13 the read value is taken from the characteristic object.
        byte[] value = characteristic.getValue();
        parseFwRevision(value);
    }

    protected void parseFwRevision(byte[] value) {
        supportsFwRevision = true;
        String fwRevisionString = new String(value, StandardCharsets.UTF_8);
        Log.d(TAG, "onCharacteristicReadCallback: Firmware Revision: " + fwRevisionString);
        Pattern pattern = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)"); // parse version number
        Matcher matcher = pattern.matcher(fwRevisionString);
        if (matcher.find()) {
            Log.d(TAG, "onCharacteristicReadCallback: Firmware Revision Version: " + matcher.group(1));
            fwRevision = matcher.group(1);
        } else {
            fwRevision = "NaN";
            Log.d(TAG, "onCharacteristicReadCallback: No match for Firmware Revision Version");
        }
        notifyModuleSpecificFunc_FwRevision(fwRevision);
    }


    /**
     * Empty hook that receives notifications for this device; a subclass overrides it to read the
     * new value.
     */
    protected void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Empty hook that receives the parsed x.y.z version or "NaN" after each successful firmware
     * read.
     */
    protected void notifyModuleSpecificFunc_FwRevision(String fwRevision){
    }


}
