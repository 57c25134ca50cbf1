/*
 * Runs the provisioning QR scan as a short-lived Activity. launch starts this Activity, and
 * onCreate asks an external scanner app for a QR code. onActivityResult passes the scanned text to
 * VehicleProvisioner.run, or calls notifyProvisioningQrAborted on a cancel or when no text came
 * back. Every path that handles the scan ends in finish, so the Activity lives for one scan only.
 */
package pl.dranotra.dranotra.qr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import pl.dranotra.dranotra.provision.VehicleProvisioner;

/**
 * Scans the provisioning QR code through a scanner app (ZXing's SCAN intent) and hands the text
 * to VehicleProvisioner. A cancelled scan, or no scanner app, reports provisioning as failed.
 */
public class QrCodeScanner extends Activity {

    private static final String TAG = "QrCodeScanner";
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    private static final int SCAN_REQUEST_CODE = 0x51C;

    /** Returns 0 once the scan has started, non-zero when it could not start. */
    public static int launch(Context context) {
        try {
            Intent intent = new Intent(context, QrCodeScanner.class);
            // NEW_TASK lets launch be called with a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "launch: can't start the scan", e);
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the Activity is being recreated while its scan is already running.
        // Asking again would start a second scan; the pending result still arrives in
        // onActivityResult.
        if (savedInstanceState != null) return;
        Intent scan = new Intent(ACTION_SCAN);
        // Restricts the scanner app to QR codes.
        scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(scan, SCAN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "onCreate: no QR scanner app");
            // Without a scanner app, provisioning is reported as aborted at once, the same as a
            // cancelled scan.
            VehicleProvisioner.notifyProvisioningQrAborted();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored, and the Activity stays open.
        if (requestCode != SCAN_REQUEST_CODE) return;
        String text = data == null ? null : data.getStringExtra(EXTRA_SCAN_RESULT);
        // Both RESULT_OK and a non-null text are required; a cancelled scan takes the else branch.
        if (resultCode == RESULT_OK && text != null) {
            VehicleProvisioner.run(this, text);
        } else {
            VehicleProvisioner.notifyProvisioningQrAborted();
        }
        finish();
    }
}
