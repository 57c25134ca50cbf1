/*
 * Gathers vehicle, GNSS, IMU and steer encoder readings sent as messages to its own looper thread,
 * and turns them into a streamer message. While streaming is on, a one-thread scheduled executor
 * runs UiUpdate every 100 ms. Each tick takes a locked snapshot of the vehicle and IMU, or one
 * line of a simulation file. It computes the compensated pose, sends the message to the dispatcher
 * handler, and may also send a steer encoder offset. Message handling and the ticks run on
 * different threads, so the vehicle, IMU and encoder fields share three locks taken in a fixed
 * order. Callers start() the thread, fetch its handler with getHandler, and set the dispatcher
 * handler before sending START_STREAMING.
 */
package pl.dranotra.dranotra.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.core.DranotraStreamerMsg;
import pl.dranotra.dranotra.drivers.AccelDummyWrapper;
import pl.dranotra.dranotra.misc.CompensatorDeprecated;
import pl.dranotra.dranotra.misc.PermLog;
import pl.dranotra.dranotra.misc.SimpleKalman;
import pl.dranotra.dranotra.misc.Vehicle;
import pl.dranotra.dranotra.misc.VehicleSettings;
import pl.dranotra.dranotra.steer.AnalyticSteerAngle;
import pl.dranotra.dranotra.steer.EncoderFusion;

/**
 * HandlerThread for doing periodic (100 ms) streamer updates.
 */
public class PeriodicStreamerHandlerThread extends HandlerThread {

    /**
     * Used only to find the app's external files directory, where the log and simulation files
     * live.
     */
    private final Context ctx;

    private static final String TAG = "PeriodicStreamerHandler";
    /**
     * Assigned in onLooperPrepared on this thread; getHandler waits on this object's monitor until
     * it is set.
     */
    private CustomHandler mHandler;

    /**
     * Status fields are set by the handler thread and pose fields by each tick; getMessage is read
     * once per tick.
     */
    private final DranotraStreamerMsg dranotraStreamerMsg = new DranotraStreamerMsg();

    /**
     * Holds zero settings until a VEHICLE_SET_DIMENSIONS message replaces the whole object;
     * guarded by vehicleLock.
     */
    private Vehicle vehicle = new Vehicle(new VehicleSettings(0.0, 0.0, 0.0, 0.0));
    /**
     * Latest accelerometer sample, guarded by imuLock; null means the IMU is not started, and
     * samples that arrive while it is null are dropped.
     */
    private AccelDummyWrapper accelDummyWrapper = null;

    private final AnalyticSteerAngle analyticSteerAngle = new AnalyticSteerAngle();
    private final CompensatorDeprecated compensatorDeprecated = new CompensatorDeprecated();

    /**
     * Fed the raw encoder once per tick in getSteerOffset, whether or not the vehicle moved.
     */
    private final SimpleKalman simpleKalmanEncoder = new SimpleKalman(0.0, 0.00001, 0.02);
    /**
     * Smooths the error from fusionFilterEncoder; its output is the offset sent to the steer
     * motor.
     */
    private final SimpleKalman simpleKalmanEncoderError = new SimpleKalman(0.0, 0.00001, 0.02);
    /**
     * Smooths the steer angle computed from position and heading before it is turned into an
     * encoder value.
     */
    private final SimpleKalman simpleKalmanSteer = new SimpleKalman(0.0, 0.00015, 0.02);
    /**
     * Combines the filtered current encoder with the encoder derived from the map to produce an
     * encoder error.
     */
    private final EncoderFusion fusionFilterEncoder = new EncoderFusion(
        0.0,
        0.0005,
        0.02
    );

    /**
     * encoder is the raw value from STEER_SET_ENCODER, written under encoderLock; encoderK is the
     * output of simpleKalmanEncoder for it, updated each tick.
     */
    private int encoder, encoderK;

    /**
     * Set by initDataFiles only when feedFromFile is true; while non-null, every tick takes its
     * input from the next file line instead of the live fields.
     */
    private BufferedReader brLogFile = null;  // will be non-null if reading from log

