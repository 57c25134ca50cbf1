/*
 * Sends vehicle position over MQTT v5 with mutual TLS, connecting lazily when publishLatLon or
 * start runs. ensureStarted checks the current session against the credentials vault generation
 * and retries at most once every 30 seconds. startInternal loads credentials, connects, and
 * publishes an online status before it installs the client. Publishing is throttled to one message
 * per second. A failure tears the session down so a later call reconnects, and a not-authorized
 * reason code also wipes the stored credentials. The client, topic and generation are read and
 * written under this object's monitor, and status changes go to the optional notifier.
 */
package pl.dranotra.dranotra.mqtt;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.security.MqttCredentials;
import pl.dranotra.dranotra.security.MqttCredentialsVault;
import pl.dranotra.dranotra.security.MtlsHelper;
import pl.dranotra.dranotra.services.TelemetryStreamStatusNotifier;

/**
 * Publishes {@code { lat, lon, ts, speed }} telemetry over MQTT using mTLS credentials from provisioning.
 */
public final class VehicleTelemetryPublisher {
    private static final String TAG = "VehicleTelemetryPub";
    /** Minimum delay between connection attempts. */
    private static final long START_RETRY_BACKOFF_MS = 30_000L;
    /**
     * The first publish always passes, because lastPublishMs starts at 0. After a publish at t=0,
     * calls at 400 ms are dropped and a call at 1000 ms goes out, since the gap is no longer below
     * 1000.
     */
    private static final long PUBLISH_MIN_INTERVAL_MS = 1_000L;
    /**
     * QoS 2 asks for exactly-once delivery of each position message.
     */
    private static final int MQTT_QOS_TELEMETRY = 2;
    /**
     * 135 is the MQTT v5 reason code for "Not authorized".
     */
    private static final int MQTT_RC_NOT_AUTHORIZED = 135;

    private final Context appContext;
    private final TelemetryStreamStatusNotifier streamStatusNotifier;

    private MqttClient client;
    private String telemetryTopic;
    /**
     * The value -1 means no session has recorded a vault generation yet; each teardown path that
     * clears the session sets it back to -1.
     */
    private long credentialsGeneration = -1;
    private long lastStartAttemptMs;
    private long lastPublishMs;

    public VehicleTelemetryPublisher(Context context) {
        this(context, null);
    }

    public VehicleTelemetryPublisher(Context context, TelemetryStreamStatusNotifier streamStatusNotifier) {
        // Keeps the application context rather than the context passed in, because it is used
        // later to load and clear credentials.
        this.appContext = context.getApplicationContext();
        this.streamStatusNotifier = streamStatusNotifier;
    }

    /**
     * Connects to the broker if not already connected.
     */
    public void start() {
        // The boolean result is dropped; the call does nothing if a start was tried less than 30
        // seconds ago.
        ensureStarted();
    }

