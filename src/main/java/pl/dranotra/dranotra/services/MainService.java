/*
 * Runs a foreground service that always keeps one streaming handler thread alive and, on request,
 * brings up a set of worker handler threads that talk to each other through a shared message
 * dispatcher. Each start command reads boolean extras from its intent. A stop request tears the
 * workers down and returns early. Any other command makes sure the streaming thread exists and
 * posts a TCP server start to it. It also emits the initial telemetry status once, then applies
 * telemetry start and stop on the main thread. One TelemetryStreamStatusNotifier instance is
 * shared by the streaming thread, VehicleProvisioner and the fused telemetry controller, and the
 * notification text follows the current mode.
 */
package pl.dranotra.dranotra.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

import pl.dranotra.dranotra.R;
import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.core.InterMsgDispatcher;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.misc.UsbCamManager;
import pl.dranotra.dranotra.provision.VehicleProvisioner;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.dranotra.threads.BluetoothHandlerThread;
import pl.dranotra.dranotra.threads.FrontendManagerHandlerThread;
import pl.dranotra.dranotra.threads.NtripClientHandlerThread;
import pl.dranotra.dranotra.threads.PeriodicStreamerHandlerThread;
import pl.dranotra.dranotra.threads.SteerCalibrationHandlerThread;
import pl.dranotra.dranotra.threads.SteerMotorHandlerThread;
import pl.dranotra.dranotra.threads.StreamingHandlerThread;
import pl.dranotra.dranotra.threads.SwitchHandlerThread;
import pl.dranotra.dranotra.threads.UbloxDataHandlerThread;

/**
 * Foreground service. Idle mode runs only the streaming thread, fused telemetry and the notification (OpenCV not loaded).
 * Full work backend loads OpenCV and starts all handler threads and the message dispatcher.
 * Calibration additionally starts SteerCalibrationHandlerThread.
 * Stop work backend shuts the handler threads down and keeps the streaming thread running.
 */
public class MainService extends Service {

    /**
     * Boolean extras read by onStartCommand; an absent extra, or a null intent, counts as false
     * for every one of them.
     */
    public static final String EXTRA_STOP_WORK_BACKEND = "stop_work_backend";
    public static final String EXTRA_FULL_WORK_BACKEND = "full_work_backend";
    public static final String EXTRA_CALIBRATION        = "calibration";
    public static final String EXTRA_STOP_TELEMETRY     = "stop_telemetry";
    public static final String EXTRA_START_TELEMETRY    = "start_telemetry";
    /**
     * Makes starting and stopping the worker backend idempotent, and chooses the notification text
     * when no calibration is running.
     */
    private boolean fullWorkBackendRunning = false;

    /**
     * Maps the thread ids from Constants to each worker's handler and is handed to
     * InterMsgDispatcher; it is recreated on every backend start and is null while the backend is
     * stopped.
     */
    private HashMap<Integer, Handler> threadsHandlers;
    private InterMsgDispatcher interMsgDispatcher;
    private SteerCalibrationHandlerThread steerCalibrationHandlerThread;
    private StreamingHandlerThread streamingHandlerThread;
    private BluetoothHandlerThread bluetoothHandlerThread;
    private NtripClientHandlerThread ntripClientHandlerThread;
    private UbloxDataHandlerThread ubloxDataHandlerThread;
    private PeriodicStreamerHandlerThread periodicStreamerHandlerThread;
    private SteerMotorHandlerThread steerMotorHandlerThread;
    private FrontendManagerHandlerThread frontendManagerHandlerThread;
    private SwitchHandlerThread switchHandlerThread;
    private FusedTelemetryController fusedTelemetry;

