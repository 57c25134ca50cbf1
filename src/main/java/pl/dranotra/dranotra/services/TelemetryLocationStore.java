/*
 * A process-wide singleton keeps the latest position sample from each of two sources in atomic
 * references. Producers on any thread replace a whole immutable sample, and readers get a
 * consistent one without locking. Each update is stamped with elapsedRealtime, and selectPreferred
 * returns the UBX sample when it is fresh enough, otherwise a fresh fused sample, otherwise null.
 */
package pl.dranotra.dranotra.services;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores the most recent location per source plus a source label.
 * Producers push updates here; consumers read by picking the freshest acceptable source, preferring UBX.
 */
public final class TelemetryLocationStore {

    public enum Source {
        UBX,
        ANDROID_FUSED
    }

    /**
     * Immutable once built; speedKmh may be null when the producer has no speed.
     */
    public static final class TelemetrySample {
        public final Source source;
        public final double lat;
        public final double lon;
        public final Double speedKmh;
        /**
         * Uses the monotonic elapsedRealtime clock, so wall-clock changes never affect freshness;
         * callers must pass nowMs from the same clock.
         */
        public final long receivedAtElapsedMs;

        TelemetrySample(Source source, double lat, double lon, Double speedKmh, long receivedAtElapsedMs) {
            this.source = source;
            this.lat = lat;
            this.lon = lon;
            this.speedKmh = speedKmh;
            this.receivedAtElapsedMs = receivedAtElapsedMs;
        }
    }

    private static final TelemetryLocationStore INSTANCE = new TelemetryLocationStore();

    public static TelemetryLocationStore getInstance() {
        return INSTANCE;
    }

    private final AtomicReference<TelemetrySample> ubxSample = new AtomicReference<>();
    private final AtomicReference<TelemetrySample> androidFusedSample = new AtomicReference<>();

    private TelemetryLocationStore() {}

    public void updateUbx(double lat, double lon, Double speedKmh) {
        ubxSample.set(new TelemetrySample(Source.UBX, lat, lon, speedKmh, SystemClock.elapsedRealtime()));
    }

    public void updateAndroidFused(double lat, double lon, Double speedKmh) {
        androidFusedSample.set(new TelemetrySample(Source.ANDROID_FUSED, lat, lon, speedKmh, SystemClock.elapsedRealtime()));
    }

    /**
     * Clears UBX sample so selection will fall back to ANDROID_FUSED.
     */
    public void invalidateUbx() {
        // Unlike an update, this needs no timestamp; the next updateUbx restores UBX as the
        // preferred source.
        ubxSample.set(null);
    }

    /**
     * The age limit is inclusive. Example: ubxTimeoutMs=2000 with a UBX sample 2500 ms old skips
     * UBX; androidTimeoutMs=5000 with a fused sample 500 ms old returns the fused sample.
     */
    public TelemetrySample selectPreferred(long nowMs, long ubxTimeoutMs, long androidTimeoutMs) {
        TelemetrySample ubx = ubxSample.get();
        if (ubx != null && (nowMs - ubx.receivedAtElapsedMs) <= ubxTimeoutMs) {
            return ubx;
        }
        TelemetrySample android = androidFusedSample.get();
        if (android != null && (nowMs - android.receivedAtElapsedMs) <= androidTimeoutMs) {
            return android;
        }
        return null;
    }
}
