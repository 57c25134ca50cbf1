/*
 * Robolectric tests of app start-up, run under AppRunner with an AndroidHost that launches
 * UnityBridgeActivity. With location granted, MainService comes up and answers a GetTelemetry
 * request over the FrontEnd TCP link. With both location permissions refused, the activity
 * finishes without starting the service. Volume-up presses reach the Unity player rewritten as
 * D-pad up. Each test owns its host in try-with-resources, so the emulated app is torn down even
 * when an assertion fails.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.services.MainService;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;

@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void launchWithLocationStartsMainServiceThatAnswersTelemetry() throws Exception {
        // grantLocation is chained before launch; the denial test below shows that a launch
        // without it leaves MainService unstarted.
        try (AndroidHost host = new AndroidHost().grantLocation()) {
            host.launch();
            // The service does not exist yet when launch returns, so the simulated clock is run
            // for up to 2000 ms until it appears.
            assertTrue(host.runUntil(() -> host.service(MainService.class) != null, 2000));
            try (FrontEnd frontEnd = new FrontEnd(host)) {
                // A fresh, unprovisioned install answers with provisioningStatus inactive and
                // telemetry offline.
                frontEnd.send("{\"ev\":\"GetTelemetry\"}");
                JSONObject telemetry = frontEnd.expectTcp("Telemetry", 5000);
                assertNotNull(telemetry);
                assertEquals("inactive", telemetry.getString("provisioningStatus"));
                assertFalse(telemetry.getBoolean("telemetryOnline"));
            }
        }
    }

    @Test
    public void bothLocationPermissionsDeniedClosesTheApp() {
        try (AndroidHost host = new AndroidHost()) {
            UnityBridgeActivity activity = host.launch();
            assertNull(host.service(MainService.class));
            shadowOf(activity).grantPermissions(); // nothing granted: the user answers no
            // Both location permissions are answered DENIED, the case the test name covers.
            activity.onRequestPermissionsResult(1001,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            // The looper is pumped so any work queued by the permission result has run before
            // isFinishing is checked.
            host.pump();
            assertTrue(activity.isFinishing());
            assertNull(host.service(MainService.class));
        }
    }

    @Test
    public void volumeUpReachesUnityAsDpadUpAndOtherKeysAreNotHandled() {
        try (AndroidHost host = new AndroidHost().grantLocation()) {
            UnityBridgeActivity activity = host.launch();
            KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            // A true return means the activity consumed the volume-up press.
            assertTrue(activity.dispatchKeyEvent(volumeUp));
            // Key A is neither handled nor, as the size check below shows, forwarded to Unity.
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
            // Exactly one event reached the player: the volume-up press, remapped to DPAD_UP with
            // its ACTION_DOWN kept.
            assertEquals(1, unityEvents(activity).size());
            assertEquals(KeyEvent.KEYCODE_DPAD_UP, unityEvents(activity).get(0).getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, unityEvents(activity).get(0).getAction());
        }
    }

    private static java.util.List<KeyEvent> unityEvents(UnityBridgeActivity activity) {
        try {
            // mUnityPlayer is declared on UnityPlayerActivity, the class field.get(activity) needs
            // the activity to extend, so getDeclaredField must be called on that class rather than
            // on the activity's own class.
            java.lang.reflect.Field field = com.unity3d.player.UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            return ((com.unity3d.player.UnityPlayer) field.get(activity)).injectedEvents;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError so they fail the test without a throws
            // clause.
            throw new AssertionError(e);
        }
    }
}
