/*
 * Starts fused location updates on a private worker thread, writes each fix into the shared
 * TelemetryLocationStore, and every two seconds takes the preferred sample from that store to log
 * and pass to a VehicleTelemetryPublisher. start() builds the worker thread, location callback,
 * publisher and repeating task, and stop() removes them and nulls their references so a later
 * start() builds fresh ones. The running flag and publisher reference are volatile because the
 * worker thread reads them while start() and stop() write them from the caller's thread.
 */
package pl.dranotra.dranotra.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import pl.dranotra.dranotra.mqtt.VehicleTelemetryPublisher;

/**
 * Manages Android fused-provider location updates and periodically forwards the preferred
 * sample to {@link VehicleTelemetryPublisher}.
 */
final class FusedTelemetryController {

    private static final String TAG = "FusedTelemetryCtrl";
    /**
     * Serves both as the period of the log-and-publish task and as the interval requested from the
     * fused provider.
     */
    private static final long LOG_INTERVAL_MS = 2000L;
    /**
     * Age limits in milliseconds, one per sample source, handed to selectPreferred and measured on
     * the elapsedRealtime clock.
     */
    private static final long UBX_STALE_MS = 5000L;
    private static final long ANDROID_FUSED_STALE_MS = 10000L;

    private final Context appContext;
    private final TelemetryStreamStatusNotifier streamStatusNotifier;
    private volatile boolean running;

    private final TelemetryLocationStore telemetryLocationStore = TelemetryLocationStore.getInstance();
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private HandlerThread workerThread;
    private Handler logHandler;
    private volatile VehicleTelemetryPublisher telemetryPublisher;

    FusedTelemetryController(Context context,
                             TelemetryStreamStatusNotifier streamStatusNotifier) {
        this.appContext = context.getApplicationContext();
        this.streamStatusNotifier = streamStatusNotifier;
    }

    boolean isRunning() {
        return running;
    }

    void start() {
        // A second start() while running returns here, so no second worker thread, callback or
        // publisher is created.
        if (running) {
            return;
        }

        // Without fine or coarse permission, running stays false and nothing is allocated, so
        // stop() has nothing to release.
        if (!hasLocationPermission()) {
            Log.w(TAG, "Location permission missing; telemetry not started.");
            return;
        }

        running = true;
        // One worker thread hosts both the location callbacks and the repeating task, so the two
        // never run at the same time.
        workerThread = new HandlerThread("FusedTelemetryWorker");
        workerThread.start();
        logHandler = new Handler(workerThread.getLooper());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location l = locationResult.getLastLocation();
                if (l == null) {
                    return;
                }
                lastLocation = l;
                Double speedKmh = null;
                if (l.hasSpeed()) {
                    // The provider reports metres per second, and 3.6 converts to km/h: 10 m/s
                    // gives 36 km/h; without a speed the store receives null.
                    speedKmh = (double) (l.getSpeed() * 3.6f);
                }
                telemetryLocationStore.updateAndroidFused(l.getLatitude(), l.getLongitude(), speedKmh);
            }
        };

        startLocationUpdates();

        // stop() nulls the publisher, so each start after a stop creates a new one;
        // publisher.start() is posted to run on the worker thread.
        if (telemetryPublisher == null) {
            VehicleTelemetryPublisher publisher = new VehicleTelemetryPublisher(appContext, streamStatusNotifier);
            telemetryPublisher = publisher;
            logHandler.post(() -> {
                publisher.start();
                // A stop() that came while this start ran has already stopped the publisher, so
                // what the start opened is closed here.
                if (!running) {
                    publisher.stop();
                }
            });
        }

        // Removing before posting keeps a single copy of the task in the queue.
        logHandler.removeCallbacks(logLocationTask);
        logHandler.post(logLocationTask);
    }

    private Location lastLocation;

    void stop() {
        // Clearing the flag first makes the queued task and the deferred publisher start see the
        // stop on the worker thread.
        running = false;

        if (logHandler != null) {
            logHandler.removeCallbacks(logLocationTask);
        }

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        if (workerThread != null) {
            // quitSafely still runs messages already due, but the task then sees running false and
            // does not repost itself.
            workerThread.quitSafely();
            workerThread = null;
        }
        logHandler = null;
        fusedLocationClient = null;
        locationCallback = null;
        lastLocation = null;

        if (telemetryPublisher != null) {
            telemetryPublisher.stop();
            telemetryPublisher = null;
        }
    }

    private final Runnable logLocationTask = new Runnable() {
        @Override
        public void run() {
            // A local copy is used because stop() can null the field from another thread while
            // this runs.
            Handler h = logHandler;
            if (!running || h == null) {
                return;
            }
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // sample ages stay consistent.
            long nowMs = SystemClock.elapsedRealtime();
            TelemetryLocationStore.TelemetrySample sample =
                    telemetryLocationStore.selectPreferred(nowMs, UBX_STALE_MS, ANDROID_FUSED_STALE_MS);

            if (sample != null) {
                if (sample.speedKmh != null) {
                    Log.i(TAG, "src=" + sample.source
                            + ", lat=" + sample.lat
                            + ", lon=" + sample.lon
                            + ", speed_kmh=" + sample.speedKmh);
                } else {
                    Log.i(TAG, "src=" + sample.source + ", lat=" + sample.lat + ", lon=" + sample.lon);
                }

                VehicleTelemetryPublisher publisher = telemetryPublisher;
                if (publisher != null) {
                    publisher.publishLatLon(sample.lat, sample.lon, sample.speedKmh);
                }
            } else {
                Log.i(TAG, "lat/lon unavailable yet");
            }

            // The task reschedules itself; the chain ends once running is false or the handler is
            // gone.
            h.postDelayed(this, LOG_INTERVAL_MS);
        }
    };

    private boolean hasLocationPermission() {
        boolean fineLocation = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        return fineLocation || coarseLocation;
    }

    private void startLocationUpdates() {
        if (!hasLocationPermission()) {
            Log.w(TAG, "Location permission missing. Cannot start fused location updates.");
            return;
        }

        // Needs the worker thread that start() created; without it no request is made.
        final HandlerThread thread = workerThread;
        if (thread == null) {
            return;
        }

        // Asks for high accuracy every 2000 ms but accepts fixes as often as every 1000 ms,
        // without waiting for an accurate first fix.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                LOG_INTERVAL_MS
        )
                .setMinUpdateIntervalMillis(1000L)
                .setWaitForAccurateLocation(false)
                .build();

        try {
            // Callbacks are delivered on the worker thread's looper rather than the main thread.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, thread.getLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "Location permission revoked while requesting fused updates", e);
        }
    }
}
