/*
 * Runs a Bluetooth worker thread that owns one GNSS receiver connection and up to four BLE units
 * (IMU, wheel, steer, switch), all driven by messages posted to its own handler. Callers send
 * BT_THREAD codes, and CustomHandler routes each one to a method here, so connects, disconnects
 * and status queries run one at a time on the looper thread. Results go out through the dispatcher
 * handler, either as JSON status strings or as typed messages, so that handler must be set before
 * any message arrives. GNSS connects by bonded MAC or by classic discovery, must pass signature
 * verification, and is then polled by a separate reader thread. BLE units connect by MAC or after
 * a timed BLE scan that picks the strongest device with a matching name.
 */
package pl.dranotra.dranotra.threads;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.R;
import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.drivers.AccelDummyWrapper;
import pl.dranotra.dranotra.drivers.AgroImu;
import pl.dranotra.dranotra.drivers.AgroSteer;
import pl.dranotra.dranotra.drivers.BleDevice;
import pl.dranotra.dranotra.drivers.BtDevice;
import pl.dranotra.dranotra.drivers.GNSSReceiver;
import pl.dranotra.dranotra.drivers.SwitchReceiver;
import pl.dranotra.dranotra.iface.BluetoothReceiverCallback;
import pl.dranotra.dranotra.services.TelemetryLocationStore;
import pl.dranotra.dranotra.ubx.UBXFrame;

/**
 * Extends HandlerThread, so the looper, and with it mHandler, exists only after start(); callers
 * obtain the handler through getHandler.
 */
public class BluetoothHandlerThread extends HandlerThread {

    private static final String TAG = "BluetoothHandlerThread";

    /**
     * These strings become the "status" field of every JSON built by createStatusResponseJSON.
     */
    private static final String DEVICE_CONNECTED = "connected";
    private static final String DEVICE_DISCONNECTED = "disconnected";
    private static final String DEVICE_NOT_FOUND = "device-not-found";
    private static final String DEVICE_AUTHORISED = "device-authorised";
    private static final String DEVICE_NOT_AUTHORISED = "device-not-authorised";

    /**
     * NOTIFY_FLAG_CONNECT_BY_RSSI marks a pending GNSS RSSI request. When the scan list arrives,
     * it is acted on only if this flag is set, and the flag is then cleared. A list that arrives
     * with no request pending only replaces the stored map.
     */
    private final static int NOTIFY_FLAG_NONE = 0;
    private final static int NOTIFY_FLAG_CONNECT_BY_RSSI = 1;
    private final AtomicInteger notifFlag = new AtomicInteger(NOTIFY_FLAG_NONE);

    /**
     * Carried in arg1 of a connect message that postponeIfDiscovering sent again, so the handler
     * lets it past the already-connecting check.
     */
    private final static int POSTPONE_CONNECT = 1;
    /**
     * Passed together to verifySignatureBlocking after every successful GNSS connect, whether by
     * MAC or by RSSI.
     */
    private static final int SIGNATURE_VERIFICATION_ITERATIONS_NUM = 5;
    private static final long SIGNATURE_VERIFICATION_TIMEOUT = 400;
    /**
     * Each timeout is used twice: as the BLE scan length, and as the delay before the strongest
     * device is picked, so the pick happens when the scan window ends.
     */
    private static final long IMU_CONNECTION_TIMEOUT = 5000; // ms, in which we expect to find and connect to IMU
    private static final long STEER_CONNECTION_TIMEOUT = 5000; // ms, in which we expect to find and connect to Steer
    private static final long SWITCH_CONNECTION_TIMEOUT = 5000; // ms, in which we expect to find and connect to Switch

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Target of every outgoing message and status; it is dereferenced without a null check, so
     * setDispatcherHandler must run before messages are handled.
     */
    private Handler dispatcherHandler;
    /**
     * Created in onLooperPrepared under this object's monitor. It is also given to each driver and
     * used for delayed scan picks and postponed connects.
     */
    private CustomHandler mHandler;

    private final Context ctx;
    private final Constants.ServiceType serviceType;

    /**
     * Created lazily by startGnssReceive and set back to null by stopGnssReceive, so each receive
     * session starts a fresh Thread.
     */
    private GnssReceiverThread gnssReceiverThread;
    private GNSSReceiver gnssReceiver;

    private AgroImu agroImu = null;
    private AgroImu agroWheel = null; // the wheel uses the same driver class as the IMU
    private AgroSteer agroSteer = null;
    private SwitchReceiver switchReceiver = null;

    /**
     * Volatile because GnssReceiverThread reads it from its own thread. Once set by stopThis it is
     * never cleared, which keeps the reader from being started again.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Per-device guard flags. A ConnectByRssiHandler sets its flag; it is cleared on early
     * failure, when the connect method returns false, or when findBleDeviceByRssi runs after the
     * scan.
     */
    private boolean imuConnecting = false;
    private boolean wheelConnecting = false;
    private boolean steerConnecting = false;
    private boolean switchConnecting = false;

    /* set of BT devices with assigned RSSI values */
    private HashMap<BluetoothDevice, Short> btDevicesWithRSSI = new HashMap<>();

    public BluetoothHandlerThread(Context ctx, Constants.ServiceType serviceType) {
        // Runs the thread at the urgent-audio scheduling priority, so device messages are handled
        // ahead of normal-priority work.
        super(TAG, Process.THREAD_PRIORITY_URGENT_AUDIO);
        this.ctx = ctx;
        this.serviceType = serviceType;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the handler, possibly still null,
                // is returned.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }
    /**
     * This setter is not synchronized, so it should be called before start() for the looper thread
     * to see the value.
     */
    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Publishing under the monitor and calling notifyAll wakes every caller blocked in
        // getHandler.
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }


