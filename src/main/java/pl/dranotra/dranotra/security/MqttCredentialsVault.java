/*
 * Persists one MqttCredentials in a private preferences file and rebuilds it on load. A
 * process-wide generation counter marks every change: store and clear commit synchronously and
 * then bump it, so a holder of an older generation() value can tell the stored set has changed.
 * load, store and clear run one at a time on the class lock.
 */
package pl.dranotra.dranotra.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the enrollment credentials in the app's private storage, so they survive a restart.
 */
public final class MqttCredentialsVault {

    private static final String PREFS = "mqtt_credentials";

    /** Changes on every store and clear, so a running session can tell it is stale. */
    private static final AtomicLong GENERATION = new AtomicLong();

    private MqttCredentialsVault() {
    }

    private static SharedPreferences prefs(Context context) {
        // Any context of the app reaches the same file, because the name and mode are fixed.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void store(Context context, MqttCredentials c) {
        prefs(context).edit()
                .putString("api", c.api)
                .putString("vehicleId", c.vehicleId)
                .putString("mqttBroker", c.mqttBroker)
                .putInt("mqttPort", c.mqttPort)
                .putString("telemetryTopic", c.telemetryTopic)
                .putString("statusTopic", c.statusTopic)
                .putString("privateKeyPem", c.privateKeyPem)
                .putString("certificatePem", c.certificatePem)
                .putString("deviceCaPem", c.deviceCaPem)
                .putString("mqttServerCaPem", c.mqttServerCaPem)
                .putString("mqttPassword", c.mqttPassword)
                .commit();
        // Bumped only after commit returns, so whoever reads the new generation also finds the new
        // values stored.
        GENERATION.incrementAndGet();
    }

    /** Returns null while nothing is stored. */
    public static synchronized MqttCredentials load(Context context) {
        SharedPreferences p = prefs(context);
        // vehicleId alone marks presence. After clear it is gone, so load returns null.
        if (!p.contains("vehicleId")) return null;
        return new MqttCredentials(
                p.getString("api", null),
                p.getString("vehicleId", null),
                p.getString("mqttBroker", null),
                p.getInt("mqttPort", 0),
                p.getString("telemetryTopic", null),
                p.getString("statusTopic", null),
                p.getString("privateKeyPem", null),
                p.getString("certificatePem", null),
                p.getString("deviceCaPem", null),
                p.getString("mqttServerCaPem", null),
                p.getString("mqttPassword", null));
    }

    public static synchronized void clear(Context context) {
        prefs(context).edit().clear().commit();
        GENERATION.incrementAndGet();
    }

    /**
     * A plain atomic read is enough: a session started at generation 3 knows it is stale once this
     * returns 4.
     */
    public static long generation() {
        return GENERATION.get();
    }
}