    /* Debbuging */
    private static final boolean logToPermFile = false; // If true, log data to file
    /**
     * With both flags false, initDataFiles opens no files, and each tick returns before the
     * logging step.
     */
    private static final boolean feedFromFile = false; // If true, read data from file (simulator)

    /* Constants */
    private static final String TAG_FEED = TAG + "_Feed";
    /**
     * With UPDATE_UI_DELAY at 0, the first tick runs as soon as streaming starts, then every 100
     * ms.
     */
    private static final long UPDATE_UI_PERIOD = 100; // Time between update UI calls in ms
    private static final long UPDATE_UI_DELAY = 0; // Initial delay for first update in ms
    /**
     * Map encoders whose absolute value is above this skip fusion and yield no offset: 3000
     * passes, while -9000 gives null.
     */
    private static final long ENCODER_THRESHOLD = 7500;

    /* Handlers */
    @Nullable
    private Handler dispatcherHandler;

    /* Variables */
    private File dataLogfile;

    /* Locks */
    /* If many locks is taken, they should be taken in the following order:
     * 1) imuLock
     * 2) vehicleLock
     * 3) encoderLock
     */
    private final Object imuLock = new Object();
    private final Object vehicleLock = new Object();
    private final Object encoderLock = new Object();

    /* Periodic Threads */
    @NonNull
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Read and written only on this handler thread through start and stop messages; it keeps a
     * second START_STREAMING from scheduling a second task.
     */
    private boolean uiUpdateStarted = false;
    /**
     * Future of the current periodic task; it is cancelled by stopUpdateUI.
     */
    private ScheduledFuture<?> uiUpdateFuture;

