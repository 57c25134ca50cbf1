/*
 * Exposes static entry points that take a Context or Activity and return a simple result. Each one
 * becomes Intents for MainService or ImuCalibrationService, or a Bluetooth, installer or update
 * query. MainService receives its commands as boolean extras: starts go through
 * startForegroundService and stops through startService. The IMU calibration pair swaps services,
 * stopping MainService before starting ImuCalibrationService and later reversing this while asking
 * MainService to resume telemetry. Most methods return the fixed string OK, which only means the
 * Intent was handed to the system.
 */
package pl.dranotra.dranotra.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.dranotra.dranotra.UpdateImpl;
import pl.dranotra.dranotra.qr.QrCodeScanner;
import pl.dranotra.dranotra.services.ImuCalibrationService;
import pl.dranotra.dranotra.services.MainService;

public class UnityBridge {

    private static final String TAG = "UnityBridge";

    /**
     * EXTRA_CALIBRATION chooses between normal and calibration work. Because this uses
     * startForegroundService, Android requires the service to call startForeground shortly after
     * it starts.
     */
    private static void startBackend(Context context, boolean calibration) {
        Intent backendService = new Intent(context, MainService.class);
        backendService.putExtra(MainService.EXTRA_FULL_WORK_BACKEND, true);
        backendService.putExtra(MainService.EXTRA_CALIBRATION, calibration);
        context.startForegroundService(backendService);
    }

    private static void stopBackend(Context context) {
        Intent backendService = new Intent(context, MainService.class);
        backendService.putExtra(MainService.EXTRA_STOP_WORK_BACKEND, true);
        context.startService(backendService);
    }

    private static void startBackend_ImuCalibration(Context context) {
        context.stopService(new Intent(context, MainService.class));

        Intent backendService = new Intent(context, ImuCalibrationService.class);
        context.startForegroundService(backendService);
    }

    /**
     * Reverses startBackend_ImuCalibration and restarts MainService with only the telemetry extra,
     * not the full-work one.
     */
    private static void stopBackend_ImuCalibration(Context context) {
        context.stopService(new Intent(context, ImuCalibrationService.class));
        Intent backendService = new Intent(context, MainService.class);
        backendService.putExtra(MainService.EXTRA_START_TELEMETRY, true);
        context.startForegroundService(backendService);
    }

    public static String startBackendService(Context context) {
        Log.d(TAG, "startBackendService");
        startBackend(context, false);
        return "OK";
    }

    public static String stopBackendService(Context context) {
        Log.d(TAG, "stopBackendService");
        stopBackend(context);
        return "OK";
    }

    public static String startCalibrationService(Context context) {
        Log.d(TAG, "startCalibrationService");
        startBackend(context, true);
        return "OK";
    }

    /**
     * Sends two commands in order, the stop and then a telemetry start, so that after calibration
     * MainService goes back to telemetry alone.
     */
    public static String stopCalibrationService(Context context) {
        Log.d(TAG, "stopCalibrationService");
        stopBackend(context);
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra(MainService.EXTRA_START_TELEMETRY, true);
        context.startService(intent);
        return "OK";
    }

    public static String startImuCalibrationService(Context context) {
        Log.d(TAG, "startImuCalibrationService");
        startBackend_ImuCalibration(context);
        return "OK";
    }

    public static String stopImuCalibrationService(Context context) {
        Log.d(TAG, "stopImuCalibrationService");
        stopBackend_ImuCalibration(context);
        return "OK";
    }

    public static String startProvisioning(Context context) {
        Log.d(TAG, "startProvisioning");
        // Any result from the scanner launch other than 0 is reported as ERR.
        int result = QrCodeScanner.launch(context);
        if (result == 0) return "OK";
        return "ERR";
    }

    public static String startTelemetry(Context context) {
        Log.d(TAG, "startTelemetry");
        Intent startTelemetryIntent = new Intent(context, MainService.class);
        startTelemetryIntent.putExtra(MainService.EXTRA_START_TELEMETRY, true);
        context.startForegroundService(startTelemetryIntent);
        return "OK";
    }

    public static String stopTelemetry(Context context) {
        Log.d(TAG, "stopTelemetry");
        Intent stopTelemetryIntent = new Intent(context, MainService.class);
        stopTelemetryIntent.putExtra(MainService.EXTRA_STOP_TELEMETRY, true);
        context.startService(stopTelemetryIntent);
        return "OK";
    }

    /**
     * Returns true when Bluetooth is already on or an enable request was shown; the user's answer
     * arrives later in the activity's onActivityResult under request code 0x28E. Returns false
     * when there is no adapter or a SecurityException reports a missing permission.
     */
    public static boolean enableBluetooth(Activity activity) {
        Log.d(TAG, "enableBluetooth");
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        if (!bluetoothAdapter.isEnabled()) {
            try {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 0x28E);
            } catch (SecurityException e) {
                Log.w(TAG, "enableBluetooth: Bluetooth permisions not granted");
                return false;
            }

        }
        return true;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Compares the installer package name with the two listed names. An app with no recorded
     * installer gets null, which returns false.
     */
    public static boolean isInstalledFromGooglePlay(Context context) {
        // A list of all valid installers for Google Play.
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        // The package name of the app that has installed your app.
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // true if your app has been downloaded from Play Store
        Log.d(TAG, "isInstalledFromGooglePlay: " + (installer != null && validInstallers.contains(installer)));
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Both update methods pass the int result of UpdateImpl through unchanged.
     */
    public static int checkForUpdate(Context context, String url) {
        return UpdateImpl.checkForUpdate(context, url);
    }

    public static int triggerUpdate(Context context) {
        return UpdateImpl.triggerUpdate(context);
    }

}