    /**
     * Static, and holds the thread only through a WeakReference; once the thread object has been
     * collected, messages are dropped.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<BluetoothHandlerThread> bluetoothHandlerThreadWeakReference;

        public CustomHandler(BluetoothHandlerThread bluetoothHandlerThread) {
            // Built inside onLooperPrepared, so myLooper is this thread's looper and every handled
            // message runs here.
            super(Looper.myLooper());
            this.bluetoothHandlerThreadWeakReference =
                    new WeakReference<>(bluetoothHandlerThread);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothHandlerThread thisHandlerThread = bluetoothHandlerThreadWeakReference.get();
            if (thisHandlerThread == null) {
                return;
            }

            // Codes not listed are ignored. The casts below require msg.obj to be byte[] for RTK
            // data, Integer for steer values, and JSONArray for relays; any other type throws on
            // the looper thread.
            switch (msg.what) {
                case Constants.BT_THREAD.STOP_THIS: // stop thread
                    thisHandlerThread.stopThis();
                    break;
                case Constants.BT_THREAD.GNSS_CONNECT_BY_MAC:
                    // A null obj becomes the text "null". That is not a JSON object, so the
                    // connect method logs it and returns.
                    thisHandlerThread.gnssConnectByMac(String.valueOf(msg.obj));
                    break;
                case Constants.BT_THREAD.GNSS_CONNECT_BY_RSSI:
                    thisHandlerThread.gnssConnectByRssiHandler();
                    break;
                case Constants.BT_THREAD.GNSS_DISCONNECT:
                    thisHandlerThread.gnssDisconnect();
                    break;
                case Constants.BT_THREAD.GNSS_STATUS:
                    thisHandlerThread.gnssStatus();
                    break;
                case Constants.BT_THREAD.UPDATE_BT_DEVICES_BY_RSSI_LIST: // updated list of BT devices with RSSI
                    thisHandlerThread.updateBtDevicesByRssiList(msg.obj);
                    break;
                case Constants.BT_THREAD.FEED_RTK_TO_GNSS_RECEIVER:
                    thisHandlerThread.feedRtk2GnssReceiver((byte[])msg.obj);
                    break;
                case Constants.BT_THREAD.IMU_CONNECT_BY_MAC:
                    thisHandlerThread.imuConnectByMac(String.valueOf(msg.obj));
                    break;
                case Constants.BT_THREAD.IMU_CONNECT_BY_RSSI:
                    // arg1 is 0 for a normal request and POSTPONE_CONNECT for a request that
                    // postponeIfDiscovering sent again.
                    thisHandlerThread.imuConnectByRssiHandler(msg.arg1);
                    break;
                case Constants.BT_THREAD.IMU_DISCONNECT:
                    thisHandlerThread.imuDisconnect();
                    break;
                case Constants.BT_THREAD.IMU_STATUS:
                    thisHandlerThread.imuStatus();
                    break;
                case Constants.BT_THREAD.WHEEL_CONNECT_BY_RSSI:
                    thisHandlerThread.wheelConnectByRssiHandler(msg.arg1);
                    break;
                case Constants.BT_THREAD.WHEEL_DISCONNECT:
                    thisHandlerThread.wheelDisconnect();
                    break;
                case Constants.BT_THREAD.WHEEL_STATUS:
                    thisHandlerThread.wheelStatus();
                    break;
                case Constants.BT_THREAD.STEER_CONNECT_BY_MAC:
                    thisHandlerThread.steerConnectByMac(String.valueOf(msg.obj));
                    break;
                case Constants.BT_THREAD.STEER_CONNECT_BY_RSSI:
                    thisHandlerThread.steerConnectByRssiHandler(msg.arg1);
                    break;
                case Constants.BT_THREAD.STEER_DISCONNECT:
                    thisHandlerThread.steerDisconnect();
                    break;
                case Constants.BT_THREAD.STEER_STATUS:
                    thisHandlerThread.steerStatus();
                    break;
                case Constants.BT_THREAD.AGRO_STEER_SET_POSITION:
                    thisHandlerThread.setSteerPosition((Integer)msg.obj);
                    break;
                case Constants.BT_THREAD.AGRO_STEER_SET_SPEED:
                    thisHandlerThread.setSteerSpeed((Integer)msg.obj);
                    break;
                case Constants.BT_THREAD.AGRO_STEER_SET_STATUS:
                    thisHandlerThread.setSteerStatus((Integer)msg.obj);
                    break;
                case Constants.BT_THREAD.SWITCH_CONNECT_BY_MAC:
                    thisHandlerThread.switchConnectByMac(String.valueOf(msg.obj));
                    break;
                case Constants.BT_THREAD.SWITCH_CONNECT_BY_RSSI:
                    thisHandlerThread.switchConnectByRssiHandler(msg.arg1);
                    break;
                case Constants.BT_THREAD.SWITCH_DISCONNECT:
                    thisHandlerThread.switchDisconnect();
                    break;
                case Constants.BT_THREAD.SWITCH_STATUS:
                    thisHandlerThread.switchStatus();
                    break;
                case Constants.BT_THREAD.AGRO_SWITCH_SET_RELAYS:
                    thisHandlerThread.setSwitchRelay((JSONArray) msg.obj);
                    break;
            }
        }
    }



    /**
     * Shuts down every connection but does not quit the looper. Setting shuttingDown first stops
     * the GNSS reader loop and blocks any later startGnssReceive.
     */
    private void stopThis() {
        shuttingDown = true;

        CustomHandler mThisHandler = mHandler;
        if (mThisHandler != null) {
            // Removing all pending messages and callbacks also cancels delayed scan picks, so no
            // device object is created after shutdown.
            mThisHandler.removeCallbacksAndMessages(null);
        }

        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "run: Bluetooth permissions not granted [BT_THREAD.STOP_THIS]");
        }
        if (BleDevice.isScanning()) {
            BleDevice.stopScanLeDevice();
        }
        if (gnssReceiver != null) {
            // Closing with DEVICE_DISCONNECTED also sends GNSS_DISCONNECTED and a GnssStatus
            // message.
            closeGnssReceiver(DEVICE_DISCONNECTED);
        }
        if (agroImu != null) {
            agroImu.close();
            agroImu = null;
        }
        if (agroWheel != null) {
            agroWheel.close();
            agroWheel = null;
        }
        if (agroSteer != null) {
            agroSteer.close();
            agroSteer = null;
        }
        if (switchReceiver != null) {
            switchReceiver.close();
            switchReceiver = null;
        }
    }


    /**
     * Only starts classic discovery; the connect itself happens later, when the scan list arrives
     * as UPDATE_BT_DEVICES_BY_RSSI_LIST and the flag set here is still on.
     */
    private void gnssConnectByRssiHandler() {
        notifFlag.set(NOTIFY_FLAG_CONNECT_BY_RSSI);
        // Clears the previous scan so stale devices cannot be chosen before the new list arrives.
        btDevicesWithRSSI.clear();
        if (bluetoothAdapter.isEnabled()) {
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    // A discovery already running is cancelled first, so the list that arrives
                    // comes from a fresh scan.
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
            } catch (SecurityException e) {
                Log.w(TAG, "run: Bluetooth permissions not granted [BT_THREAD.GNSS_CONNECT_BY_RSSI]");
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
            }
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
        }
    }

    /**
     * Handles the scan result list (UPDATE_BT_DEVICES_BY_RSSI_LIST). It replaces the stored map
     * with the message object, which must be a HashMap from BluetoothDevice to a non-null Short,
     * because gnssConnectByRssi unboxes each value.
     */
    private void updateBtDevicesByRssiList(Object obj) {
        // Discovery is cancelled once results arrive, which also ends the wait in
        // postponeIfDiscovering for any BLE connect.
        if (bluetoothAdapter.isEnabled()) {
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (SecurityException e) {
                Log.w(
                        TAG,
                        "run: Bluetooth permissions not granted [BT_THREAD.UPDATE_BT_DEVICES_BY_RSSI_LIST]"
                );
            }
        }

        // An unchecked cast: a wrong map type does not fail here, only later when a key or value
        // is read.
        btDevicesWithRSSI = (HashMap)obj;

        if (notifFlag.get() == NOTIFY_FLAG_CONNECT_BY_RSSI) {
            gnssConnectByRssi();
        }

        notifFlag.set(NOTIFY_FLAG_NONE);
    }

    /**
     * Starts a scan-based IMU connect. The wheel, steer and switch handlers below follow the same
     * steps, each with its own flag and status name.
     */
    private void imuConnectByRssiHandler(int code) {
        // A new request is ignored while one is in progress; only a message reposted with
        // POSTPONE_CONNECT passes through.
        if (imuConnecting && (code != POSTPONE_CONNECT)) {
            Log.i(TAG, "handleMessage: Already trying to connect to AgroIMU");
            return;
        }
        imuConnecting = true;
        if (code == POSTPONE_CONNECT) {
            Log.d(TAG, "handleMessage: Attempting again due to postponing");
        } else {
            Log.d(TAG, "handleMessage: Starting AgroIMU connect");
        }
        if (!bluetoothAdapter.isEnabled()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", "", DEVICE_NOT_FOUND);
            imuConnecting = false;
            return;
        }
        // While classic discovery runs, the request is sent again one second later, and the flag
        // stays set so duplicate requests are still blocked.
        if (postponeIfDiscovering(Constants.BT_THREAD.IMU_CONNECT_BY_RSSI)) {
            return;
        }
        // A false result means a unit already exists. The flag is cleared and no status is sent. A
        // true result leaves the flag set until the delayed pick runs.
        if (!imuConnectByRssi()) { // BLE scan started from within imuConnectByRssi
            imuConnecting = false;
            Log.d(TAG, "handleMessage: imuConnectByRssi returned false");
        }
    }

    /**
     * Same steps as the IMU handler, using wheelConnecting, WheelStatus and WHEEL_CONNECT_BY_RSSI.
     */
    private void wheelConnectByRssiHandler(int code) {
        if (wheelConnecting && (code != POSTPONE_CONNECT)) {
            Log.i(TAG, "handleMessage: Already trying to connect to AgroWheel");
            return;
        }
        wheelConnecting = true;
        if (code == POSTPONE_CONNECT) {
            Log.d(TAG, "handleMessage: Attempting again due to postponing");
        } else {
            Log.d(TAG, "handleMessage: Starting AgroWheel connect");
        }
        if (!bluetoothAdapter.isEnabled()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "WheelStatus", "", DEVICE_NOT_FOUND);
            wheelConnecting = false;
            return;
        }
        if (postponeIfDiscovering(Constants.BT_THREAD.WHEEL_CONNECT_BY_RSSI)) {
            return;
        }
        if (!agroWheelConnectByRssi()) { // BLE scan started from within agroWheelConnectByRssi
            wheelConnecting = false;
            Log.d(TAG, "handleMessage: agroWheelConnectByRssi returned false");
        }
    }

    /**
     * Same steps as the IMU handler, using steerConnecting, SteerStatus and STEER_CONNECT_BY_RSSI.
     */
    private void steerConnectByRssiHandler(int code) {
        if (steerConnecting && (code != POSTPONE_CONNECT)) {
            Log.i(TAG, "handleMessage: Already trying to connect to AgroSteer");
            return;
        }
        steerConnecting = true;
        if (code == POSTPONE_CONNECT) {
            Log.d(TAG, "handleMessage: Attempting again due to postponing");
        } else {
            Log.d(TAG, "handleMessage: Starting AgroSteer connect");
        }
        if (!bluetoothAdapter.isEnabled()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", "", DEVICE_NOT_FOUND);
            steerConnecting = false;
            return;
        }
        if (postponeIfDiscovering(Constants.BT_THREAD.STEER_CONNECT_BY_RSSI)) {
            return;
        }
        if (!steerConnectByRssi()) { // BLE scan started from within steerConnectByRssi
            steerConnecting = false;
            Log.d(TAG, "handleMessage: steerConnectByRssi returned false");
        }
    }

    /**
     * Same steps as the IMU handler, using switchConnecting, SwitchStatus and
     * SWITCH_CONNECT_BY_RSSI.
     */
    private void switchConnectByRssiHandler(int code) {
        if (switchConnecting && (code != POSTPONE_CONNECT)) {
            Log.i(TAG, "handleMessage: Already trying to connect to AgroSwitch");
            return;
        }
        switchConnecting = true;
        if (code == POSTPONE_CONNECT) {
            Log.d(TAG, "handleMessage: Attempting again due to postponing");
        } else {
            Log.d(TAG, "handleMessage: Starting AgroSwitch connect");
        }
        if (!bluetoothAdapter.isEnabled()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", "", DEVICE_NOT_FOUND);
            switchConnecting = false;
            return;
        }
        if (postponeIfDiscovering(Constants.BT_THREAD.SWITCH_CONNECT_BY_RSSI)) {
            return;
        }
        if (!switchConnectByRssi()) { // BLE scan started from within switchConnectByRssi
            switchConnecting = false;
            Log.d(TAG, "handleMessage: switchConnectByRssi returned false");
        }
    }

    /**
     * Connects to a bonded GNSS receiver named by a JSON payload with a "MAC" field, then blocks
     * on signature verification before starting the reader thread.
     */
    private void gnssConnectByMac(String payload) {
        String gnssDeviceMac;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // optString returns an empty string when the key is missing, so a missing MAC reaches
            // the empty check below.
            gnssDeviceMac = jsonObject.optString("MAC");
        } catch (JSONException e) {
            Log.w(TAG, "gnssConnectByMac: wrong JSON");
            e.printStackTrace();
            return;
        }

        if (gnssDeviceMac.isEmpty()) {
            Log.d(TAG, "gnssConnectByMac: null MAC address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        // Scans every bonded device. Only devices with a non-null name can match, and the address
        // comparison is an exact, case-sensitive string match.
        boolean macOK = false;
        try {
            Iterable<BluetoothDevice> pairedDevices = BtDevice.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && device.getAddress().equals(gnssDeviceMac)) {
                    macOK = true;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "run: Bluetooth permissions not granted, can't list BT devices");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssDeviceMac, DEVICE_NOT_FOUND);
            return;
        }

        if (!macOK) {
            Log.d(TAG, "gnssConnectByMac: no device bonded with " + gnssDeviceMac + " address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssDeviceMac, DEVICE_NOT_FOUND);
            return;
        }

        // A receiver already held is closed silently before it is replaced.
        closeGnssReceiver(null);
        gnssReceiver = new GNSSReceiver(gnssDeviceMac, deviceCallback, mHandler);
        // connectPaired returning 0 is taken as success; any other value is failure.
        if (gnssReceiver.connectPaired() == 0) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssDeviceMac, DEVICE_CONNECTED);
            // Verification blocks the looper thread, so no other queued device message is handled
            // until it finishes.
            if (!gnssReceiver.verifySignatureBlocking(
                    SIGNATURE_VERIFICATION_TIMEOUT, SIGNATURE_VERIFICATION_ITERATIONS_NUM)) {
                Log.w(TAG, "gnssConnectByMac: signature verification failed");
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssDeviceMac, DEVICE_NOT_AUTHORISED);
                // After the NOT_AUTHORISED report, gnssDisconnect closes the receiver and also
                // reports DEVICE_DISCONNECTED.
                gnssDisconnect();
                return;
            } else {
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssDeviceMac, DEVICE_AUTHORISED);
            }
            startGnssReceive();
        } else {
            // A failed paired connect closes silently: no status goes out, only the log line.
            closeGnssReceiver(null);
            Log.w(TAG, "gnssConnectByMac: failed to connect to bonded " + gnssDeviceMac);
        }
    }

    /**
     * Runs when the discovery list arrives. It picks the loudest device whose name contains the
     * u-blox pattern and connects to it, unless that device is already the current receiver.
     */
    private void gnssConnectByRssi() {
        /* BT devices scan completed */
        if (btDevicesWithRSSI.isEmpty()) {
            Log.d(TAG, "gnssConnectByRssi: no BT devices nearby");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        // Starts at Short.MIN_VALUE so any reading can win. For example, with matching devices at
        // -70 and -55 the one at -55 is chosen. On equal readings, the one seen first in map order
        // stays.
        short maxStrength = Short.MIN_VALUE;
        BluetoothDevice maxStrengthDevice = null;
        for (BluetoothDevice device : btDevicesWithRSSI.keySet()) {
            // Unboxes the Short, so a null value in the map would throw here.
            short rssi = btDevicesWithRSSI.get(device);
            try {
                // Matches by substring, so any name containing the pattern qualifies; unnamed
                // devices are skipped.
                if ((device.getName() != null) &&
                        (device.getName().contains("BT_C099-F9P_")) &&
                        (rssi > maxStrength)) {
                    maxStrength = rssi;
                    maxStrengthDevice = device;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "run: Bluetooth permissions not granted, can't list BT devices");
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
                return;
            }
        }

        if (maxStrengthDevice == null) {
            Log.d(TAG, "gnssConnectByRssi: no u-blox GNSS Receiver BT devices nearby");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        // If the strongest device is the receiver already held, it is only reported as connected,
        // with no reconnect or new verification.
        if (gnssReceiver != null && gnssReceiver.getMac().equals(maxStrengthDevice.getAddress())) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssReceiver.getMac(), DEVICE_CONNECTED);
        } else {
            closeGnssReceiver(null);
            gnssReceiver = new GNSSReceiver(maxStrengthDevice, deviceCallback, mHandler);
            Log.d(TAG, "gnssConnectByRssi: created GNSSReceiver object");
            // Uses connect() with the device object, not connectPaired as the MAC path does; 0
            // again means success.
            if (gnssReceiver.connect() == 0) {
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssReceiver.getMac(), DEVICE_CONNECTED);
                if (!gnssReceiver.verifySignatureBlocking(
                        SIGNATURE_VERIFICATION_TIMEOUT, SIGNATURE_VERIFICATION_ITERATIONS_NUM)) {
                    Log.w(TAG, "gnssConnectByRssi: signature verification failed");
                    sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssReceiver.getMac(), DEVICE_NOT_AUTHORISED);
                    gnssDisconnect();
                    return;
                } else {
                    sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssReceiver.getMac(), DEVICE_AUTHORISED);
                }
                startGnssReceive();
            } else {
                try {
                    Log.w(TAG, "gnssConnectByRssi: failed to connect to " + maxStrengthDevice.getName() + " (" + maxStrengthDevice.getAddress() + ")");
                } catch (SecurityException e) {
                    Log.w(TAG, "gnssConnectByRssi: failed to connect to BT device with strongest RSSI (" + maxStrengthDevice.getAddress() + ")");
                }
                // Unlike the paired path, a failed connect here reports DEVICE_NOT_FOUND and also
                // sends GNSS_DISCONNECTED.
                closeGnssReceiver(DEVICE_NOT_FOUND);
            }
        }
    }

    /**
     * With a receiver, the close itself sends DEVICE_DISCONNECTED. Without one, DEVICE_NOT_FOUND
     * is reported instead.
     */
    private void gnssDisconnect() {
        Log.d(TAG, "gnssDisconnect: GNSS disconnect called");
        if (gnssReceiver != null) {
            closeGnssReceiver(DEVICE_DISCONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_NOT_FOUND);
        }
    }

    /**
     * A receiver that exists but reports itself not connected is sent as disconnected with an
     * empty MAC.
     */
    private void gnssStatus() {
        if (gnssReceiver == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_DISCONNECTED);
            return;
        }
        if (gnssReceiver.isConnected()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", gnssReceiver.getMac(), DEVICE_CONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", "", DEVICE_DISCONNECTED);
        }
    }


    /**
     * Inner class, so it reads the outer gnssReceiver and shuttingDown on each pass.
     */
    class GnssReceiverThread extends HandlerThread {
        private static final String TAG = "GnssReceiverThread";

        public GnssReceiverThread() {
            super(TAG, Process.THREAD_PRIORITY_DEFAULT);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
        }

        @Override
        public void run() {
            // Thread.interrupted also clears the flag. The loop ends on interrupt, on shutdown, or
            // when getUbxFrame throws InterruptedException.
            while (!Thread.interrupted() && !shuttingDown) {
                if (gnssReceiver == null) {
                    continue;
                }
                try {
                    // The return value is not used here; polling runs with a 1000 passed as the
                    // wait argument.
                    gnssReceiver.getUbxFrame(1000);
                } catch (InterruptedException e) {
                    Log.d(TAG, "GnssReceiverThread interrupted (probably on sleep)");
                    break;
                }
            }
        }
    }

    /**
     * Starts the reader only when not shutting down, and only if the current thread object is not
     * already running.
     */
    private void startGnssReceive() {
        if (shuttingDown) {
            return;
        }

        // Depends on stopGnssReceive setting the field to null, because a Java thread can be
        // started only once.
        if (gnssReceiverThread == null) {
            gnssReceiverThread = new GnssReceiverThread();
        }

        if (!gnssReceiverThread.isAlive()) {
            Log.d(TAG, "startGnssReceive: starting gnssReceiverThread");
            gnssReceiverThread.start();
        }
    }

    /**
     * Interrupts the reader and waits at most 300 ms for it. The field is cleared even if the
     * thread has not finished by then.
     */
    private void stopGnssReceive() {
        if (gnssReceiverThread == null) {
            return;
        }

        if (gnssReceiverThread.isAlive()) {
            Log.d(TAG, "stopGnssReceive: interrupting gnssReceiverThread");
            gnssReceiverThread.interrupt();
            try {
                gnssReceiverThread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        gnssReceiverThread = null;
    }

    /**
     * The single callback given to every driver; it turns device events into dispatcher messages
     * and statuses.
     */
    private final BluetoothReceiverCallback deviceCallback = new BluetoothReceiverCallback() {
        @Override
        public void onDataAvailable(String data) {
            // null data means the receiver connection is gone
            if (data == null) {
                closeGnssReceiver(DEVICE_DISCONNECTED);
            } else {
                // NMEA text is forwarded as is, for the dispatcher to process.
                dispatcherHandler.obtainMessage(Constants.UBLOX_DATA_THREAD.PROCESS_NMEA_MSG, data).sendToTarget();
            }
        }

        @Override
        public void onUbxDataAvailable(UBXFrame ubxFrame) {
            if (ubxFrame == null) {
                closeGnssReceiver(DEVICE_DISCONNECTED);
            } else {
                dispatcherHandler.obtainMessage(Constants.UBLOX_DATA_THREAD.PROCESS_UBX_MSG, ubxFrame)
                        .sendToTarget();
            }
        }

        @Override
        public void onImuDataUpdate(String deviceName) {
            // The device name picks which unit's latest message to read. Any other name, or a unit
            // already closed, leaves nothing to send.
            AgroImu.ImuMessages imuMsg = null;

            if (deviceName.equals("AgroImu")) {
                if (agroImu == null) {
                    return;
                }
                imuMsg = agroImu.getMsg();
            } else if (deviceName.equals("AgroWheel")) {
                if (agroWheel == null) {
                    return;
                }
                imuMsg = agroWheel.getMsg();
            }

            if (imuMsg == null) {
                return;
            }

            // The main service forwards full messages, IMU or wheel, to the frontend. Other
            // service types get only the IMU's x, y and z, wrapped in AccelDummyWrapper and sent
            // as IMU_READING.
            if (serviceType == Constants.ServiceType.MAIN_SERVICE) {

                if (deviceName.equals("AgroImu")) {
                    dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.IMU_MSG, imuMsg).sendToTarget();
                } else {
                    dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.WHEEL_MSG, imuMsg).sendToTarget();
                }

            } else {
                if (deviceName.equals("AgroImu")) { // wheel data is not forwarded outside the main service
                    AccelDummyWrapper accelDummy = new AccelDummyWrapper(
                            imuMsg.x(),
                            imuMsg.y(),
                            imuMsg.z()
                    );
                    dispatcherHandler
                            .obtainMessage(Constants.IMU_CALIB_THREAD.IMU_READING, accelDummy)
                            .sendToTarget();
                }
            }
        }

        @Override
        public void onSteerDataUpdate() {
            if (agroSteer == null) {
                return;
            }
            AgroSteer.SteerMessages steerMsg = agroSteer.getMsg();

            // The same steer message object is sent twice, under STEER_SET_ENCODER and SET_ENCODER,
            // so both receivers share one instance.
            dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.STEER_SET_ENCODER, steerMsg).sendToTarget();
            dispatcherHandler.obtainMessage(
                    Constants.STEER_MOTOR_THREAD.SET_ENCODER,
                    steerMsg
            ).sendToTarget();
        }

        @Override
        public void onSteerStatusUpdate() {
            // A status posted just before a steer disconnect arrives with no steer left.
            if (agroSteer == null) {
                return;
            }
            // The motor status value goes out as a WheelMotorStatus JSON on the TCP stream.
            sendWheelMotorStatus(agroSteer.getMotorStatusValue());
        }

        @Override
        public void onConnectResult(
            String eventName,
            String deviceName,
            String mac,
            Boolean result
        ) {
            Log.d(TAG, "onConnectResult: " + mac + ", result: " + result);
            // result is a Boolean and is unboxed here, so a null result would throw.
            if (result) {
                // Exact event names send typed frontend status messages. IMU events are split by
                // device name, because the wheel reuses the IMU event names.
                switch (eventName) {
                    case "SwitchConnectByMac":
                        dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.SWITCH_SET_STATUS, true)
                                .sendToTarget();
                        break;
                    case "SteerConnectByMac":
                        dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.STEER_SET_STATUS, true)
                                .sendToTarget();
                        break;
                    case "ImuConnectByMac":
                        if (deviceName.equals("AgroImu")) {
                            dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.IMU_SET_STATUS, true)
                                    .sendToTarget();
                        } else {
                            dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.WHEEL_SET_STATUS, true)
                                    .sendToTarget();
                        }
                        break;
                }

                // Order matters: the AgroWheel check comes before the Imu check. For example, an
                // "ImuConnectByMac" event from "AgroWheel" first sends WHEEL_SET_STATUS true and
                // then a WheelStatus connected message, never ImuStatus.
                if (eventName.contains("Gnss")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "GnssStatus",
                            mac,
                            DEVICE_CONNECTED
                    );
                } else if (deviceName.equals("AgroWheel")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "WheelStatus",
                            mac,
                            DEVICE_CONNECTED
                    );
                } else if (eventName.contains("Imu")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "ImuStatus",
                            mac,
                            DEVICE_CONNECTED
                    );
                } else if (eventName.contains("Steer")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SteerStatus",
                            mac,
                            DEVICE_CONNECTED
                    );
                } else if (eventName.contains("Switch")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SwitchStatus",
                            mac,
                            DEVICE_CONNECTED
                    );
                }
            } else {
                // The failure branch sends no frontend message, only a DEVICE_NOT_FOUND status
                // chosen with the same order of checks.
                if (eventName.contains("Gnss")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "GnssStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (deviceName.equals("AgroWheel")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "WheelStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (eventName.contains("Imu")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "ImuStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (eventName.contains("Steer")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SteerStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (eventName.contains("Switch")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SwitchStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                }
            }
         }

        @Override
        public void onDisconnectResult(
                String eventName,
                String deviceName,
                String mac,
                Boolean result
        ) {
            // Mirrors onConnectResult for disconnects, sending false to the frontend and
            // DEVICE_DISCONNECTED statuses.
            Log.d(TAG, "onDisconnectResult: " + mac + ", result: " + result);
            if (result) {
                switch (eventName) {
                    case "SwitchDisconnect":
                        dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.SWITCH_SET_STATUS, false)
                                .sendToTarget();
                        break;
                    case "SteerDisconnect":
                        dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.STEER_SET_STATUS, false)
                                .sendToTarget();
                        break;
                    case "ImuDisconnect":
                        if (deviceName.equals("AgroImu")) {
                            dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.IMU_SET_STATUS, false)
                                    .sendToTarget();
                        } else {
                            dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.WHEEL_SET_STATUS, false)
                                    .sendToTarget();
                        }
                        break;
                }

                // Wheel results arrive with the Imu event names and are reported as WheelStatus.
                // Switch disconnects send only the SWITCH_SET_STATUS message.
                if (eventName.contains("Gnss")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "GnssStatus",
                            mac,
                            DEVICE_DISCONNECTED
                    );
                } else if (eventName.contains("Imu")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            deviceName.equals("AgroWheel") ? "WheelStatus" : "ImuStatus",
                            mac,
                            DEVICE_DISCONNECTED
                    );
                } else if (eventName.contains("Steer")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SteerStatus",
                            mac,
                            DEVICE_DISCONNECTED
                    );
                }
            } else {
                // This branch tests only the event name, so a failed AgroWheel disconnect falls
                // into the Imu case and goes out as ImuStatus, and a failed switch disconnect
                // sends nothing.
                if (eventName.contains("Gnss")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "GnssStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (eventName.contains("Imu")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "ImuStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                } else if (eventName.contains("Steer")) {
                    sendDeviceStatus(
                            Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                            "SteerStatus",
                            mac,
                            DEVICE_NOT_FOUND
                    );
                }
            }
        }
    };

    /**
     * Connects the IMU named by a JSON payload with a "MAC" field. Only MACs that
     * BleDevice.contains accepts are used.
     */
    private void imuConnectByMac(String payload) {
        String agroImuDeviceMac;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            agroImuDeviceMac = jsonObject.optString("MAC");
        } catch (JSONException e) {
            Log.w(TAG, "ImuConnectByMac: wrong JSON");
            e.printStackTrace();
            return;
        }

        if (agroImuDeviceMac.isEmpty()) {
            Log.d(TAG, "ImuConnectByMac: null MAC address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        if (!BleDevice.contains(agroImuDeviceMac)) {
            Log.d(TAG, "ImuConnectByMac: no device with " + agroImuDeviceMac + " address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", agroImuDeviceMac, DEVICE_NOT_FOUND);
            return;
        }
        // A unit already held is closed (and reported disconnected) before it is replaced.
        if (agroImu != null) {
            agroImu.close();
        }
        // The return value of connect is not checked here.
        agroImu = new AgroImu(ctx, "AgroImu", agroImuDeviceMac, deviceCallback, mHandler);
        agroImu.connect();
    }


    /**
     * Returns false only when an IMU object already exists. Otherwise it starts a BLE scan and
     * schedules the pick for when the scan ends, on this thread.
     */
    private boolean imuConnectByRssi() {
        if (agroImu != null) {
            return false;
        }
        BleDevice.scanLeDevice(IMU_CONNECTION_TIMEOUT);
        mHandler.postDelayed(() -> { // allow BT scanner to hear devices for some time
            // findBleDeviceByRssi clears imuConnecting and sends DEVICE_NOT_FOUND itself when
            // nothing matches, so the lambda just returns.
            BluetoothDevice device = findBleDeviceByRssi(ctx.getString(R.string.imu_device_name));
            if (device == null) {
                return;
            }
            agroImu = new AgroImu(ctx, "AgroImu", device.getAddress(), deviceCallback, mHandler);
            agroImu.connect();
        }, IMU_CONNECTION_TIMEOUT);
        return true;
    }

    /**
     * The wheel reuses the IMU timeout and driver class. Its "AgroWheel" name is what
     * onImuDataUpdate and the result callbacks use to route its data.
     */
    private boolean agroWheelConnectByRssi() {
        if (agroWheel != null) {
            return false;
        }
        BleDevice.scanLeDevice(IMU_CONNECTION_TIMEOUT);
        mHandler.postDelayed(() -> { // allow BT scanner to hear devices for some time
            BluetoothDevice device = findBleDeviceByRssi(ctx.getString(R.string.wheel_device_name));
            if (device == null) {
                return;
            }
            agroWheel = new AgroImu(ctx, "AgroWheel", device.getAddress(), deviceCallback, mHandler);
            agroWheel.connect();
        }, IMU_CONNECTION_TIMEOUT);
        return true;
    }


    /**
     * When a unit exists, it is closed and dropped with no status sent here. When none exists,
     * DEVICE_NOT_FOUND is reported.
     */
    private void imuDisconnect() {
        if (agroImu != null) {
            agroImu.close();
            agroImu = null;
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", "", DEVICE_NOT_FOUND);
        }
    }

    private void wheelDisconnect() {
        if (agroWheel != null) {
            agroWheel.close();
            agroWheel = null;
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "WheelStatus", "", DEVICE_NOT_FOUND);
        }
    }


    /**
     * A unit that exists but is not connected is reported as disconnected with an empty MAC, the
     * same as no unit at all.
     */
    private void imuStatus() {
        if (agroImu == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", "", DEVICE_DISCONNECTED);
            return;
        }
        if (agroImu.isConnected()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", agroImu.getMac(), DEVICE_CONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "ImuStatus", "", DEVICE_DISCONNECTED);
        }
    }

    /**
     * Same reporting as imuStatus, under WheelStatus.
     */
    private void wheelStatus() {
        if (agroWheel == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "WheelStatus", "", DEVICE_DISCONNECTED);
            return;
        }
        if (agroWheel.isConnected()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "WheelStatus", agroWheel.getMac(), DEVICE_CONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "WheelStatus", "", DEVICE_DISCONNECTED);
        }
    }


    /**
     * Same steps as imuConnectByMac: parse the MAC, require BleDevice.contains, close any steer
     * already held, create a new one and connect.
     */
    private void steerConnectByMac(String payload) {
        String agroSteerDeviceMac;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            agroSteerDeviceMac = jsonObject.optString("MAC");
        } catch (JSONException e) {
            Log.w(TAG, "ImuConnectByMac: wrong JSON");
            e.printStackTrace();
            return;
        }

        if (agroSteerDeviceMac.isEmpty()) {
            Log.d(TAG, "SteerConnectByMac: null MAC address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        if (!BleDevice.contains(agroSteerDeviceMac)) {
            Log.d(TAG, "SteerConnectByMac: no device with " + agroSteerDeviceMac + " address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", agroSteerDeviceMac, DEVICE_NOT_FOUND);
            return;
        }
        if (agroSteer != null) {
            agroSteer.close();
        }
        agroSteer = new AgroSteer(ctx, agroSteerDeviceMac, deviceCallback, mHandler);
        agroSteer.connect();
    }


    /**
     * Same scan-then-pick scheme as imuConnectByRssi, using STEER_CONNECTION_TIMEOUT.
     */
    private boolean steerConnectByRssi() {
        if (agroSteer != null) {
            return false;
        }
        BleDevice.scanLeDevice(STEER_CONNECTION_TIMEOUT);
        mHandler.postDelayed(() -> { // allow BT scanner to hear devices for some time
            // The literal name must equal one of the four string resources checked in
            // findBleDeviceByRssi; otherwise that method returns null, sends no status and leaves
            // steerConnecting set.
            BluetoothDevice device = findBleDeviceByRssi("AgroSteer");
            if (device == null) {
                return;
            }
            agroSteer = new AgroSteer(ctx, device.getAddress(), deviceCallback, mHandler);
            agroSteer.connect();
        }, STEER_CONNECTION_TIMEOUT);
        return true;
    }

    /**
     * Same pattern as imuDisconnect, under SteerStatus.
     */
    private void steerDisconnect() {
        if (agroSteer != null) {
            agroSteer.close();
            agroSteer = null;
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", "", DEVICE_NOT_FOUND);
        }
    }

    /**
     * Same reporting as imuStatus, under SteerStatus.
     */
    private void steerStatus() {
        if (agroSteer == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", "", DEVICE_DISCONNECTED);
            return;
        }
        if (agroSteer.isConnected()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", agroSteer.getMac(), DEVICE_CONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SteerStatus", "", DEVICE_DISCONNECTED);
        }
    }

    /**
     * Steer commands that arrive with no steer unit are dropped without any status.
     */
    private void setSteerPosition(Integer value) {
        if (agroSteer == null) {
            return;
        }
        agroSteer.setPositionValue(value);
    }

    private void setSteerSpeed(Integer value) {
        if (agroSteer == null) {
            return;
        }
        agroSteer.setSpeedValue(value);
    }

    private void setSteerStatus(Integer value) {
        if (agroSteer == null) {
            return;
        }
        agroSteer.setStatusValue(value);
    }


    /**
     * Same steps as imuConnectByMac, for the switch receiver.
     */
    private void switchConnectByMac(String payload) {
        String agroSwitchDeviceMac;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            agroSwitchDeviceMac = jsonObject.optString("MAC");
        } catch (JSONException e) {
            Log.w(TAG, "ImuConnectByMac: wrong JSON");
            e.printStackTrace();
            return;
        }

        if (agroSwitchDeviceMac.isEmpty()) {
            Log.d(TAG, "SwitchConnectByMac: null MAC address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", "", DEVICE_NOT_FOUND);
            return;
        }

        if (!BleDevice.contains(agroSwitchDeviceMac)) {
            Log.d(TAG, "SwitchConnectByMac: no device with " + agroSwitchDeviceMac + " address");
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", agroSwitchDeviceMac, DEVICE_NOT_FOUND);
            return;
        }
        if (switchReceiver != null) {
            switchReceiver.close();
        }
        switchReceiver = new SwitchReceiver(ctx, agroSwitchDeviceMac, deviceCallback, mHandler);
        switchReceiver.connect();
    }


    /**
     * Same scan-then-pick scheme as imuConnectByRssi, using SWITCH_CONNECTION_TIMEOUT; the literal
     * name has the same requirement as in steerConnectByRssi.
     */
    private boolean switchConnectByRssi() {
        if (switchReceiver != null) {
            return false;
        }
        BleDevice.scanLeDevice(SWITCH_CONNECTION_TIMEOUT);
        mHandler.postDelayed(() -> { // allow BT scanner to hear devices for some time
            BluetoothDevice device = findBleDeviceByRssi("AgroSwitch");
            if (device == null) {
                return;
            }
            switchReceiver = new SwitchReceiver(ctx, device.getAddress(), deviceCallback, mHandler);
            switchReceiver.connect();
        }, SWITCH_CONNECTION_TIMEOUT);
        return true;
    }

    /**
     * Same pattern as imuDisconnect, under SwitchStatus.
     */
    private void switchDisconnect() {
        if (switchReceiver != null) {
            switchReceiver.close();
            switchReceiver = null;
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", "", DEVICE_NOT_FOUND);
        }
    }

    /**
     * Same reporting as imuStatus, under SwitchStatus.
     */
    private void switchStatus() {
        if (switchReceiver == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", "", DEVICE_DISCONNECTED);
            return;
        }
        if (switchReceiver.isConnected()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", switchReceiver.getMac(), DEVICE_CONNECTED);
        } else {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "SwitchStatus", "", DEVICE_DISCONNECTED);
        }
    }

    /**
     * Relay states are dropped with no status when there is no switch receiver.
     */
    private void setSwitchRelay(JSONArray relayStates) {
        if (switchReceiver == null) {
            return;
        }
        byte[] relays = new byte[relayStates.length()];
        for (int i = 0; i < relayStates.length(); i++) {
            // optInt gives 0 for missing or non-numeric entries, and the byte cast keeps the low 8
            // bits. For example, [1, 0, 300] becomes {1, 0, 44}.
            relays[i] = (byte) relayStates.optInt(i);
        }
        switchReceiver.setRelaysState(relays);
    }

    /**
     * Called from the delayed scan picks. It ends the scan-based attempt by clearing the matching
     * connecting flag first, whatever the outcome, then returns the loudest device whose name
     * equals deviceName.
     */
    private BluetoothDevice findBleDeviceByRssi(String deviceName) {
        String statusType;

        // A name that matches none of the four resources returns null before any flag is cleared
        // or any status is sent.
        if (deviceName.equals(ctx.getString(R.string.imu_device_name))) {
            imuConnecting = false;
            statusType = "ImuStatus";
        } else if (deviceName.equals(ctx.getString(R.string.wheel_device_name))) {
            wheelConnecting = false;
            statusType = "WheelStatus";
        } else if (deviceName.equals(ctx.getString(R.string.steer_device_name))) {
            steerConnecting = false;
            statusType = "SteerStatus";
        } else if (deviceName.equals(ctx.getString(R.string.switch_device_name))) {
            switchConnecting = false;
            statusType = "SwitchStatus";
        } else {
            return null;
        }

        HashMap<BluetoothDevice, Integer> devicesWithRssi = BleDevice.getAvailableLeDevicesWithRSSI();
        if (devicesWithRssi.isEmpty()) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, statusType, "", DEVICE_NOT_FOUND);
            return null;
        }
        // Starts at -127, so only devices reading above -127 can be chosen. For example, with
        // readings of -80 and -60 the one at -60 wins; on equal readings, the one seen first
        // stays.
        int maxStrength = -127;
        BluetoothDevice maxStrengthDevice = null;
        for (BluetoothDevice device : devicesWithRssi.keySet()) {
            // Unboxes the Integer, so a null reading in the map would throw here.
            int rssi = devicesWithRssi.get(device);
            try {
                if (device.getName() != null) {
                    // Unlike the GNSS pick, this is an exact name match, not a substring match.
                    if (device.getName().equals(deviceName) && rssi > maxStrength) {
                        maxStrength = rssi;
                        maxStrengthDevice = device;
                    }
                }
            } catch (SecurityException e) {
                Log.w(TAG, "run: Bluetooth permissions not granted, can't list BLE devices");
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, statusType, "", DEVICE_NOT_FOUND);
                return null;
            }
        }
        if (maxStrengthDevice == null) {
            sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, statusType, "", DEVICE_NOT_FOUND);
            return null;
        } else {
            return maxStrengthDevice;
        }
    }

    /**
     * Returns true when classic discovery is running, after queueing the same code again one
     * second later. This repeats every second until discovery stops.
     */
    private boolean postponeIfDiscovering(int code) {
        try {
            if (bluetoothAdapter.isDiscovering()) {
                Log.d(TAG, "handleMessage: BT discovery in progress, postponing connection to the nearest Agro BLE" + " (code " + code + ")");
                Message msg = Message.obtain(mHandler, code);
                // POSTPONE_CONNECT in arg1 lets the repeated message past the handler's
                // already-connecting check.
                msg.arg1 = POSTPONE_CONNECT;
                mHandler.sendMessageDelayed(msg, 1000);
                return true;
            }
        } catch (SecurityException e) {
            // If the permission check fails, the connect goes ahead as if no discovery were
            // running.
            Log.w(TAG, "run: Bluetooth permissions not granted [BT_THREAD.IMU_CONNECT_BY_RSSI]");
        }
        return false;
    }

    private void closeGnssReceiver(String info) {
        // The reader thread is interrupted (waiting up to 300 ms) before the receiver it polls is
        // closed. Cached UBX data is invalidated on every close. A null info closes silently: no
        // GNSS_DISCONNECTED message and no status.
        stopGnssReceive();
        if (gnssReceiver != null) {
            // The MAC is read before close so it can still be included in the status report.
            String mac = gnssReceiver.getMac();
            gnssReceiver.close();
            gnssReceiver = null;
            TelemetryLocationStore.getInstance().invalidateUbx();
            if (info != null) {
                dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.GNSS_DISCONNECTED).sendToTarget();
                sendDeviceStatus(Constants.STREAMING_THREAD.STREAM_DATA_TCP, "GnssStatus", mac, info);
            }
            Log.d(TAG, "closeGnssReceiver: closed");
        }
    }

    /**
     * RTK correction bytes are dropped when no GNSS receiver is held.
     */
    private void feedRtk2GnssReceiver(byte[] chunk) {
        if (gnssReceiver == null) {
            return;
        }
        gnssReceiver.write(chunk);
    }

    /**
     * Builds JSON shaped like {"ev":"ImuStatus","result":{"MAC":"","status":"device-not-found"}}.
     * If building fails, the partly filled object is still returned.
     */
    private String createStatusResponseJSON(String eventName, String mac, String status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ev", eventName);
            JSONObject resultObject = new JSONObject();
            resultObject.put("MAC", mac);
            resultObject.put("status", status);
            jsonObject.put("result", resultObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Every caller here passes STREAM_DATA_TCP as the message code.
     */
    private void sendDeviceStatus(
            int what,
            String eventName,
            String mac,
            String status
    ) {
        dispatcherHandler.obtainMessage(
                what,
                createStatusResponseJSON(eventName, mac, status)
        ).sendToTarget();
    }

    /**
     * Sent as STREAM_DATA_TCP, like the device statuses, so receivers tell them apart by the "ev" field.
     */
    private void sendWheelMotorStatus(int status) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The payload is {"ev":"WheelMotorStatus","status":n}, carrying the status as a number
            // rather than a nested result object.
            jsonObject.put("ev", "WheelMotorStatus");
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        dispatcherHandler.obtainMessage(
                Constants.STREAMING_THREAD.STREAM_DATA_TCP,
                jsonObject.toString()
        ).sendToTarget();
    }
}
