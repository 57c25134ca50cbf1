/*
 * Checks an update server for a newer build and later opens the offered apk link. checkForUpdate
 * fetches a JSON description, compares its versionCode with the installed one and, only when the
 * offered one is higher, saves the apk URL in private preferences. triggerUpdate reads that saved
 * URL back, so it has something to open only after a check has returned 1. fetch is the blocking
 * HTTP GET behind the check, so checkForUpdate waits on the network for up to its timeouts.
 */
package pl.dranotra.dranotra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update check behind UnityBridge: reads {"versionCode": N, "url": "..."} from an update server
 * and hands a newer apk to the system to download and install.
 */
public class UpdateImpl {

    private static final String TAG = "UpdateImpl";
    private static final String PREFS = "update";
    private static final String KEY_APK_URL = "apk_url";

    /** 1 when a newer version is offered, 0 when not, negative when the check fails. */
    public static int checkForUpdate(Context context, String url) {
        try {
            // A body that is not JSON, or one missing either key, throws JSONException and gives
            // -2. A failed fetch, including any answer other than 200, gives -1.
            JSONObject description = new JSONObject(fetch(url));
            long offered = description.getLong("versionCode");
            String apkUrl = description.getString("url");
            long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            // Equal versions count as no update: offered 42 against installed 42 returns 0, while
            // 43 returns 1 and stores the URL.
            if (offered <= installed) return 0;
            // commit writes synchronously, so a triggerUpdate called right after a result of 1
            // finds the URL.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_APK_URL, apkUrl).commit();
            return 1;
        } catch (IOException e) {
            Log.w(TAG, "checkForUpdate: can't fetch " + url, e);
            return -1;
        } catch (JSONException e) {
            Log.w(TAG, "checkForUpdate: bad update description", e);
            return -2;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "checkForUpdate: own package not found", e);
            return -3;
        }
    }

    /** 0 once the install is handed to the system, negative when no newer version is known. */
    public static int triggerUpdate(Context context) {
        String apkUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APK_URL, null);
        if (apkUrl == null) return -1;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Only 200 counts as success; every other status ends as an IOException carrying the
            // code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on the thrown status alike, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
