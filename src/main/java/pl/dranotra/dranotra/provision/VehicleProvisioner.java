/*
 * Provisions a vehicle from a scanned QR payload on one background thread. It reads the enrollment
 * id, secret, vehicle id and optional API base, posts a generated CSR to the enrollment endpoint,
 * stores the returned certificates and MQTT credentials, then connects once over mutual TLS to
 * publish an online status. Provisioning status goes to a static notifier as in progress, then
 * active or failed, while the listener and optional Toast get the outcome on the main thread. Each
 * failure caught in runInternal ends in fail, and credentials are stored only once enrollment
 * returns an MQTT password.
 */
package pl.dranotra.dranotra.provision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.security.CsrGenerator;
import pl.dranotra.dranotra.security.MqttCredentials;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.dranotra.security.MtlsHelper;
import pl.dranotra.dranotra.services.TelemetryStreamStatusNotifier;

public final class VehicleProvisioner {

    /**
     * Callbacks are posted to the main looper, so implementations run on the UI thread.
     */
    public interface Listener {
        void onSuccess(String vehicleName, String vehicleId);
        void onFailure(String errorMessage);
    }

    private static final String TAG = "VehicleProvisioner";

    /** Default server host, used when the QR or the enrollment response points at a loopback or internal host. */
    public static final String DEFAULT_SERVER_HOST = "webui.provider.example";

    private static final int MQTT_QOS_STATUS = 1;

    /**
     * Volatile because it is set from callers while the worker thread reads it; when it is null,
     * status events are dropped.
     */
    private static volatile TelemetryStreamStatusNotifier telemetryStreamStatusNotifier;

    public static void setTelemetryStreamStatusNotifier(TelemetryStreamStatusNotifier notifier) {
        telemetryStreamStatusNotifier = notifier;
    }

    /** Reports an aborted provisioning QR scan as a failed provisioning. */
    public static void notifyProvisioningQrAborted() {
        emitTelemetryProvisioningStatus(TelemetryStreamStatusNotifier.PROVISIONING_FAILED, false);
    }