    /**
     * Set only after registerReceiver succeeds, so unregisterReceiver is never called for an
     * unregistered receiver, which Android rejects with an IllegalArgumentException.
     */
    private boolean bluetoothReceiverRegistered = false;
    /**
     * Filled during one Bluetooth discovery with the first RSSI seen per device, then passed to
     * the Bluetooth thread as the message object itself, not as a copy.
     */
    private HashMap<BluetoothDevice, Short> btDevicesWithRSSI = new HashMap<BluetoothDevice, Short>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts on it; creating a channel whose id
        // already exists does not add a second one.
        createNotificationChannel(this);
    }

    /** The channel that both services post their foreground notification on. */
    static void createNotificationChannel(Context context) {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                Constants.NOTIFICATION.CHANNEL_ID, context.getText(R.string.notificationContentTitle),
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request wins over everything else: when it is set, the other extras in the same
        // intent are ignored.
        boolean stopWorkBackend = intent != null && intent.getBooleanExtra(EXTRA_STOP_WORK_BACKEND, false);
        boolean fullWorkBackendRequested = intent != null && intent.getBooleanExtra(EXTRA_FULL_WORK_BACKEND, false);
        boolean calibrationRequested = intent != null && intent.getBooleanExtra(EXTRA_CALIBRATION, false);
        boolean stopTelemetry = intent != null && intent.getBooleanExtra(EXTRA_STOP_TELEMETRY, false);
        boolean startTelemetry = intent != null && intent.getBooleanExtra(EXTRA_START_TELEMETRY, false);
        // Only matters when the streaming thread already exists; on the first command it is still
        // null here, and the flag is set again after creation further down.
        if (fullWorkBackendRequested || calibrationRequested) {
            if (streamingHandlerThread != null) {
                streamingHandlerThread.setAcceptFrontendWorkCommands(true);
            }
        }
        // Posting the notification before any branch means every command, including a stop
        // request, keeps the service in the foreground with the current mode's text.
        applyForegroundNotification();

        if (stopWorkBackend) {
            // After the stop, fullWorkBackendRunning is false, so re-posting the notification
            // switches it to the telemetry text while the streaming thread keeps running.
            stopFullWorkBackend();
            applyForegroundNotification();
            return Service.START_NOT_STICKY;
        }

        ensureStreamingThreadStarted();
        // Re-registered on every command; stopStreamingThread is the only place that clears it.
        VehicleProvisioner.setTelemetryStreamStatusNotifier(telemetryStreamStatusNotifier);
        streamingHandlerThread.getLooper();
        // The lambda runs on the streaming thread's own looper, so it cannot run before that
        // looper is running. If getHandler still returns null, this command skips the TCP server
        // start, the initial status and the telemetry start or stop.
        Handler myHandler = new Handler(streamingHandlerThread.getLooper());
        myHandler.post(() -> {
            Handler streamingHandler = streamingHandlerThread.getHandler();

            if (streamingHandler == null) return;
            // Sent on every non-stop command, not only the first one.
            streamingHandler.obtainMessage(Constants.STREAMING_THREAD.START_TCP_SERVER).sendToTarget();
            // The handler must be set before the initial status is emitted; postTcpPayload
            // silently drops payloads while the notifier has no handler.
            telemetryStreamStatusNotifier.setStreamingHandler(streamingHandler);

            // The flag makes the startup status go out once per service instance, however many
            // start commands arrive.
            synchronized (MainService.this) {
                if (!initialTelemetryStreamStatusEmitted) {
                    emitInitialTelemetryStreamStatus();
                    initialTelemetryStreamStatusEmitted = true;
                }
            }

            // Telemetry changes go back to the main thread. Stop runs before start, so an intent
            // carrying both extras discards the old fused controller and builds a new one.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (stopTelemetry) stopTelemetryStreaming();
                if (startTelemetry) startTelemetryStreaming();
            });
        });

        if (fullWorkBackendRequested || calibrationRequested) {
            streamingHandlerThread.setAcceptFrontendWorkCommands(true);
            // This runs on the calling thread and sleeps for about two seconds, or three when
            // calibration is started.
            startFullWorkBackendIfNeeded(intent);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // new start commands are pending.
        return Service.START_NOT_STICKY;
    }

    private boolean initialTelemetryStreamStatusEmitted = false;
    /**
     * The same instance lives for the whole service and is shared with the streaming thread's
     * telemetry callback, VehicleProvisioner and FusedTelemetryController.
     */
    private final TelemetryStreamStatusNotifier telemetryStreamStatusNotifier = new TelemetryStreamStatusNotifier();

    private boolean hasLocationPermission() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse location is enough.
        return fine || coarse;
    }

    /**
     * The controller is created lazily and reused until stopFusedTelemetry nulls it; start() is
     * called on every request.
     */
    private void ensureFusedTelemetryStarted() {
        if (fusedTelemetry == null) {
            fusedTelemetry = new FusedTelemetryController(this, telemetryStreamStatusNotifier);
        }
        fusedTelemetry.start();
    }

    /**
     * Provisioning is checked before permission. Either failure leaves fused telemetry off and
     * reports telemetryOnline=false; for example, provisioned without permission reports "active"
     * with telemetryOnline=false.
     */
    private void startTelemetryStreaming() {
        if (!isProvisioned()) {
            emitProvisioningStatus(false);
            return;
        }
        if (!hasLocationPermission()) {
            emitProvisioningStatus(false);
            return;
        }
        ensureFusedTelemetryStarted();
    }

    private void stopTelemetryStreaming() {
        stopFusedTelemetry();

        // Emit telemetry status with provisioning status after deactivation.
        emitProvisioningStatus(false);
    }

    private void emitInitialTelemetryStreamStatus() {
        // Emit telemetry status at startup:
        // - telemetryOnline=false
        // - provisioningStatus is derived from MqttCredentialsVault.load():
        //   active / inactive
        emitProvisioningStatus(false);
    }

    /**
     * Reloads credentials from the vault on every call; provisioned simply means load returned
     * non-null.
     */
    private boolean isProvisioned() {
        return MqttCredentialsVault.load(this) != null;
    }

    /**
     * The hint is passed straight through; every caller in this class passes false.
     */
    private void emitProvisioningStatus(boolean telemetryOnlineHint) {
        String status = isProvisioned() ? TelemetryStreamStatusNotifier.PROVISIONING_ACTIVE : TelemetryStreamStatusNotifier.PROVISIONING_INACTIVE;
        telemetryStreamStatusNotifier.emitProvisioningAndTelemetry(status, telemetryOnlineHint);
    }

    /**
     * Nulling the field makes the next start build a fresh controller.
     */
    private void stopFusedTelemetry() {
        if (fusedTelemetry != null) {
            fusedTelemetry.stop();
            fusedTelemetry = null;
        }
    }

    /**
     * Idempotent. The thread starts refusing frontend work commands until a work or calibration
     * request enables them. Its telemetry request callback re-sends the last known status.
     */
    private void ensureStreamingThreadStarted() {
        if (streamingHandlerThread != null) return;
        streamingHandlerThread = new StreamingHandlerThread();
        streamingHandlerThread.setOnGetTelemetryRequest(() -> telemetryStreamStatusNotifier.emitCurrentStatus());
        streamingHandlerThread.setAcceptFrontendWorkCommands(false);
        streamingHandlerThread.start();
    }

    private void stopStreamingThread() {
        // The notifier links are cut first, so no payload is posted to a thread that is shutting
        // down.
        VehicleProvisioner.setTelemetryStreamStatusNotifier(null);
        telemetryStreamStatusNotifier.setStreamingHandler(null);
        if (streamingHandlerThread == null) return;
        streamingHandlerThread.setOnGetTelemetryRequest(null);
        Handler h = streamingHandlerThread.getHandler();
        if (h != null) {
            h.obtainMessage(Constants.STREAMING_THREAD.STOP_THIS).sendToTarget();
        }
        // quitSafely still delivers messages already due, so the STOP_THIS queued just before it
        // is handled before the looper exits.
        streamingHandlerThread.quitSafely();
        streamingHandlerThread = null;
    }

    /** Updates the foreground notification to reflect the current mode. */
    private void applyForegroundNotification() {
        // Reusing the same id replaces the existing notification instead of adding a second one.
        startForeground(Constants.NOTIFICATION.ID, buildForegroundNotification());
    }

    /**
     * Text priority: a running calibration thread wins, then the full backend, otherwise
     * telemetry. Tapping the notification opens UnityBridgeActivity.
     */
    private Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent(this, UnityBridgeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        CharSequence contentText;
        if (steerCalibrationHandlerThread != null) {
            contentText = getText(R.string.notificationCalibrationContentText);
        } else if (fullWorkBackendRunning) {
            contentText = getText(R.string.notificationContentText);
        } else {
            contentText = getText(R.string.notificationTelemetryContentText);
        }

        return new NotificationCompat.Builder(this, Constants.NOTIFICATION.CHANNEL_ID)
                .setContentTitle(getText(R.string.notificationContentTitle))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_tractor_notif)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Runs at most once until stopFullWorkBackend; the running flag is set only near the end,
     * after all threads are wired.
     */
    private void startFullWorkBackendIfNeeded(Intent intent) {
        if (fullWorkBackendRunning) {
            return;
        }

        Loader.load(opencv_java.class);

        // A fresh map on each start, because stopFullWorkBackend clears and drops the previous
        // one.
        threadsHandlers = new HashMap<Integer, Handler>();
        bluetoothHandlerThread = new BluetoothHandlerThread(this, Constants.ServiceType.MAIN_SERVICE);
        ntripClientHandlerThread = new NtripClientHandlerThread(this);
        ubloxDataHandlerThread = new UbloxDataHandlerThread();
        periodicStreamerHandlerThread = new PeriodicStreamerHandlerThread(this);
        frontendManagerHandlerThread = new FrontendManagerHandlerThread(this);
        steerMotorHandlerThread = new SteerMotorHandlerThread();
        switchHandlerThread = new SwitchHandlerThread();
        // Created only here and destroyed through UsbCamManager.destroy when the backend stops.
        usbCamManager = new UsbCamManager(this);

        bluetoothHandlerThread.start();
        ntripClientHandlerThread.start();
        ubloxDataHandlerThread.start();
        periodicStreamerHandlerThread.start();
        frontendManagerHandlerThread.start();
        steerMotorHandlerThread.start();
        switchHandlerThread.start();

        // Handlers are read only after this pause; getHandler would otherwise wait for each
        // just-started thread's looper.
        SystemClock.sleep(1_000);

        // The streaming thread was already started by onStartCommand, so its handler joins the
        // worker handlers in the same routing map.
        threadsHandlers.put(Constants.STREAMING_THREAD.ID, streamingHandlerThread.getHandler());
        threadsHandlers.put(Constants.BT_THREAD.ID, bluetoothHandlerThread.getHandler());
        threadsHandlers.put(Constants.NTRIP_CLIENT_THREAD.ID, ntripClientHandlerThread.getHandler());
        threadsHandlers.put(Constants.UBLOX_DATA_THREAD.ID, ubloxDataHandlerThread.getHandler());
        threadsHandlers.put(Constants.PERIODIC_STREAMER_THREAD.ID, periodicStreamerHandlerThread.getHandler());
        threadsHandlers.put(Constants.FRONTEND_MANAGER_THREAD.ID, frontendManagerHandlerThread.getHandler());
        threadsHandlers.put(Constants.STEER_MOTOR_THREAD.ID, steerMotorHandlerThread.getHandler());
        threadsHandlers.put(Constants.SWITCH_THREAD.ID, switchHandlerThread.getHandler());

        // The dispatcher gets the populated map before it starts; routing ids are those put in
        // above.
        interMsgDispatcher = new InterMsgDispatcher(threadsHandlers);
        interMsgDispatcher.start();

        // Same pause for the dispatcher's just-started looper before its handler is handed out.
        SystemClock.sleep(1_000);

        // Every thread sends through the dispatcher. On stop, only the streaming thread's link has
        // to be cleared, because the others are discarded.
        streamingHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        bluetoothHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        ntripClientHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        ubloxDataHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        periodicStreamerHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        frontendManagerHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        steerMotorHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
        switchHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());

        // Discovery broadcasts are received only while the backend runs; the receiver forwards
        // results to the Bluetooth thread.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothDiscoveryReceiver, filter);
        bluetoothReceiverRegistered = true;

        // Set before the notification is rebuilt, so it shows the work text rather than the
        // telemetry text.
        fullWorkBackendRunning = true;
        streamingHandlerThread.setAcceptFrontendWorkCommands(true);

        applyForegroundNotification();

        // Calibration starts only when the backend starts in this same call; if it is already
        // running, the early return above skips it. The calibration handler is put into the same
        // map instance the dispatcher received.
        boolean calibrationRequested = intent != null && intent.getBooleanExtra(EXTRA_CALIBRATION, false);
        if (calibrationRequested) {
            frontendManagerHandlerThread.setSteerCalibrationMode();
            steerCalibrationHandlerThread = new SteerCalibrationHandlerThread();
            steerCalibrationHandlerThread.start();
            SystemClock.sleep(1_000);
            threadsHandlers.put(Constants.STEER_CALIBRATION_THREAD.ID, steerCalibrationHandlerThread.getHandler());
            steerCalibrationHandlerThread.setDispatcherHandler(interMsgDispatcher.getHandler());
            applyForegroundNotification();
        }

        // The first work message after wiring goes through the dispatcher and asks the NTRIP
        // client to connect to the caster.
        interMsgDispatcher.getHandler().obtainMessage(Constants.NTRIP_CLIENT_THREAD.CONNECT_TO_CASTER).sendToTarget();
    }

    /**
     * No-op when the backend is not running. Order: refuse frontend work, send STOP_THIS to three
     * threads, give them 200 ms, then quit every looper, clear routing, release the camera and
     * receiver, and drop references. The streaming thread survives.
     */
    private void stopFullWorkBackend() {
        if (!fullWorkBackendRunning) {
            return;
        }

        if (streamingHandlerThread != null) {
            streamingHandlerThread.setAcceptFrontendWorkCommands(false);
        }

        ntripClientHandlerThread.getHandler().obtainMessage(Constants.NTRIP_CLIENT_THREAD.STOP_THIS).sendToTarget();
        bluetoothHandlerThread.getHandler().obtainMessage(Constants.BT_THREAD.STOP_THIS).sendToTarget();
        periodicStreamerHandlerThread.getHandler().obtainMessage(Constants.PERIODIC_STREAMER_THREAD.STOP_THIS).sendToTarget();

        SystemClock.sleep(200);

        if (steerCalibrationHandlerThread != null) {
            steerCalibrationHandlerThread.quitSafely();
            steerCalibrationHandlerThread = null;
        }

        // The remaining threads get no STOP_THIS; quitSafely only lets their already queued
        // messages run.
        ntripClientHandlerThread.quitSafely();
        bluetoothHandlerThread.quitSafely();
        ubloxDataHandlerThread.quitSafely();
        periodicStreamerHandlerThread.quitSafely();
        frontendManagerHandlerThread.quitSafely();
        steerMotorHandlerThread.quitSafely();
        switchHandlerThread.quitSafely();
        interMsgDispatcher.quitSafely();

        // Cleared in place because the dispatcher was given this same map instance.
        threadsHandlers.clear();

        if (usbCamManager != null) {
            UsbCamManager.destroy();
            usbCamManager = null;
        }

        if (bluetoothReceiverRegistered) {
            unregisterReceiver(bluetoothDiscoveryReceiver);
            bluetoothReceiverRegistered = false;
        }

        // The streaming thread outlives the backend, so its dispatcher link is cleared instead of
        // the thread being discarded.
        streamingHandlerThread.setDispatcherHandler(null);
        bluetoothHandlerThread = null;
        ntripClientHandlerThread = null;
        ubloxDataHandlerThread = null;
        periodicStreamerHandlerThread = null;
        frontendManagerHandlerThread = null;
        steerMotorHandlerThread = null;
        switchHandlerThread = null;
        interMsgDispatcher = null;
        threadsHandlers = null;

        // Cleared last, so a new start is possible only after teardown is complete.
        fullWorkBackendRunning = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the notification is taken down and stopSelf leads to
        // onDestroy, which does the actual teardown.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onDestroy() {
        // Workers go first, while the streaming thread they send through still exists; fused
        // telemetry stops last.
        stopFullWorkBackend();
        stopStreamingThread();
        stopFusedTelemetry();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private final BroadcastReceiver bluetoothDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Each new discovery starts from an empty list.
                btDevicesWithRSSI.clear();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the first sighting per device is kept, and a missing RSSI is stored as
                // Short.MIN_VALUE.
                if (!btDevicesWithRSSI.containsKey(device)) {
                    btDevicesWithRSSI.put(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // After the backend stops there is no Bluetooth thread, and the collected list is
                // simply not sent.
                if (bluetoothHandlerThread != null) {
                    Handler btHandler = bluetoothHandlerThread.getHandler();
                    btHandler.obtainMessage(Constants.BT_THREAD.UPDATE_BT_DEVICES_BY_RSSI_LIST, btDevicesWithRSSI).sendToTarget();
                }
            }
        }
    };

    /**
     * Non-null only while the full backend runs.
     */
    private UsbCamManager usbCamManager;
}