    /**
     * One executor thread means ticks never overlap one another; the shutdown policy stops delayed
     * tasks from running once the executor is shut down.
     */
    public PeriodicStreamerHandlerThread(Context ctx) {
        super(TAG, Process.THREAD_PRIORITY_DEFAULT);
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.ctx = ctx;
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop re-checks after every wakeup, so spurious wakeups do not end the wait, and
        // isAlive ends it if the thread has stopped.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and whatever mHandler holds is
                // returned, possibly null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    /**
     * Target of the STREAM_DATA_UDP and SET_ENCODER_OFFSET messages sent by every tick.
     */
    public void setDispatcherHandler(@Nullable Handler handler) {
        dispatcherHandler = handler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is bound to this thread's looper here, so getHandler waits until the looper
        // has been prepared.
        synchronized (this) {
            // Created and published under this object's monitor, and notifyAll wakes every caller
            // blocked in getHandler.
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    /**
     * The thread is held by a WeakReference, so this handler does not keep it reachable; messages
     * are ignored once it has been collected.
     */
    private static class CustomHandler extends Handler {

        private final WeakReference<PeriodicStreamerHandlerThread> periodicStreamerHandlerThreadWeakReference;

        public CustomHandler(PeriodicStreamerHandlerThread periodicStreamerHandlerThread) {
            // Looper.myLooper() is this thread's looper, because the constructor runs inside
            // onLooperPrepared.
            super(Looper.myLooper());
            periodicStreamerHandlerThreadWeakReference = new WeakReference<>(periodicStreamerHandlerThread);
        }

        @Override
        public void handleMessage(Message msg) {
            PeriodicStreamerHandlerThread updateUiThread = periodicStreamerHandlerThreadWeakReference.get();
            if (updateUiThread == null) return;

            // Vehicle, IMU and encoder updates take the same lock the tick reads them under;
            // status values go straight into dranotraStreamerMsg, and unknown codes are ignored.
            switch (msg.what) {
                case Constants.PERIODIC_STREAMER_THREAD.STOP_STREAMING:
                    updateUiThread.stopUpdateUI();
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.START_STREAMING:
                    updateUiThread.startUpdateUI();
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.STOP_THIS:
                    updateUiThread.stopUpdateUI();
                    // The thread is being shut down, so the executor goes too.
                    updateUiThread.scheduledThreadPoolExecutor.shutdown();
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_DIMENSIONS:
                    // String.valueOf turns a null obj into the text null, which fails JSON parsing
                    // and is only logged.
                    updateUiThread.vehicleSetDimensions(String.valueOf(msg.obj));
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.GNSS_SET_STATUS:
                    updateUiThread.dranotraStreamerMsg.setGnssStatus((String) msg.obj);
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_AZIMUTH:
                    synchronized (updateUiThread.vehicleLock) {
                        // msg.obj must be a Double here and in the other Double cases; any other
                        // type throws ClassCastException on this thread.
                        updateUiThread.vehicle.setAzimuth((Double) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.GNSS_SET_DOP:
                    updateUiThread.dranotraStreamerMsg.setDOP((Double) msg.obj);
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_GROUND_SPEED:
                    synchronized (updateUiThread.vehicleLock) {
                        updateUiThread.vehicle.setGroundSpeed((Double) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_ANTENNA_X_GNSS:
                    synchronized (updateUiThread.vehicleLock) {
                        updateUiThread.vehicle.setAntennaXGNSS((Double) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_ANTENNA_Y_GNSS:
                    synchronized (updateUiThread.vehicleLock) {
                        updateUiThread.vehicle.setAntennaYGNSS((Double) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_ANTENNA_ALT_GNSS:
                    synchronized (updateUiThread.vehicleLock) {
                        updateUiThread.vehicle.setAntennaAltGNSS((Double) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.GNSS_DISCONNECTED:
                    updateUiThread.dranotraStreamerMsg.setGnssDisconnected();
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.IMU_SET_XYZ:
                    synchronized (updateUiThread.imuLock) {
                        // The sample's values are copied into the existing wrapper, so no
                        // reference from the message is kept.
                        updateUiThread.setAccelDummyWrapperData((AccelDummyWrapper) msg.obj);
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.VEHICLE_SET_REVERSE_GEAR:
                    updateUiThread.dranotraStreamerMsg.setReverseGear((Boolean) msg.obj);
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.STEER_SET_ENCODER:
                    synchronized (updateUiThread.encoderLock) {
                        // Unboxing needs an Integer in msg.obj; null would throw
                        // NullPointerException.
                        updateUiThread.encoder = (int) msg.obj;
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.SWITCH_SET_STATUS:
                    updateUiThread.dranotraStreamerMsg.setSwitchStatus((boolean) msg.obj);
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.IMU_SET_STATUS:
                    // The status reaches the streamer message first; the IMU field is then cleared
                    // or seeded under imuLock, so the next tick sees either no IMU or a zero
                    // sample.
                    boolean imuStarted = (boolean) msg.obj;
                    updateUiThread.dranotraStreamerMsg.setIMUStatus(imuStarted);
                    synchronized (updateUiThread.imuLock) {
                        if (!imuStarted) {
                            // IMU is dead, remove last data
                            updateUiThread.accelDummyWrapper = null;
                        } else if (updateUiThread.accelDummyWrapper == null) {
                            // IMU is started, but has no data
                            updateUiThread.accelDummyWrapper = new AccelDummyWrapper(0.0, 0.0, 0.0);
                        }
                    }
                    break;
                case Constants.PERIODIC_STREAMER_THREAD.STEER_SET_STATUS:
                    updateUiThread.dranotraStreamerMsg.setSteerStatus((Boolean) msg.obj);
                    break;
                // TODO implement imu, autosteer, nfcreader ect.
            }
        }
    }

    /**
     * A second call while started is a no-op; the data files are opened before scheduling, so the
     * first tick, which runs at once, already sees brLogFile.
     */
    private void startUpdateUI() {
        Log.d(TAG, "startUpdateUI: starting UI update");
        if (uiUpdateStarted) return;
        initDataFiles();
        uiUpdateFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(
                new UiUpdate(),
                UPDATE_UI_DELAY,
                UPDATE_UI_PERIOD,
                TimeUnit.MILLISECONDS
        );
        uiUpdateStarted = true;
        Log.d(TAG, "startUpdateUI: UI update scheduled");
    }

    /**
     * cancel(false) lets a tick that is already running finish, rather than interrupting it.
     */
    private void stopUpdateUI() {
        Log.d(TAG, "stopUpdateUI: stopping UI update");
        if (!uiUpdateStarted) return;
        // Only the periodic task is cancelled, so a later start can schedule it again.
        uiUpdateFuture.cancel(false);
        uiUpdateStarted = false;
        Log.d(TAG, "stopUpdateUI: UI update stopped");
    }

    /**
     * Runs on the executor thread; its fields carry one tick's values between run, getSteerOffset
     * and logSensorsData.
     */
    class UiUpdate implements Runnable {
        private Vehicle vehicleTmp = null;
        private AccelDummyWrapper imuTmp = null;

        private Integer encoderFromMap, encoderError, encoderErrorK;
        private Double steerAngle, steerAngleK;
        private Double x_c, y_c, z_c, yaw_c;

        @Override
        public void run() {
            // TODO: add magnetometer values to vehicle class; HOTFIX (for Compensator to work)- copy accel if mag not present, if present
            // TODO: then math needs to be also changed, however until magnetometer is working add just assign accelero for magnetometer
            imuTmp = null;
            // Alternative sources of input data
            if (brLogFile != null) {    // Read data from file (Simulation)
                // At end of file nothing is replaced, so vehicleTmp keeps the last line's vehicle
                // and imuTmp stays null for that tick.
                setSensorsFromFile();
            } else {                    // Read from real sensor
                synchronized (vehicleLock) {
                    // A copy is taken under the lock, so the compensator works on a snapshot the
                    // handler cannot change mid-tick.
                    vehicleTmp = new Vehicle(vehicle);
                }
                synchronized (imuLock) {
                    if (accelDummyWrapper != null) {
                        imuTmp = new AccelDummyWrapper(accelDummyWrapper);
                    }
                }
            }

            // The getters that follow read the results of this call, so it must come first in each
            // tick.
            compensatorDeprecated.computeCompensatedPivotPoint(vehicleTmp, imuTmp);

            x_c = compensatorDeprecated.getCompensatedPivotPoint().x();
            y_c = compensatorDeprecated.getCompensatedPivotPoint().y();
            z_c = compensatorDeprecated.getCompensatedPivotPoint().z();
            yaw_c = compensatorDeprecated.getYaw();

            // TODO: Move poseTmp to method in DranotraStreamerMsg
            dranotraStreamerMsg.setRoll(compensatorDeprecated.getRoll());
            dranotraStreamerMsg.setPitch(compensatorDeprecated.getPitch());
            dranotraStreamerMsg.setYaw(yaw_c);
            dranotraStreamerMsg.setX_UTM(x_c);
            dranotraStreamerMsg.setY_UTM(y_c);
            dranotraStreamerMsg.setAltitude(z_c);
            dranotraStreamerMsg.setDistanceLag(compensatorDeprecated.getDistanceLag());
            // TODO: POINT The autosteer angle or yaw rate should be estimated here and the relation should have been calibrated before
            dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_UDP, dranotraStreamerMsg.getMessage()).sendToTarget();
            // Send to motor
            Integer steerOffset = getSteerOffset();
            if (steerOffset != null) {
                dispatcherHandler.obtainMessage(Constants.STEER_MOTOR_THREAD.SET_ENCODER_OFFSET, steerOffset).sendToTarget();
            }
            // With logToPermFile false, every tick ends here.
            if (!logToPermFile) return;
            // TODO: Update poseTmp option
            String toAppend = logSensorsData(vehicleTmp, imuTmp);
            if(logToPermFile) {
                try {
                    PermLog.append(dataLogfile, toAppend);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Computes the offset that run() forwards to the steer motor.
         *
         * @return Integer to with offset to middle position
         */
        private Integer getSteerOffset() {
            // Updated every tick, even when the angle branch below is skipped, so encoderK keeps
            // tracking the raw encoder.
            synchronized (encoderLock) {
                encoderK = simpleKalmanEncoder.addValue((double) encoder).intValue();
            }
            // Compute steering angle from map only when car moved bigger than threshold
            if (analyticSteerAngle.isFartherThan(x_c, y_c, 0.2)) {
                analyticSteerAngle.updateXY(x_c, y_c);
                analyticSteerAngle.updateHeading(yaw_c);
                // Wheelbase comes from the current vehicle settings, which stay 0.0 until
                // dimensions are set.
                analyticSteerAngle.computeAnalyticSteerAngle(vehicle.getVehicleSettings().getWheelbase());
                steerAngle = analyticSteerAngle.get();
                steerAngleK = simpleKalmanSteer.addValue(steerAngle);
                // SteerMotorHandlerThread.getEncoder maps the filtered angle to an encoder value;
                // null leaves this tick without an offset.
                encoderFromMap = SteerMotorHandlerThread.getEncoder(steerAngleK);
                // Without an encoder for the angle (no steer map) there is no offset, and the
                // fusion filter is left untouched.
                if (encoderFromMap == null) {
                    return null;
                }
                // Convert angle to encoder variable from roboteq and apply filter only when correct readings
                if (Math.abs(encoderFromMap) <= ENCODER_THRESHOLD) {
                    fusionFilterEncoder.setCurrentEncoder(encoderK);
                    fusionFilterEncoder.setMapEncoder(encoderFromMap);
                    fusionFilterEncoder.run();
                    encoderError = fusionFilterEncoder.getEncoderError();
                    // The fused error is smoothed and returned; this value goes to the motor as
                    // SET_ENCODER_OFFSET.
                    encoderErrorK = simpleKalmanEncoderError.addValue((double) encoderError).intValue();
                    return encoderErrorK;
                }

            }

            return null;
        }

        /**
         * Each line needs at least eight space-separated fields, with numbers at indexes 1 to 7;
         * index 0, the timestamp, is not used.
         */
        private void setSensorsFromFile() {
            try {
                String line = brLogFile.readLine();
                if (line == null) {
                    Log.i(TAG, "Simulation: reached end of file");
                    return;
                }
                String values[] = line.split(" ");
                // 0 - Timestamp
                // 1..3 - Vehicle antenna position
                // 4 - Vehicle azimuth
                // 5..7 - Accelerometer readings
                vehicleTmp = new Vehicle(vehicle.getVehicleSettings());
                vehicleTmp.setAntennaXGNSS(Double.valueOf(values[1]));
                vehicleTmp.setAntennaYGNSS(Double.valueOf(values[2]));
                vehicleTmp.setAntennaAltGNSS(Double.valueOf(values[3]));
                vehicleTmp.setAzimuth(Double.parseDouble(values[4]));
                dranotraStreamerMsg.setDOP(1.0);
                imuTmp = new AccelDummyWrapper(Double.valueOf(values[5]), Double.valueOf(values[6]), Double.valueOf(values[7]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* Utils */
        private String logSensorsData(Vehicle vehicle, AccelDummyWrapper accelDummyWrapper) {
            // The line starts with a space and lists position, azimuth, the three accelerometer
            // values, the raw encoder, then compensator pivot point, roll, pitch and yaw.
            String toAppend = "";
            Double x,y,z;
            if (accelDummyWrapper != null) {
                x = accelDummyWrapper.getX();
                y = accelDummyWrapper.getY();
                z = accelDummyWrapper.getZ();
            } else {
                // A missing IMU is logged as three zeros, so every line keeps the same field
                // count.
                x = 0.0;
                y = 0.0;
                z = 0.0;
            }
            toAppend += " " +
                    vehicle.getAntennaXGNSS().toString() + " " +
                    vehicle.getAntennaYGNSS().toString() + " " +
                    vehicle.getAntennaAltGNSS().toString() + " " +
                    vehicle.getAzimuth() + " " +
                    x + " " +
                    y + " " +
                    z + " " +
                    encoder + " " +
                    compensatorDeprecated.getCompensatedPivotPoint().x() + " " +
                    compensatorDeprecated.getCompensatedPivotPoint().y() + " " +
                    compensatorDeprecated.getCompensatedPivotPoint().z() + " " +
                    compensatorDeprecated.getRoll() + " " +
                    compensatorDeprecated.getPitch() + " " +
                    compensatorDeprecated.getYaw();
            return toAppend;
        }
    }

    /**
     * Opens LogData/simulation_data.csv under the app's external files directory and skips its
     * header line; it returns null if the file is missing or unreadable, which leaves ticks on
     * live data.
     */
    private BufferedReader getPermFileBufferedReader() {
        String header = "Timestamp X Y Z Azimuth Roll Pitch Yaw Encoder X_c Y_c Z_c Roll_c Pitch_c Yaw_c";
        final String filename = "simulation_data.csv";
        Log.v(TAG_FEED, header);
        File dataLogfile = new File(ctx.getExternalFilesDir(null), "LogData/" + filename);
        if (!dataLogfile.exists()) {
            Log.w(TAG, dataLogfile + " does not exist");
            return null;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(dataLogfile));
            br.readLine(); // Skip first line (header)
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return br;
    }

    /**
     * Called by startUpdateUI on every start, so each streaming session opens its files afresh
     * when the flags are on.
     */
    public void initDataFiles() {
        if (logToPermFile) dataLogfile = createPermFile();
        if (feedFromFile) brLogFile = getPermFileBufferedReader();
    }

    /**
     * Returns null when the LogData directory cannot be made; mkdir creates only that last
     * directory, not its parents.
     */
    private File createPermFile() {

        // The hh pattern gives a 12-hour clock, so a morning run and an evening run at the same
        // clock time produce the same file name.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "dd-MM-yyyy hh:mm:ss"
        );
        Date date = new Date();
        String timeStamp = formatter.format(date);

        File appDirectory = new File( ctx.getExternalFilesDir(null), "LogData" );
        if (!appDirectory.exists()) {
            boolean res = appDirectory.mkdir();
            if (!res) {
                Log.w(TAG, "cannot create LogData directory");
                return null;
            }
        }
        File dataLogfile = new File(ctx.getExternalFilesDir(null), "LogData/" + timeStamp + "_data.csv");
        // The header is written as soon as the file is named, before any tick appends data.
        PermLog.append(dataLogfile, "Timestamp X Y Z GnssAzimuth Roll Pitch Yaw Encoder X_c Y_c Z_c Roll_c Pitch_c Yaw_c SteerAngle SteerAngleKalman EncoderFromMap EncoderError EncoderErrorKalman ImuValid DistanceLag");
        return dataLogfile;
    }

    /**
     * Called with imuLock held, so the copy does not interleave with a tick's snapshot.
     */
    private void setAccelDummyWrapperData(AccelDummyWrapper accelMsg) {
        if (accelDummyWrapper != null) {
            accelDummyWrapper.setX(accelMsg.getX());
            accelDummyWrapper.setY(accelMsg.getY());
            accelDummyWrapper.setZ(accelMsg.getZ());
        } // (accelDummyWrapper == null) IMU is not started, data is dropped
    }

    /**
     * Expects a JSON object with numeric Wheelbase, AntennaHeight, AntennaOffset and ImuRollOffset
     * keys; a parse error or any missing key leaves the current vehicle unchanged.
     */
    private void vehicleSetDimensions(@NonNull String vehicleDimensionsString) {
        double wheelbase = 0.0, antennaHeight = 0.0, antennaOffset = 0.0, imuRollOffset = 0.0;
        try {
            JSONObject json = new JSONObject(vehicleDimensionsString);
            wheelbase = json.getDouble("Wheelbase");
            antennaHeight = json.getDouble("AntennaHeight");
            antennaOffset = json.getDouble("AntennaOffset");
            imuRollOffset = json.getDouble("ImuRollOffset");
        } catch (JSONException e) {
            Log.w(TAG, "vehicleSetDimensions: wrong JSON: " + vehicleDimensionsString);
            return ;
        }
        // The vehicle is replaced as a whole, built from the new settings, under the lock the
        // worker reads it with.
        synchronized (vehicleLock) {
            vehicle = new Vehicle(new VehicleSettings(wheelbase, antennaHeight, antennaOffset, imuRollOffset));
        }
    }
}