    private static void emitTelemetryProvisioningStatus(String provisioningStatus, boolean vehicleMqttConnected) {
        // Reads the field once so the null check and the call use the same notifier even if it is
        // replaced meanwhile.
        TelemetryStreamStatusNotifier n = telemetryStreamStatusNotifier;
        if (n != null) {
            n.emitProvisioningAndTelemetry(provisioningStatus, vehicleMqttConnected);
        }
    }
    /**
     * One daemon worker, so provisioning runs queue in submission order instead of overlapping,
     * and the thread does not keep the process alive.
     */
    private static final Executor EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "vehicle-provis");
                t.setDaemon(true);
                return t;
            });

    private final Context appContext;
    private final Listener listener;
    private final boolean showToasts;

    private VehicleProvisioner(Context context, Listener listener, boolean showToasts) {
        // The application context is kept because the Toast is shown later from a posted task.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.showToasts = showToasts;
    }

    /**
     * No listener, toasts shown.
     */
    public static void run(Context context, String qrRaw) {
        run(context, qrRaw, null, true);
    }

    public static void run(Context context, String qrRaw, Listener listener, boolean showToasts) {
        // Returns at once; each call gets its own instance, so listener and toast settings never
        // mix between runs.
        EXECUTOR.execute(() -> new VehicleProvisioner(context, listener, showToasts).runInternal(qrRaw));
    }

    private void runInternal(String qrRaw) {
        try {
            JSONObject qr = new JSONObject(qrRaw.trim());
            // Short keys win over long ones, and an empty string counts as missing, e.g. eid ""
            // with enrollment_id "abc" gives "abc".
            String enrollId = firstNonEmpty(qr.optString("eid", null), qr.optString("enrollment_id", null));
            String enrollSecret = firstNonEmpty(qr.optString("es", null), qr.optString("enrollment_secret", null));
            String vehicleId = firstNonEmpty(qr.optString("vid", null), qr.optString("vehicle_id", null));
            if (enrollId == null || enrollSecret == null || vehicleId == null) {
                fail("QR missing enrollment_id (eid), enrollment_secret (es), or vehicle_id (vid)");
                return;
            }

            // normalizeApiBase returns null only for a missing or empty value, which then falls
            // back to HTTPS on the default host.
            String api = normalizeApiBase(firstNonEmpty(qr.optString("api", null), qr.optString("api_url", null)));
            if (api == null) {
                api = "https://" + DEFAULT_SERVER_HOST;
            }

            emitTelemetryProvisioningStatus(TelemetryStreamStatusNotifier.PROVISIONING_IN_PROGRESS, false);

            Log.i(TAG, "Enrollment: api=" + api + " vehicle=" + vehicleId);

            // The private key from this result never leaves the device except inside the stored
            // credentials.
            CsrGenerator.Result csr = CsrGenerator.generate(vehicleId);

            JSONObject enrollReq = new JSONObject();
            enrollReq.put("enrollment_id", enrollId);
            enrollReq.put("enrollment_secret", enrollSecret);
            enrollReq.put("csr_pem", csr.csrPem);

            // Throws IOException on any non-2xx status, carrying the response body in its message.
            JSONObject json = postJson(api + "/api/vehicles/enroll", enrollReq);

            // A missing field here throws JSONException, which lands in the same catch as
            // malformed QR JSON.
            String certPem = json.getString("certificate_pem");
            String deviceCaPem = json.getString("device_ca_certificate_pem");
            String mqttServerCaPem = json.getString("mqtt_server_ca_pem");
            String returnedVid = json.getString("vehicle_id");
            String vehicleName = json.getString("vehicle_name");
            String broker = resolveMqttHost(json.getString("mqtt_broker"));
            int port = json.getInt("mqtt_port");
            String telemTopic = json.getString("telemetry_topic");
            String statusTopic = json.getString("status_topic");
            // optString with "" makes a missing password and an empty one fail the same way,
            // before anything is stored.
            String mqttPassword = json.optString("mqtt_password", "");
            if (mqttPassword.isEmpty()) {
                fail("Enrollment missing mqtt_password — update FieldWeb backend");
                return;
            }

            MqttCredentials creds = new MqttCredentials(
                    api, returnedVid, broker, port, telemTopic, statusTopic,
                    csr.privateKeyPem, certPem, deviceCaPem, mqttServerCaPem, mqttPassword);
            // Stored before publishing, so a failed publish still leaves the credentials saved
            // while the run reports failure.
            MqttCredentialsVault.store(appContext, creds);

            // Any exception here skips the active status and the success callback.
            publishOnlineStatus(creds);
            emitTelemetryProvisioningStatus(TelemetryStreamStatusNotifier.PROVISIONING_ACTIVE, false);

            Log.i(TAG, "Enrollment complete: " + vehicleName + " (" + returnedVid + ")");
            doneOk(vehicleName, returnedVid);

        } catch (JSONException e) {
            Log.e(TAG, "Invalid QR JSON", e);
            fail("Invalid QR code data");
        } catch (IOException e) {
            Log.e(TAG, "Network error", e);
            fail("Network error: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "TLS/crypto error", e);
            fail("Security error: " + e.getMessage());
        } catch (MqttException e) {
            Log.e(TAG, "MQTT error", e);
            fail("MQTT error: " + e.getMessage());
        } catch (CsrGenerator.GeneralSecurityCsrException e) {
            Log.e(TAG, "CSR generation failed", e);
            fail("CSR error: " + e.getMessage());
        }
    }

    /** Connects over mutual TLS and publishes {@code status=online} at QoS 1. */
    private void publishOnlineStatus(MqttCredentials creds) throws MqttException, GeneralSecurityException, IOException {
        // Client key and certificate for mutual TLS, plus the CA that the broker's certificate is
        // checked against.
        SSLSocketFactory factory = MtlsHelper.buildSocketFactory(
                creds.privateKeyPem, creds.certificatePem, creds.mqttServerCaPem);
        String clean = creds.vehicleId.replace("-", "");
        // Dashes removed, first 8 characters kept, e.g. "1a2b-3c4d-5e6f" gives
        // "provision-1a2b3c4d"; shorter ids keep their dashes in full.
        String clientId = clean.length() >= 8 ? "provision-" + clean.substring(0, 8) : "provision-" + creds.vehicleId;
        String uri = "ssl://" + creds.mqttBroker + ":" + creds.mqttPort;
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        MqttConnectionOptions opts = new MqttConnectionOptions();
        opts.setUserName(creds.vehicleId);
        opts.setPassword(creds.mqttPassword.getBytes(StandardCharsets.UTF_8));
        opts.setSocketFactory(factory);
        opts.setHttpsHostnameVerificationEnabled(true);
        opts.setConnectionTimeout(15);
        opts.setKeepAliveInterval(30);
        // One-shot session: no reconnect, clean start and zero session expiry, so the broker keeps
        // no state after disconnect.
        opts.setAutomaticReconnect(false);
        opts.setCleanStart(true);
        opts.setSessionExpiryInterval(0L);
        try {
            client.connect(opts);
            JSONObject status = new JSONObject();
            status.put("status", "online");
            status.put("vehicle_id", creds.vehicleId);
            // Unix time in seconds.
            status.put("timestamp", System.currentTimeMillis() / 1000);
            MqttMessage msg = new MqttMessage(status.toString().getBytes(StandardCharsets.UTF_8));
            msg.setQos(MQTT_QOS_STATUS);
            client.publish(creds.statusTopic, msg);
            // Brief pause before disconnecting
            try {
                // The interrupt flag is restored so the executor thread still sees the
                // interruption.
                Thread.sleep(2000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        } catch (JSONException e) {
            // Wrapped so the caller reports it with the network error message.
            throw new IOException("Failed to build status payload", e);
        } finally {
            try {
                // Disconnect only when connected, but close in every case; cleanup errors are
                // swallowed so any earlier exception is the one that propagates.
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
            } catch (MqttException ignored) {}
        }
    }

    private static JSONObject postJson(String urlStr, JSONObject payload) throws IOException, JSONException {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            // Writing the body sends the request; getResponseCode then waits for the status line.
            connection.getOutputStream().write(body);
            int code = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null; readAll then gives an
            // empty body.
            byte[] resp = readAll(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            String s = new String(resp, StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                Log.w(TAG, "enroll HTTP " + code);
                throw new IOException("Enrollment failed (" + code + "): " + s);
            }
            // A 2xx body that is not a JSON object throws JSONException.
            return new JSONObject(s);
        } finally {
            connection.disconnect();
        }
    }

    private void fail(String message) {
        // Status is emitted on the calling worker thread; only the listener and Toast are posted
        // to the main thread.
        emitTelemetryProvisioningStatus(TelemetryStreamStatusNotifier.PROVISIONING_FAILED, false);
        // Toast needs a thread with a looper, so both it and the listener run on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onFailure(message);
            }
            if (showToasts) {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doneOk(String vehicleName, String vehicleId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSuccess(vehicleName, vehicleId);
            }
            if (showToasts) {
                Toast.makeText(appContext, "Provisioned: " + vehicleName, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads until end of stream in 4096-byte chunks; a null stream yields an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) != -1) {
            bo.write(buf, 0, r);
        }
        return bo.toByteArray();
    }

    /**
     * Returns the first argument that is neither null nor empty, else null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }
        if (b != null && !b.isEmpty()) {
            return b;
        }
        return null;
    }

    private static String normalizeApiBase(String api) {
        if (api == null || api.isEmpty()) {
            return null;
        }
        String trimmed = api.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        try {
            URL url = new URL(trimmed);
            String host = url.getHost();
            if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
                String path = url.getPath();
                String q = url.getQuery();
                String file = q != null ? (path + "?" + q) : path;
                return new URL("https", DEFAULT_SERVER_HOST, 443, file).toString();
            }
            if ("http".equalsIgnoreCase(url.getProtocol())) {
                int port = url.getPort();
                if (port == -1) {
                    port = 443;
                }
                String path = url.getPath();
                String q = url.getQuery();
                String file = q != null ? (path + "?" + q) : path;
                // Upgrade plain HTTP to HTTPS
                return new URL("https", host, port, file).toString();
            }
            // Non-HTTP schemes, such as an existing https URL, pass through with only slashes
            // stripped.
            return trimmed;
        } catch (Exception e) {
            Log.w(TAG, "Bad API URL, using as-is: " + trimmed, e);
            // An unparsable value is still returned trimmed, so the request fails later with a
            // network error rather than here.
            return trimmed;
        }
    }

    /** Replaces an empty, loopback or {@code mosquitto} broker name with the default host. */
    private static String resolveMqttHost(String broker) {
        if (broker == null) {
            return DEFAULT_SERVER_HOST;
        }
        String b = broker.trim();
        // Comparisons use the trimmed name, so " localhost " also maps to the default host.
        if (b.isEmpty() || "localhost".equalsIgnoreCase(b) || "127.0.0.1".equals(b)
                || "mosquitto".equalsIgnoreCase(b)) {
            return DEFAULT_SERVER_HOST;
        }
        return b;
    }
}
