/*
 * Tests of UnityBridge's update check against a local UpdateServer that serves update.json and a
 * placeholder APK from a temporary folder. checkForUpdate returns 1 when an update is offered, 0
 * when none is, and a negative value on failure. After a successful check, triggerUpdate starts an
 * ACTION_VIEW activity for the APK URL and returns 0; otherwise it returns a negative value.
 */
package pl.dranotra.dranotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.host.AppRunner;
import pl.dranotra.stubs.UpdateServer;

@RunWith(AppRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a server whose update.json offers versionCode, with a url pointing back at the same
     * server's app.apk. The APK body is just the text apk, since nothing installs it.
     */
    private UpdateServer serverOffering(long versionCode) throws Exception {
        File root = folder.newFolder();
        UpdateServer server = new UpdateServer(root);
        Files.writeString(new File(root, "app.apk").toPath(), "apk");
        Files.writeString(new File(root, "update.json").toPath(),
                "{\"versionCode\":" + versionCode + ",\"url\":\"" + server.url("app.apk") + "\"}");
        return server;
    }

    @Test
    public void newerVersionIsOfferedAndTriggerHandsItsApkToTheSystem() throws Exception {
        try (UpdateServer server = serverOffering(2)) {
            // Offering 2 reports an update while offering 1 does not, so only a higher versionCode
            // counts.
            assertEquals(1, UnityBridge.checkForUpdate(context, server.url("update.json")));
            assertEquals(0, UnityBridge.triggerUpdate(context));
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(server.url("app.apk"), view.getDataString());
            // NEW_TASK is required when an activity is started from an application context, as it
            // is here.
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        try (UpdateServer server = serverOffering(1)) {
            assertEquals(0, UnityBridge.checkForUpdate(context, server.url("update.json")));
        }
    }

    @Test
    public void failedFetchOrUnknownUpdateGivesNegative() throws Exception {
        int freePort;
        // Binding port 0 and then closing the socket yields a port nothing listens on, so the
        // fetch fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertTrue(UnityBridge.checkForUpdate(context, "http://127.0.0.1:" + freePort + "/update.json") < 0);
        try (UpdateServer server = serverOffering(2)) {
            // A path the server has no file for also gives a negative result.
            assertTrue(UnityBridge.checkForUpdate(context, server.url("missing.json")) < 0);
        }
        // No check in this test succeeded, so there is no update to trigger.
        assertTrue(UnityBridge.triggerUpdate(context) < 0);
    }
}