    /**
     * Fields are cleared in finally so that a later start builds a new client even if disconnect
     * threw. lastStartAttemptMs is left as it is, so the retry backoff still applies afterwards.
     */
    public synchronized void stop() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            Log.w(TAG, "MQTT disconnect failed", e);
        } finally {
            client = null;
            telemetryTopic = null;
        }
        if (streamStatusNotifier != null) {
            streamStatusNotifier.setTelemetryOnline(false);
        }
    }

    public void publishLatLon(double lat, double lon, Double speed) {
        if (!ensureStarted()) {
            return;
        }
        final MqttClient localClient;
        final String topic;
        // Both fields are read together under the lock, so a teardown on another thread cannot
        // leave a client paired with a cleared topic.
        synchronized (this) {
            localClient = client;
            topic = telemetryTopic;
        }
        if (localClient == null || topic == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastPublishMs < PUBLISH_MIN_INTERVAL_MS) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // Instant.toString gives an ISO-8601 UTC timestamp, unlike the epoch seconds used in
            // the online status.
            json.put("ts", Instant.now().toString());
            json.put("lat", lat);
            json.put("lon", lon);
            // A null speed leaves the "speed" key out of the JSON rather than writing null.
            if (speed != null) {
                json.put("speed", speed);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build telemetry payload", e);
            return;
        }

        try {
            MqttMessage message =
                    new MqttMessage(json.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(MQTT_QOS_TELEMETRY);
            localClient.publish(topic, message);
            // If the connection dropped during publish, the call is treated as a failure:
            // lastPublishMs is not advanced and the catch below tears the session down.
            if (!localClient.isConnected()) {
                throw new MqttException(new Throwable("disconnected after publish"));
            }
            // The throttle window starts only after a publish that succeeded, so a failed send
            // does not hold back the next attempt.
            lastPublishMs = now;
            if (streamStatusNotifier != null) {
                streamStatusNotifier.setTelemetryOnline(true);
            }
            Log.i(TAG, "telemetry publish ok topic=" + topic);
        } catch (MqttException e) {
            Log.e(TAG, "MQTT publish failed", e);
            // handleAuthRevoked clears the client itself and reports a provisioning status, so the
            // general teardown is skipped.
            if (isNotAuthorized(e)) {
                handleAuthRevoked();
                return;
            }
            disconnectAndClearClient();
        }
    }

    private void disconnectAndClearClient() {
        disconnectAndClearClient(true);
    }

    /** @param notifyOffline false when caller will emit a different status (e.g. auth revoked). */
    private void disconnectAndClearClient(boolean notifyOffline) {
        synchronized (this) {
            MqttClient old = client;
            client = null;
            telemetryTopic = null;
            credentialsGeneration = -1;
            if (old != null) {
                try {
                    if (old.isConnected()) {
                        old.disconnect();
                    }
                } catch (MqttException ignored) {
                }
            }
        }
        if (notifyOffline && streamStatusNotifier != null) {
            streamStatusNotifier.setTelemetryOnline(false);
        }
    }

    private boolean isNotAuthorized(MqttException e) {
        return e != null && e.getReasonCode() == MQTT_RC_NOT_AUTHORIZED;
    }

    /**
     * After the vault is cleared, startInternal finds no credentials and fails with
     * IllegalStateException until the device is provisioned again. The plain offline signal is
     * suppressed and replaced by one combined provisioning-inactive, telemetry-offline update.
     */
    private void handleAuthRevoked() {
        Log.w(TAG, "MQTT authorization rejected; clearing provisioning bundle");
        MqttCredentialsVault.clear(appContext);
        disconnectAndClearClient(false);
        if (streamStatusNotifier != null) {
            streamStatusNotifier.emitProvisioningAndTelemetry(TelemetryStreamStatusNotifier.PROVISIONING_INACTIVE, false);
        }
    }

    /**
     * Returns true either for a connected session built from the current vault generation or after
     * a new start that succeeded. When the generation changed, it drops the old session and zeroes
     * lastStartAttemptMs so the reconnect skips the backoff.
     */
    private boolean ensureStarted() {
        synchronized (this) {
            if (client != null && client.isConnected()) {
                if (MqttCredentialsVault.generation() == credentialsGeneration) {
                    return true;
                }
                Log.i(TAG, "Credentials changed (re-provisioned), disconnecting old session");
                try {
                    client.disconnect();
                } catch (MqttException ignored) {
                }
                client = null;
                telemetryTopic = null;
                lastStartAttemptMs = 0;
                if (streamStatusNotifier != null) {
                    streamStatusNotifier.setTelemetryOnline(false);
                }
            }
        }
        long now = System.currentTimeMillis();
        // The attempt time is stamped before trying, whether or not the start succeeds. Example:
        // an attempt at t=0 means every call before t=30000 returns false, and the next try
        // happens at or after 30000 ms.
        if (now - lastStartAttemptMs < START_RETRY_BACKOFF_MS) {
            return false;
        }
        lastStartAttemptMs = now;
        try {
            startInternal();
            return true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Start skipped: " + e.getMessage());
            synchronized (this) {
                client = null;
            }
            if (streamStatusNotifier != null) {
                streamStatusNotifier.setTelemetryOnline(false);
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Start failed", e);
            synchronized (this) {
                client = null;
            }
            if (streamStatusNotifier != null) {
                streamStatusNotifier.setTelemetryOnline(false);
            }
            return false;
        }
    }

    /**
     * The steps run in a fixed order: load credentials, build the TLS factory, connect, publish
     * the online status, and only then publish the client into the shared fields. This way callers
     * never see a client that has not finished starting.
     */
    private void startInternal() throws IOException, GeneralSecurityException, MqttException, JSONException {
        MqttCredentials credentials = MqttCredentialsVault.load(appContext);
        if (credentials == null) {
            Log.w(TAG, "No stored enrollment bundle; provisioning required.");
            throw new IllegalStateException("No stored enrollment bundle");
        }
        // Vehicle-scoped client authenticated with mTLS.
        SSLSocketFactory sslSocketFactory =
                MtlsHelper.buildSocketFactory(
                        credentials.privateKeyPem,
                        credentials.certificatePem,
                        credentials.mqttServerCaPem
                );
        // Example: vehicleId "ab12cd34-ef56" becomes "ab12cd34ef56", giving client id
        // "vehicle-ab12cd34". An id with fewer than 8 characters once hyphens are removed, such as
        // "a-b", keeps its hyphens and gives "vehicle-a-b".
        String rawVid = credentials.vehicleId.replace("-", "");
        String clientId = rawVid.length() >= 8 ? "vehicle-" + rawVid.substring(0, 8) : "vehicle-" + credentials.vehicleId;
        String serverUri = "ssl://" + credentials.mqttBroker + ":" + credentials.mqttPort;

        MqttClient newClient =
                new MqttClient(
                        serverUri,
                        clientId,
                        new MemoryPersistence()
                );
        MqttConnectionOptions options = new MqttConnectionOptions();
        // The broker also receives the vehicle id and password as username and password, in
        // addition to the client certificate sent by the socket factory.
        options.setUserName(credentials.vehicleId);
        options.setPassword(credentials.mqttPassword.getBytes(StandardCharsets.UTF_8));
        options.setSocketFactory(sslSocketFactory);
        options.setHttpsHostnameVerificationEnabled(true);
        // Both values are in seconds: at most 15 s to connect, and a keepalive ping every 30 s.
        options.setConnectionTimeout(15);
        options.setKeepAliveInterval(30);
        // Automatic reconnect is off, so reconnecting happens only through ensureStarted and its
        // backoff. Clean start with zero session expiry means the broker keeps no session, which
        // matches the in-memory persistence.
        options.setAutomaticReconnect(false);
        options.setCleanStart(true);
        options.setSessionExpiryInterval(0L);

        newClient.setCallback(
                new MqttCallback() {
                    @Override
                    public void disconnected(MqttDisconnectResponse response) {
                        Log.w(TAG, "disconnected reason=" + response.getReasonString());
                        // A client is torn down only if it is still the one installed, so a late
                        // callback from a replaced client cannot clear a newer session.
                        if (isActiveClient(newClient)) {
                            disconnectAndClearClient();
                        }
                    }

                    @Override
                    public void mqttErrorOccurred(MqttException exception) {
                        Log.w(TAG, "mqttErrorOccurred", exception);
                        // An authorization error clears the credentials even if this client is no
                        // longer the active one.
                        if (isNotAuthorized(exception)) {
                            handleAuthRevoked();
                            return;
                        }
                        if (isActiveClient(newClient)) {
                            disconnectAndClearClient();
                        }
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // Telemetry is outbound only.
                    }

                    @Override
                    public void deliveryComplete(IMqttToken token) {
                    }

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        Log.i(TAG, "connectComplete reconnect=" + reconnect + " serverURI=" + serverURI);
                    }

                    @Override
                    public void authPacketArrived(int reasonCode, MqttProperties properties) {
                        Log.i(TAG, "authPacketArrived reasonCode=" + reasonCode);
                    }
                }
        );

        try {
            newClient.connect(options);
            // If connect or the online message fails, the connection and the client are closed and
            // the exception rethrown, so ensureStarted() treats the start as failed.
            publishOnlineStatus(
                    newClient, credentials.statusTopic, credentials.vehicleId);
        } catch (Exception e) {
            // On failure the client is disconnected and closed, and any cleanup error is
            // swallowed, so the exception thrown again is the original one.
            try {
                if (newClient.isConnected()) {
                    newClient.disconnect();
                }
                newClient.close();
            } catch (MqttException ignored) {
            }
            throw e;
        }

        synchronized (this) {
            client = newClient;
            telemetryTopic = credentials.telemetryTopic;
            // The generation recorded here is what ensureStarted later compares against to notice
            // that the device was provisioned again.
            credentialsGeneration = MqttCredentialsVault.generation();
        }
        Log.i(
                TAG,
                "MQTT connected (mTLS); broker="
                        + credentials.mqttBroker
                        + ":"
                        + credentials.mqttPort
                        + " vehicle="
                        + credentials.vehicleId
                        + " telemetry="
                        + credentials.telemetryTopic
        );
    }

    /**
     * Compares by identity under the lock, so the result reflects the currently installed client.
     */
    private synchronized boolean isActiveClient(MqttClient candidate) {
        return candidate != null && candidate == client;
    }

    private void publishOnlineStatus(
            MqttClient newClient,
            String statusTopic,
            String vehicleId
    ) throws MqttException, JSONException {
        JSONObject onlinePayload = new JSONObject();
        onlinePayload.put("status", "online");
        onlinePayload.put("vehicle_id", vehicleId);
        // The timestamp is Unix epoch seconds. The status uses QoS 1 (at least once), while
        // telemetry uses QoS 2.
        onlinePayload.put("timestamp", System.currentTimeMillis() / 1000L);
        MqttMessage onlineMessage = new MqttMessage(
                onlinePayload.toString().getBytes(StandardCharsets.UTF_8)
        );
        onlineMessage.setQos(1);
        newClient.publish(statusTopic, onlineMessage);
    }
}
