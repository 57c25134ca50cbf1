/*
 * Hosts the Unity player and, on launch, starts MainService as a foreground service once fine or
 * coarse location is granted, asking for both first when neither is. The permission result either
 * starts the service or closes every activity in the task. Volume and media key presses are turned
 * into directional and F1 key events and injected into the Unity player, while other keys are
 * reported as unhandled.
 */
package pl.dranotra.dranotra.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayerActivity;

import pl.dranotra.dranotra.services.MainService;

public class UnityBridgeActivity extends UnityPlayerActivity {
    private static final String TAG = "UnityBridgeActivity";
    /**
     * Marks the startup location request; onRequestPermissionsResult ignores results with any
     * other code.
     */
    private static final int STARTUP_LOCATION_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maybeStartMainService();
    }

    private void maybeStartMainService() {
        boolean fineGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // Either permission is enough, so both are requested together, and returning here leaves
        // the service start to onRequestPermissionsResult.
        if (!fineGranted && !coarseGranted) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    STARTUP_LOCATION_PERMISSION_REQUEST_CODE
            );
            return;
        }

        startForegroundService(new Intent(this, MainService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STARTUP_LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        boolean granted = false;
        // One granted entry, fine or coarse, is enough; an empty grantResults, as when the request
        // is interrupted, leaves granted false and the app closes.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        if (granted) {
            startForegroundService(new Intent(this, MainService.class));
            return;
        }

        Log.w(TAG, "Location permission denied; closing app.");
        closeAppGracefully();
    }

    private void closeAppGracefully() {
        // finishAffinity finishes this activity and all activities below it in the same task.
        finishAffinity();
    }

    // Volume and media keys are remapped to other keys and passed on to Unity
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp: "+event);
        return this.handleKeyUpDown(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: "+event);
        return this.handleKeyUpDown(event);
    }

    private boolean handleKeyUpDown(KeyEvent event)
    {
        int newKeyCode;
        // Example: a KEYCODE_VOLUME_UP press becomes a KEYCODE_DPAD_UP event with the same action,
        // so down and up events stay paired for Unity.
        switch(event.getKeyCode())
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                newKeyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                newKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                newKeyCode = KeyEvent.KEYCODE_F1;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                newKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                newKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            default:
                // key not interested, propagate the event up
                return false;
        }
        // The result of injectEvent becomes the return value of onKeyUp or onKeyDown, so it
        // decides whether the key counts as consumed.
        return mUnityPlayer.injectEvent(remapKey(event, newKeyCode));
    }

    private static KeyEvent remapKey(KeyEvent orig, int newKeyCode)
    {
        // Copies every field of the original event except the key code, keeping timing, action,
        // repeat count, meta state, device, scan code, flags and source.
        return new KeyEvent(orig.getDownTime(), orig.getEventTime(), orig.getAction(),
                newKeyCode, orig.getRepeatCount(), orig.getMetaState(), orig.getDeviceId(), orig.getScanCode(),
                orig.getFlags(), orig.getSource());
    }
}
