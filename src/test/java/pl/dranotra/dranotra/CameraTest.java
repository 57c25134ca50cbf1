/*
 * Checks the USB camera manager through the host. With camera permission granted, create()
 * produces frames whose byte length follows the chosen resolution, and destroy() leaves an empty
 * frame. Without the permission, create() gives no frame and no resolutions.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.dranotra.dranotra.misc.UsbCamManager;
import pl.dranotra.host.AndroidHost;
import pl.dranotra.host.AppRunner;

@RunWith(AppRunner.class)
public class CameraTest {

    @Test
    public void framesArriveAfterCreateAndStopAfterDestroy() {
        try (AndroidHost host = new AndroidHost().grantLocation()) {
            TestApp.startBackend(host);
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
            UsbCamManager.create();
            // Frames come asynchronously, so the host runs for up to 3000 ms until a non-empty one
            // appears.
            assertTrue(host.runUntil(() -> UsbCamManager.getCameraFrame().length > 0, 3000));
            // Two bytes per pixel: 1280 × 720 × 2 = 1 843 200 bytes.
            assertEquals(1280 * 720 * 2, UsbCamManager.getCameraFrame().length);
            assertEquals(List.of("1280x720", "640x480", "320x240"), UsbCamManager.getSupportedResolutions());

            UsbCamManager.setSupportedResolution(640, 480);
            assertTrue(host.runUntil(() -> UsbCamManager.getCameraFrame().length == 640 * 480 * 2, 3000));
            UsbCamManager.setImageFlip(true, true);
            host.runFor(300);
            // Flipping both axes must keep the 640 × 480 size, 614 400 bytes.
            assertEquals(640 * 480 * 2, UsbCamManager.getCameraFrame().length);

            UsbCamManager.destroy();
            host.runFor(300);
            // After destroy the frame is empty rather than the last one captured.
            assertEquals(0, UsbCamManager.getCameraFrame().length);
        }
    }

    @Test
    public void withoutCameraPermissionNothingIsRegistered() {
        try (AndroidHost host = new AndroidHost().grantLocation()) {
            TestApp.startBackend(host);
            UsbCamManager.create();
            host.runFor(500);
            assertEquals(0, UsbCamManager.getCameraFrame().length);
            // With no camera attached there is no resolution, and one chosen is kept for later.
            assertEquals(List.of(), UsbCamManager.getSupportedResolutions());
            // No assertion follows: with no camera attached the call must simply not fail.
            UsbCamManager.setSupportedResolution(1280, 720);
        }
    }
}
