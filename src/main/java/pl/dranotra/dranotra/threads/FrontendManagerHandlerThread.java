/*
 * Fuses GNSS fixes with IMU and steering-encoder samples on a dedicated Android looper thread and
 * posts the results as telemetry and steering messages to a dispatcher handler. CustomHandler
 * receives sensor and status messages, keeps the newest samples in bounded queues, and stores the
 * latest UBX_PVT and UBX_HPPOSLLH records. Each UBX arrival calls tryFrontendUpdate, which runs
 * only after START_STREAMING and after VEHICLE_SET_DIMENSIONS has built a compensator, and only
 * when both UBX records carry the same iTOW. The update picks time-matched IMU and steer samples,
 * compensates the antenna position, filters it through an EKF, estimates the encoder offset and,
 * in calibration mode, feeds the calibration thread. setDispatcherHandler must be called before
 * the first fused epoch, because every update posts through it.
 */
package pl.dranotra.dranotra.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.core.DranotraStreamerMsg;
import pl.dranotra.dranotra.drivers.AgroImu;
import pl.dranotra.dranotra.drivers.AgroSteer;
import pl.dranotra.dranotra.misc.Compensator;
import pl.dranotra.dranotra.misc.ExtendedKalmanFilter;
import pl.dranotra.dranotra.misc.FrontendManagerData;
import pl.dranotra.dranotra.misc.VehicleSettings;
import pl.dranotra.dranotra.steer.AnalyticSteerAngle;
import pl.dranotra.dranotra.steer.EncoderAngleAnalyzer;
import pl.dranotra.dranotra.steer.EncoderFusion;

// fuses GNSS, IMU and steer data and sends the processed telemetry to the dispatcher
public class FrontendManagerHandlerThread extends HandlerThread {
    private static final String TAG = "FrontendManagerHandlerThread";

    /**
     * Turned on by setSteerCalibrationMode; nothing in this class turns it off again.
     */
    private boolean isSteerCalibration = false;

    /**
     * Created on this thread's looper in onLooperPrepared and published under this object's
     * monitor so that getHandler can wait for it.
     */
    private CustomHandler customHandler;
    /**
     * Receives every outgoing message: streamed telemetry, the encoder offset and calibration
     * pairs.
     */
    private Handler dispatcherHandler;

    /**
     * Seconds between the current and previous fused iTOW; it is 0 on the first epoch after start
     * or stop.
     */
    private double deltaTime;

    /**
     * One telemetry object reused for the thread's lifetime: status handlers set flags on it at
     * any time, each fused epoch overwrites pose and GNSS fields, and the whole object is then
     * serialized.
     */
    private final DranotraStreamerMsg frontendMsg = new DranotraStreamerMsg();

    /**
     * Each queue holds at most 25 samples; the handler polls the oldest before offering a new one,
     * so it keeps the newest 25. Fusion only iterates over the queues and never drains them, so a
     * sample stays until newer ones push it out or a disconnect clears the queue.
     */
    private final ArrayBlockingQueue<AgroImu.ImuMessages> imuMessages = new ArrayBlockingQueue<>(ARRAY_CAPACITY, true);
    private final ArrayBlockingQueue<AgroImu.ImuMessages> wheelMessages = new ArrayBlockingQueue<>(ARRAY_CAPACITY, true);
    private final ArrayBlockingQueue<AgroSteer.SteerMessages> steerMessages = new ArrayBlockingQueue<>(ARRAY_CAPACITY, true);

    /**
     * Latest records of each UBX type; they arrive separately, and fusion runs only once both
     * carry the same iTOW.
     */
    private FrontendManagerData.UbxPvt ubxPvt = null;
    private FrontendManagerData.UbxHpposllh ubxHpposllh = null;

    /**
     * Set by START_STREAMING and cleared by STOP_STREAMING; while it is false, UBX messages are
     * stored but not fused.
     */
    private boolean startStreamingFlag = false;

    // static steer angles
    private final AnalyticSteerAngle analyticSteerAngle = new AnalyticSteerAngle();
    /**
     * Replaced by a new instance whenever the filter switches between fast (0.02), mid (0.2) and
     * slow (1.0) third arguments; each new instance starts from the previous encoder error.
     */
    private EncoderFusion fusionFilterEncoder = new EncoderFusion(0.0, 0.0005, 0.02);
    /**
     * Last encoder error sent to the dispatcher with SET_ENCODER_OFFSET.
     */
    private Integer steerOffset = 0;

    // encoder offset lateral thresholding
    private boolean encoderFastFusion = false;
    /**
     * Wall-clock time of the switch to mid fusion; once more than 10 s have passed, the filter
     * switches to slow fusion and this is cleared.
     */
    private Long midEncoderTimestamp = null;

    // make sure encoder error is forced right after connection with AgroSteer
    private boolean forceEncErrOnConnect = false;

    // compensator
    private Compensator compensator = null;
    private ExtendedKalmanFilter ekf = null;

    // iTOW related data
    private long prevItow = -1L;

    // XY data related
    private Double xcPrev = null;
    /**
     * Together with xcPrev, the compensated, unfiltered position of the previous epoch, or null
     * until the first fused epoch after start or stop.
     */
    private Double ycPrev = null;
    /**
     * Set when the IMU disconnects so that the next epoch with IMU data resets the EKF position to
     * the measured one.
     */
    private boolean imuDisconnectedForceEkf = false;
    private String autosteerAngle = "0";
    /**
     * Encoder counts for the 5.0 and 7.5 degree hysteresis angles, looked up lazily and cleared on
     * stop; if the lookup returns null, it is retried on the next epoch.
     */
    private Integer encThresholdLow = null;
    private Integer encThresholdHigh = null;
    /**
     * Sliding window of calibration steer angles; angleSum always equals the sum of the buffered
     * values.
     */
    private final Deque<Float> angleBuffer = new ArrayDeque<>();
    private float angleSum = 0;

    // GNSS and vehicle settings data
    private VehicleSettings vsettings;

    /**
     * Two timestamps match when they differ by at most 10 on the wrapped scale, which gives a
     * matching window 20 wide around the UBX time.
     */
    private static final int PROXIMITY = 10; // time between UBX and IMU packet matching scheme can be within 20 ms

    private static final int ARRAY_CAPACITY = 25;

    /**
     * A change in the compensated position greater than this between consecutive epochs is treated
     * as a GNSS jump, and the EKF position is reset to the measurement.
     */
    private static final double XY_JUMP_THRESHOLD = 2.22;
    /**
     * Hysteresis bounds, in steer degrees: above the upper bound the offset filter goes fast, and
     * below the lower bound it falls back.
     */
    private static final double ANGLE_THRESHOLD_UPPER = 7.5;
    private static final double ANGLE_THRESHOLD_LOWER = 5.0;

    /**
     * Number of angles in the calibration moving average.
     */
    private static final int ANGLE_BUFFER_SIZE = 16;

    /**
     * Wrap span used by the timestamp helpers: isWithinProximity wraps at MAX_VALUE + 1 = 1005,
     * and isBefore splits the circle at MAX_VALUE / 2 = 502.
     */
    private static final int MAX_VALUE = 2 * 502;

    /**
     * The thread is named after the class; the looper and handler exist only after start().
     */
    public FrontendManagerHandlerThread(Context ctx) {
        super(FrontendManagerHandlerThread.class.getSimpleName());

        this.ctx = ctx;
    }

    /**
     * The context is stored at construction and is not read anywhere in this class.
     */
    private final Context ctx;

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop re-checks after each wakeup. It ends when onLooperPrepared has published the
        // handler, when the thread is not alive (not yet started or already finished), or when the
        // caller is interrupted.
        while (customHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it; the method then returns
                // whatever handler exists, possibly null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return customHandler;
    }

    /**
     * Not synchronized with the looper thread, so it should be set before any UBX messages are
     * sent.
     */
    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
    }

    /**
     * Calibration steps then run inside tryFrontendUpdate on each fused epoch where the speed from
     * UBX_PVT is above 3.
     */
    public void setSteerCalibrationMode(){
        this.isSteerCalibration  = true;
    }

    /**
     * Runs on the new thread before the loop starts, so the handler is bound to this thread's
     * looper.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Publishes the handler under the same monitor that getHandler waits on, and notifyAll
        // wakes every waiting caller.
        synchronized (this) {
            customHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    /**
     * The guards run in a fixed order: streaming, compensator, both UBX records, then matching
     * iTOW. Because this runs on both UBX arrivals, the second record of a pair triggers the
     * fusion; a repeated message with the same iTOW fuses again with deltaTime 0.
     * calculateDeltaTime must run before computeGroundSpeed, and xcPrev and ycPrev are overwritten
     * only after both the speed and the jump test have read the previous epoch.
     */
    private void tryFrontendUpdate() {
        if (!startStreamingFlag) {
            return;
        }

        // make sure there is a compensator to work on
        if (compensator == null) {
            return;
        }

        // make sure there is UBX_PVT and UBX_HPPOSLLH
        if (ubxPvt == null || ubxHpposllh == null) {
            return;
        }

        // make sure that UBX_PVT and UBX_HPPOSLLH are related to the same iTOW
        if (!ubxPvt.itow().equals(ubxHpposllh.itow())) {
            return;
        }

        // if there is UBX_PVT and UBX_HPPOSLLH, try populating the fields
        final Double[] imuDataSample = findImuDataSample(imuMessages, "AgroImu"); // x, y, z, ts
        findImuDataSample(wheelMessages, "AgroWheel"); // x, y, z , ts
        // Element 0 is the encoder count, or null when the steer queue is empty; element 1 is the
        // timestamp, or -999 for an averaged pair.
        final Integer[] steerDataSample = findSteerDataSample(steerMessages); // encoder, ts

        // here comes the compensation
        // UBX related
        final Double[] rtkData = {ubxHpposllh.x(), ubxHpposllh.y(), ubxHpposllh.z()};
        compensator.computeCompensatedPivotPoint(rtkData, imuDataSample, ubxPvt.azimuth());

        // compensation goes forward here
        Double x = compensator.getX();
        Double y = compensator.getY();
        Double z = compensator.getZ();
        Double roll = compensator.getRoll();
        Double pitch = compensator.getPitch();
        Double heading = compensator.getHeading();

        // delta time
        calculateDeltaTime(ubxPvt.itow());

        // compute ground speed (separate for EKF)
        final Double groundSpeed = computeGroundSpeed(x, y);

        // Without IMU data these stay as the compensated position, and the EKF is neither
        // predicted nor updated for the epoch.
        Double filteredX = x;
        Double filteredY = y;

        // EKF related
        if (imuDataSample[0] != null) {
            // The EKF position is reset to the measurement on the first fused epoch after start or
            // stop, and on the first epoch with IMU data after an IMU disconnect.
            if (xcPrev == null || imuDisconnectedForceEkf) {
                ekf.forceXState(x);
            }

            if (ycPrev == null || imuDisconnectedForceEkf) {
                ekf.forceYState(y);
            }

            // The reconnect reset is consumed here, so only one epoch gets it.
            imuDisconnectedForceEkf = false;

            // this is protection against gnss jumps, including init (for the second point after start)
            if (xcPrev != null && ycPrev != null) {
                // Example: a previous position of (0, 0) and a new one of (2, 2) give a distance
                // of about 2.83, which is above 2.22, so both EKF states jump to the measurement
                // before predict.
                final double distance = Math.sqrt(Math.pow(x - xcPrev, 2) + Math.pow(y - ycPrev, 2));
                if (distance > XY_JUMP_THRESHOLD) {
                    ekf.forceXState(x);
                    ekf.forceYState(y);
                }
            }

            // ekf predict + update
            ekf.predict(deltaTime);
            // The GPS update uses the compensated position, and the IMU update uses the
            // compensated heading.
            ekf.updateGps(new double[]{x, y});
            ekf.updateImu(heading);

            // update velocity if not null
            if (groundSpeed != null) {
                ekf.updateVelocity(groundSpeed);
            }

            // State elements 0 and 1 hold x and y and replace the raw position in telemetry and in
            // the steer offset computation.
            final double[] state = ekf.getState();
            filteredX = state[0];
            filteredY = state[1];
        }

        // remember the compensated (not filtered) position for jump detection and ground speed
        xcPrev = x;
        // Storing the unfiltered position means jump detection and ground speed compare
        // measurements with each other, not with the filter output.
        ycPrev = y;

        // analytic steer angle related
        final Integer encoder = getSteerOffset(filteredX, filteredY, heading, steerDataSample[0]);
        // A null result means the vehicle has not moved far enough for a new steer angle, so the
        // previous offset stands and nothing is sent.
        if (encoder != null) {
            steerOffset = encoder;
            // we have new update
            dispatcherHandler.obtainMessage(Constants.STEER_MOTOR_THREAD.SET_ENCODER_OFFSET, steerOffset).sendToTarget();
        }

        // calibration mode should be computed entirely in this thread
        if (isSteerCalibration) {
            // Calibration needs a steer sample and a computed analytic angle; if either is
            // missing, the epoch is skipped without clearing the step.
            if (steerDataSample[0] != null) {
                if (analyticSteerAngle.get() != null) {
                    // Below this PVT ground speed the calibration thread is told to drop the
                    // current step instead of receiving a pair.
                    if (ubxPvt.groundSpeed() > 3) {
                        // The raw analytic angle is paired with the encoder count for calibration,
                        // while only the moving average is streamed as WheelAngle.
                        final float averageAngle = addAngleAndGetAverage(analyticSteerAngle.get().floatValue());
                        dispatcherHandler.obtainMessage(Constants.STEER_CALIBRATION_THREAD.UPDATE_ENCODER_AND_ANGLE, new EncoderAngleAnalyzer.Pair(steerDataSample[0],
                                        analyticSteerAngle.get().floatValue()))
                                .sendToTarget();

                        // send the averaged wheel angle as telemetry
                        JSONObject msg = new JSONObject();
                        // JSONObject.put throws only for invalid values such as a NaN angle; the
                        // pair message has already been sent by then.
                        try {
                            msg.put("ev", "WheelAngle");
                            msg.put("angle", averageAngle);
                            dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_UDP, msg.toString()).sendToTarget();
                        }
                        catch (JSONException e) {
                            Log.w(TAG, "tryFrontendUpdate: wrong JSON (wheel angle calibration)");
                        }
                    }
                    else {
                        // vehicle too slow for calibration
                        dispatcherHandler.obtainMessage(Constants.STEER_CALIBRATION_THREAD.CLEAR_CURRENT_STEP).sendToTarget();
                    }
                }
            }
        }

        // now populate data
        populateImuData(roll, pitch, heading);
        // Telemetry shows the EKF-filtered x and y, while altitude and attitude come straight from
        // the compensator.
        populateGnssData(filteredX, filteredY, z);
        populateDeltaTime();

        // frontend activity is constructed in a different place but sent from here
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_UDP, frontendMsg.getMessage()).sendToTarget();
    }

    /**
     * Example: after 16 angles of 2.0, adding 18.0 pushes the sum to 50 and the size to 17; the
     * oldest 2.0 is removed, leaving 48 / 16 = 3.0. The first call returns the angle itself.
     */
    private float addAngleAndGetAverage(float angle) {
        angleBuffer.addLast(angle);
        angleSum += angle;

        // At most one removal is needed because each call adds exactly one value.
        if (angleBuffer.size() > ANGLE_BUFFER_SIZE) {
            angleSum -= angleBuffer.removeFirst();
        }

        // Never divides by zero, because the buffer always holds the angle just added.
        return angleSum / angleBuffer.size();
    }

    /**
     * Returns {x, y, z, ts}. With two or more samples it walks from newest to oldest: it returns
     * the first sample within PROXIMITY of the UBX time, remembers later samples as afterIdx, and
     * stops at the first sample that is not later. The bracketing pair is then averaged, the
     * earliest sample is used if all samples are later, or the newest is used if even it is
     * earlier.
     */
    private Double[] findImuDataSample(ArrayBlockingQueue<AgroImu.ImuMessages> imuReceivedData, String tag) {
        final List<AgroImu.ImuMessages> imuMessagesList = getImuMessagesList(imuReceivedData);
        // Only the millisecond part of iTOW is compared, matching the sub-second timestamps of the
        // sensor samples; toIntExact throws if iTOW does not fit in an int.
        int ubxTs = Math.toIntExact(ubxPvt.itow()) % 1000;

        // there are no IMU samples
        if (imuMessagesList.isEmpty()) {
            // All fields are null, so the caller treats the IMU as absent for this epoch.
            return new Double[] { null, null, null, null };
        }

        // there is only one single IMU sample
        if (imuMessagesList.size() == 1) {
            // A single sample is used whatever its distance in time from the UBX time.
            return new Double[] {
                imuMessagesList.get(0).x(),
                imuMessagesList.get(0).y(),
                imuMessagesList.get(0).z(),
                (double)imuMessagesList.get(0).ts()
            };
        }

        // there is many IMU samples, find the best matching one
        Integer beforeIdx = null, afterIdx = null;

        // Newest first, so a match close to the UBX time is found before older samples are
        // checked.
        for (int i = imuMessagesList.size() - 1; i >= 0; --i) {
            final AgroImu.ImuMessages messages = imuMessagesList.get(i);
            // The first sample within proximity wins; no interpolation is done.
            if (isWithinProximity(ubxTs, messages.ts())) {
                return new Double[] { messages.x(), messages.y(), messages.z(), (double)messages.ts() };
            }

            // stop at the first sample that is not after the UBX TS
            if (!isBefore(messages.ts(), ubxTs)) {
                // isBefore(sample, ubx) is false here, so this sample lies at or before the UBX
                // time on the wrapped scale; afterIdx still holds the next newer sample.
                beforeIdx = i;
                break;
            }

            // Index of the oldest sample seen so far that is still later than the UBX time.
            afterIdx = i;
        }

        // all samples are after UBX, return the earliest one
        if (beforeIdx == null) {
            // beforeIdx is null only if the loop ran down to index 0, so afterIdx is 0 here and
            // this is the earliest queued sample.
            return new Double[] {
                    imuMessagesList.get(afterIdx).x(),
                    imuMessagesList.get(afterIdx).y(),
                    imuMessagesList.get(afterIdx).z(),
                    (double)imuMessagesList.get(afterIdx).ts()
            };
        }

        // data sample should be between beforeIdx and afterIdx
        if (afterIdx != null) {
            // A plain midpoint of the two bracketing samples, not weighted by time.
            final double avgX = (imuMessagesList.get(beforeIdx).x() + imuMessagesList.get(afterIdx).x()) / 2;
            final double avgY = (imuMessagesList.get(beforeIdx).y() + imuMessagesList.get(afterIdx).y()) / 2;
            final double avgZ = (imuMessagesList.get(beforeIdx).z() + imuMessagesList.get(afterIdx).z()) / 2;

            // Writes attitude into the telemetry; for the IMU call, populateImuData overwrites
            // these fields later in the same epoch.
            frontendMsg.setYaw(avgZ); frontendMsg.setPitch(avgY); frontendMsg.setRoll(avgX);
            // -999 in the timestamp slot marks an averaged sample with no single timestamp.
            return new Double[] { avgX, avgY, avgZ, -999.0 };
        }

        // if execution reaches this point, it means that last sample is first to the left of UBX sample
        final AgroImu.ImuMessages messages = imuMessagesList.get(imuMessagesList.size() - 1);
        // Reached when the newest sample is already at or before the UBX time and not within
        // proximity, so the data is stale.
        Log.w(TAG, "findImuDataSample [" + tag + "]: sample not found for iTOW = " + ubxPvt.itow() +
                ", returning last IMU_TS = " + messages.ts());

        return new Double[] {
            messages.x(),
            messages.y(),
            messages.z(),
            (double)messages.ts()
        };
    }

    /**
     * Returns {encoder, ts} and uses the same newest-to-oldest matching as findImuDataSample,
     * except that an averaged pair does not touch the telemetry.
     */
    private Integer[] findSteerDataSample(ArrayBlockingQueue<AgroSteer.SteerMessages> steerReceivedData) {
        final List<AgroSteer.SteerMessages> steerMessagesList = getSteerMessagesList(steerReceivedData);
        // Same sub-second UBX time as used for IMU matching.
        int ubxTs = Math.toIntExact(ubxPvt.itow()) % 1000;

        // there are no STEER samples
        if (steerMessagesList.isEmpty()) {
            // A null encoder makes getSteerOffset return 0 and skips calibration for this epoch.
            return new Integer[] { null, null };
        }

        // there is only single STEER sample
        if (steerMessagesList.size() == 1) {
            return new Integer[] { steerMessagesList.get(0).encoder(), (int)steerMessagesList.get(0).ts() };
        }

        // there are many STEER messages
        Integer beforeIdx = null, afterIdx = null;
        // Walks newest to oldest with the same rules as the IMU search.
        for (int i = steerMessagesList.size() - 1; i >= 0; --i) {
            final AgroSteer.SteerMessages steerMessages = steerMessagesList.get(i);

            // return the one closest to UBX sample
            if (isWithinProximity(ubxTs, steerMessages.ts())) {
                return new Integer[] { steerMessages.encoder(), (int)steerMessages.ts() };
            }

            // stop at the first sample that is not after the UBX TS
            if (!isBefore(steerMessages.ts(), ubxTs)) {
                // This sample is at or before the UBX time, so it and afterIdx, if set, bracket
                // it.
                beforeIdx = i;
                break;
            }

            afterIdx = i;
        }

        // all samples are after UBX, return the earliest one
        if (beforeIdx == null) {
            // Every sample is later than the UBX time, so afterIdx is 0, the earliest queued
            // sample.
            return new Integer[] {
                steerMessagesList.get(afterIdx).encoder(),
                (int)steerMessagesList.get(afterIdx).ts()
            };
        }

        // data sample should be between beforeIdx and afterIdx
        if (afterIdx != null) {
            // Integer division truncates toward zero: 101 and 104 give 102.
            final int avgEncoder = (steerMessagesList.get(beforeIdx).encoder() +
                    steerMessagesList.get(afterIdx).encoder()) / 2;

            // -999 marks an averaged encoder value.
            return new Integer[] { avgEncoder, -999 };
        }

        // nothing worked, return last STEER msg from the queue, if everything goes ok, it should not reach this point
        final AgroSteer.SteerMessages steerMessages = steerMessagesList.get(steerMessagesList.size() - 1);
        // The newest sample is earlier than the UBX time and not within proximity.
        Log.w(TAG, "findSteerDataSample [AgroSteer]: sample not found for iTOW = " + ubxPvt.itow() +
                ", returning last STEER_TS = " + steerMessages.ts());

        return new Integer[] {
                steerMessages.encoder(),
                (int)steerMessages.ts()
        };
    }

    // these two drop samples that are too close in time to a later one
    private List<AgroSteer.SteerMessages> getSteerMessagesList(ArrayBlockingQueue<AgroSteer.SteerMessages> steerReceivedData) {
        // The IMU and steer queues share the same snapshot, normalization and thinning code,
        // differing only in record type.
        return getFilteredMessagesList(steerReceivedData, this::normalizeSteerMessage, AgroSteer.SteerMessages::ts);
    }

    private List<AgroImu.ImuMessages> getImuMessagesList(ArrayBlockingQueue<AgroImu.ImuMessages> imuReceivedData) {
        return getFilteredMessagesList(imuReceivedData, this::normalizeImuMessage, AgroImu.ImuMessages::ts);
    }

    /**
     * Copies the queue into a fresh list, so removals never affect the queue, then thins samples
     * that lie close in time. Walking from newest to oldest, it drops any sample within PROXIMITY
     * of the last kept one. Example: timestamps 100, 105, 130 keep 130; 105 is 25 away and kept;
     * 100 is 5 from 105 and dropped.
     */
    private <T> List<T> getFilteredMessagesList(ArrayBlockingQueue<T> receivedData, Function<T, T> normalizeFunction,
                                              Function<T, Short> getTsFunction) {
        // Iterating an ArrayBlockingQueue is weakly consistent, so this takes a snapshot without
        // locking out producers.
        final List<T> list = getMessages(receivedData, normalizeFunction);

        // remove samples within proximity of a later kept one
        short lastTs = Short.MAX_VALUE;  // Initialize to maximum value
        // Short.MAX_VALUE is the marker for no sample kept yet, so the newest sample is always
        // kept.
        for (int i = list.size() - 1; i >= 0; --i) {
            final short ts = getTsFunction.apply(list.get(i));
            // Compares with the most recently kept sample, not with the neighbor just removed, so
            // a run of close samples collapses to its newest member.
            if (lastTs != Short.MAX_VALUE && isWithinProximity(ts, lastTs)) {
                list.remove(i);
            } else {
                // Only a kept sample becomes the new reference.
                lastTs = ts;  // Update lastTs only if not removing the element
            }
        }
        return list;
    }

    /**
     * Each queued message is passed through the normalizer, so the list holds new records and the
     * queued ones stay unchanged.
     */
    private <T> List<T> getMessages(ArrayBlockingQueue<T> receivedData, Function<T, T> normalizeFunction) {
        final List<T> messages = new ArrayList<>();
        // Queue order is arrival order, oldest first, which the newest-first scans rely on.
        for (final T message : receivedData) {
            messages.add(normalizeFunction.apply(message));
        }
        return messages;
    }

    // this is performed to counter overflowing mechanism (AgroSteer and AgroImu)
    private AgroSteer.SteerMessages normalizeSteerMessage(AgroSteer.SteerMessages steerMessages) {
        // A set overflow flag moves the timestamp up by 1000, so samples from after a rollover
        // sort later than those before it; for example, ts 5 with overflow becomes 1005.
        final short tsOffset = (short) (steerMessages.overflow() ? 1000 : 0);
        return new AgroSteer.SteerMessages(steerMessages.encoder(), (short) (steerMessages.ts() + tsOffset), steerMessages.overflow());
    }

    private AgroImu.ImuMessages normalizeImuMessage(AgroImu.ImuMessages imuMessages) {
        // Same timestamp shift as for steer messages; x, y and z are copied unchanged.
        final short tsOffset = (short) (imuMessages.overflow() ? 1000 : 0);
        return new AgroImu.ImuMessages(imuMessages.x(), imuMessages.y(), imuMessages.z(), (short) (imuMessages.ts() + tsOffset),
                imuMessages.overflow());
    }

    /**
     * Wrap-aware distance. Example: 5 and 1000 differ by 995, and the wrapped distance is 1005 -
     * 995 = 10, so they match.
     */
    private static boolean isWithinProximity(int a, int b) {
        final int diff = Math.abs(a - b);
        // Large differences can make this negative; taking the min and abs below still returns a
        // non-negative distance.
        final int wrapAroundDiff = MAX_VALUE + 1 - diff;
        return Math.abs(Math.min(diff, wrapAroundDiff)) <= PROXIMITY;
    }

    /**
     * Attitude comes from the compensator, not from the raw IMU sample.
     */
    private void populateImuData(Double roll, Double pitch, Double heading) {
        frontendMsg.setRoll(roll);
        frontendMsg.setPitch(pitch);
        frontendMsg.setYaw(heading);
    }

    /**
     * GNSS status and DOP come straight from UBX_PVT; the position is the filtered one.
     */
    private void populateGnssData(Double x, Double y, Double z) {
        frontendMsg.setGnssStatus(ubxPvt.gnssStatus());
        frontendMsg.setDOP(ubxPvt.dop());
        frontendMsg.setX_UTM(x);
        frontendMsg.setY_UTM(y);
        frontendMsg.setAltitude(z);
    }

    /**
     * Copies the deltaTime computed earlier in the same epoch.
     */
    private void populateDeltaTime() {
        frontendMsg.setDeltaTime(deltaTime);
    }

    /**
     * A negative previous iTOW marks the first epoch after construction or STOP_STREAMING.
     * Example: iTOW 1000 then 1200 gives 0.2 s.
     */
    private void calculateDeltaTime(long itow) {
        if (prevItow < 0) {
            prevItow = itow;

            // set delta time ZERO
            deltaTime = 0;
            return;
        }

        // iTOW is in milliseconds, so this is in seconds.
        deltaTime = (itow - prevItow) / 1000.0;
        prevItow = itow;
    }

    /**
     * Speed from two consecutive compensated positions. Example: a move of 3 and 4 over 0.5 s
     * gives sqrt(36 + 64) = 10.
     */
    private Double computeGroundSpeed(Double x, Double y) {
        // Returns null for the first epoch and for a repeated iTOW, where dividing by deltaTime
        // would blow up.
        if (deltaTime < 1e-06) {
            return null;
        }

        // Returns null until a previous position exists, that is, on the first fused epoch after
        // start or stop.
        if (xcPrev == null || ycPrev == null) {
            return null;
        }

        final double deltaX = x - xcPrev;
        final double deltaY = y - ycPrev;

        // The caller must run this before xcPrev and ycPrev are overwritten with the current
        // position.
        return Math.sqrt(Math.pow(deltaX / deltaTime, 2) + Math.pow(deltaY / deltaTime, 2));
    }

    // constructs offset value for steer motor
    private Integer getSteerOffset(Double x, Double y, Double heading, Integer currentEncoder) {
        // Returns null when the position is within 0.2 of the last analytic point, meaning no new
        // update. The stored point and heading change only after this check and the encoder check
        // pass.
        if (!analyticSteerAngle.isFartherThan(x, y, 0.2)) {
            return null;
        }

        // Returns 0 without a steer sample; the caller then sets the offset to 0 and sends it.
        if (currentEncoder == null) {
            return 0;
        }

        // The analytic steer angle is computed from the new position and heading and the vehicle
        // wheelbase.
        analyticSteerAngle.updateXY(x, y);
        analyticSteerAngle.updateHeading(heading);
        analyticSteerAngle.computeAnalyticSteerAngle(vsettings.getWheelbase());

        // Maps the analytic angle to an expected encoder count; if the lookup yields null, 0 is
        // used.
        Integer currentMapEncoder = SteerMotorHandlerThread.getEncoder(analyticSteerAngle.get());
        if (currentMapEncoder == null) {
            currentMapEncoder = 0;
        }

        // The thresholds are looked up once per streaming session, when both are first needed.
        if (encThresholdHigh == null || encThresholdLow == null) {
            encThresholdLow = SteerMotorHandlerThread.getEncoder(ANGLE_THRESHOLD_LOWER);
            encThresholdHigh = SteerMotorHandlerThread.getEncoder(ANGLE_THRESHOLD_UPPER);
        }

        // With hysteresis, fast mode starts above the 7.5 degree count and ends only below the 5.0
        // degree count, so the filter does not flap between the two.
        if (encThresholdHigh != null && encThresholdLow != null) {
            // Entering fast mode cancels any pending switch to slow mode.
            if (!encoderFastFusion && Math.abs(currentMapEncoder) > encThresholdHigh) {
                Log.d(TAG, "getSteerOffset: switching to fast fusion for encoder offset");

                encoderFastFusion = true;
                midEncoderTimestamp = null;

                // create new encoder fusion with fast filtering
                fusionFilterEncoder = new EncoderFusion(fusionFilterEncoder.getEncoderError(), 0.0005, 0.02);
            }

            else if (encoderFastFusion && Math.abs(currentMapEncoder) < encThresholdLow) {
                Log.d(TAG, "getSteerOffset: switching to mid fusion for encoder offset");

                encoderFastFusion = false;
                // Starts the 10 s timer after which mid fusion steps down to slow.
                midEncoderTimestamp = System.currentTimeMillis();

                fusionFilterEncoder = new EncoderFusion(fusionFilterEncoder.getEncoderError(), 0.0005, 0.2);
            }

            // Checked on every update that gets past the distance test, so the switch happens on
            // the first such update after 10 s.
            if (midEncoderTimestamp != null && System.currentTimeMillis() - midEncoderTimestamp > 10000) {
                Log.d(TAG, "getSteerOffset: switching to slow fusion for encoder offset");

                // Slow fusion has the largest third argument, 1.0, and stays until fast mode is
                // entered again.
                fusionFilterEncoder = new EncoderFusion(fusionFilterEncoder.getEncoderError(), 0.0005, 1.0);
                midEncoderTimestamp = null;
            }

            if (encoderFastFusion && Math.abs(currentMapEncoder) < encThresholdLow) {
                // Only logs; no mode change happens here.
                Log.w(TAG, "getSteerOffset: encoder fast fusion active below " + encThresholdLow + "!");
            }
        }

        // if force encErr is necessary
        if (forceEncErrOnConnect && Math.abs(analyticSteerAngle.get()) < 2.5) {
            // The forced reset is consumed once, on the first update after steer connect where the
            // analytic angle is within 2.5 of straight ahead.
            forceEncErrOnConnect = false;
            fusionFilterEncoder.forceEncoderError(currentEncoder);
        }

        // The filter compares the measured encoder with the encoder count mapped from the analytic
        // angle; its encoder error is the offset returned.
        fusionFilterEncoder.setCurrentEncoder(currentEncoder);
        fusionFilterEncoder.setMapEncoder(currentMapEncoder);
        fusionFilterEncoder.run();

        // A new offset is returned on every update that passes the distance and encoder checks,
        // even when its value is unchanged.
        return fusionFilterEncoder.getEncoderError();
    }

    /**
     * Any missing or non-numeric key aborts the update with a warning, and vsettings keeps its
     * previous value.
     */
    private void updateVehicleSettings(String jsonSettings) {
        double wheelBase, antennaHeight, antennaOffset, imuOffset;

        try {
            JSONObject settings = new JSONObject(jsonSettings);
            wheelBase = settings.getDouble("Wheelbase");
            antennaHeight = settings.getDouble("AntennaHeight");
            antennaOffset = settings.getDouble("AntennaOffset");
            imuOffset = settings.getDouble("ImuRollOffset");
        }
        catch (JSONException e) {
            // Logs the raw settings text for diagnosis.
            Log.w(TAG, "vehicleSetDimensions: wrong JSON: " + jsonSettings);
            return;
        }

        // create GNSS settings private variables
        vsettings = new VehicleSettings(wheelBase, antennaHeight, antennaOffset, imuOffset);
    }

    /**
     * Builds a new compensator from the current vsettings, discarding any state of the previous
     * one.
     */
    private void createCompensator() {
        compensator = new Compensator(vsettings);
    }

    /**
     * Builds a new EKF on each START_STREAMING; its position is then reset to the measurement on
     * the first fused epoch.
     */
    private void createEkf() {
        ekf = new ExtendedKalmanFilter();
    }


    /**
     * Returns true when ts1 is later than ts2 by at most 502, or earlier by more than 502, which
     * is read as ts1 having wrapped. Example: (600, 100) gives 500, so true; (100, 900) gives 800,
     * which is more than 502, so true; (100, 600) gives false.
     */
    private static boolean isBefore(int ts1, int ts2) {
        // Equal timestamps return false, so the callers treat a sample at exactly the UBX time as
        // not later than it.
        if (ts1 > ts2) {
            // No overflow in ts1
            return ts1 - ts2 <= MAX_VALUE / 2;
        } else if (ts1 < ts2) {
            // Overflow in ts1
            return ts2 - ts1 > MAX_VALUE / 2;
        } else {
            // Timestamps are the same
            return false;
        }
    }

    /**
     * Every message runs on this thread's looper, so all fusion state changed here is touched from
     * one thread.
     */
    private static class CustomHandler extends Handler {
        /**
         * The weak reference stops the handler from keeping the thread object alive; messages that
         * arrive after it is collected are ignored.
         */
        private final WeakReference<FrontendManagerHandlerThread> frontendManagerHandlerThreadWeakReference;

        public CustomHandler(FrontendManagerHandlerThread thread) {
            // Constructed inside onLooperPrepared, so myLooper is this thread's looper, and
            // requireNonNull fails fast if it is built anywhere without one.
            super(Objects.requireNonNull(Looper.myLooper()));
            this.frontendManagerHandlerThreadWeakReference = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            // Resolves the owner once per message; when it is null, nothing is done.
            final FrontendManagerHandlerThread frontendManagerHandlerThread = frontendManagerHandlerThreadWeakReference.get();
            if (frontendManagerHandlerThread == null) {
                return;
            }

            final boolean connected;

            // Message types without a case here are silently ignored.
            switch (msg.what) {
                // start streaming
                case Constants.FRONTEND_MANAGER_THREAD.START_STREAMING:
                    // Only an EKF is built here; fusion still also needs VEHICLE_SET_DIMENSIONS to
                    // have built a compensator.
                    frontendManagerHandlerThread.startStreamingFlag = true;
                    frontendManagerHandlerThread.createEkf();
                    break;

                // stop streaming
                case Constants.FRONTEND_MANAGER_THREAD.STOP_STREAMING:
                    // Resets timing, previous positions, the autosteer angle and encoder
                    // thresholds so the next session starts fresh. The UBX records, sample queues,
                    // filter state and calibration buffer are kept.
                    frontendManagerHandlerThread.startStreamingFlag = false;
                    frontendManagerHandlerThread.prevItow = -1;
                    frontendManagerHandlerThread.xcPrev = null;
                    frontendManagerHandlerThread.ycPrev = null;
                    frontendManagerHandlerThread.autosteerAngle = "0";
                    frontendManagerHandlerThread.encThresholdHigh = null;
                    frontendManagerHandlerThread.encThresholdLow = null;
                    break;

                // IMU data received
                case Constants.FRONTEND_MANAGER_THREAD.IMU_MSG:
                    // Polling the oldest sample first keeps offer from failing on a full queue.
                    if (frontendManagerHandlerThread.imuMessages.size() == ARRAY_CAPACITY) {
                        frontendManagerHandlerThread.imuMessages.poll();
                    }
                    frontendManagerHandlerThread.imuMessages.offer((AgroImu.ImuMessages)msg.obj);
                    break;

                // UBX_PVT
                case Constants.FRONTEND_MANAGER_THREAD.UBX_PVT_MSG:
                    // Each UBX record type triggers a fusion attempt, and the iTOW check inside
                    // decides whether the pair is complete.
                    frontendManagerHandlerThread.ubxPvt = (FrontendManagerData.UbxPvt)msg.obj;
                    frontendManagerHandlerThread.tryFrontendUpdate();
                    break;

                // UBX_HPPOSLLH
                case Constants.FRONTEND_MANAGER_THREAD.UBX_HPPOSLLH_MSG:
                    frontendManagerHandlerThread.ubxHpposllh = (FrontendManagerData.UbxHpposllh)msg.obj;
                    frontendManagerHandlerThread.tryFrontendUpdate();
                    break;

                // GNSS closed
                case Constants.FRONTEND_MANAGER_THREAD.GNSS_DISCONNECTED:
                    // On the next GNSS sample the compensator starts again as if it were the
                    // first, if one exists.
                    frontendManagerHandlerThread.frontendMsg.setGnssDisconnected();
                    if (frontendManagerHandlerThread.compensator != null) {
                        frontendManagerHandlerThread.compensator.setFirstGnssSample(true);
                    }
                    break;

                // IMU connection status
                case Constants.FRONTEND_MANAGER_THREAD.IMU_SET_STATUS:
                    // An IMU disconnect clears the stale samples and asks for an EKF reset on
                    // reconnect.
                    connected = (boolean)msg.obj;
                    frontendManagerHandlerThread.frontendMsg.setIMUStatus(connected);
                    if (!connected) {
                        frontendManagerHandlerThread.imuMessages.clear();
                        frontendManagerHandlerThread.imuDisconnectedForceEkf = true;
                    }
                    break;

                // steer connection status
                case Constants.FRONTEND_MANAGER_THREAD.STEER_SET_STATUS:
                    connected = (boolean)msg.obj;
                    frontendManagerHandlerThread.frontendMsg.setSteerStatus(connected);
                    // On connect, the encoder error is forced on the next near-straight update; on
                    // disconnect, the queued encoder samples are discarded.
                    if (connected) {
                        frontendManagerHandlerThread.forceEncErrOnConnect = true;
                    }
                    else {
                        frontendManagerHandlerThread.steerMessages.clear();
                    }
                    break;

                // switch changed
                case Constants.FRONTEND_MANAGER_THREAD.SWITCH_SET_STATUS:
                    final boolean switchStatus = (boolean)msg.obj;
                    frontendManagerHandlerThread.frontendMsg.setSwitchStatus(switchStatus);
                    break;

                // reverse gear
                case Constants.FRONTEND_MANAGER_THREAD.VEHICLE_SET_REVERSE_GEAR:
                    frontendManagerHandlerThread.frontendMsg.setReverseGear((boolean)msg.obj);
                    break;

                // vehicle settings
                case Constants.FRONTEND_MANAGER_THREAD.VEHICLE_SET_DIMENSIONS:
                    // Rebuilds the compensator even when JSON parsing failed, in which case it
                    // uses the previous vsettings.
                    frontendManagerHandlerThread.updateVehicleSettings(String.valueOf(msg.obj));
                    frontendManagerHandlerThread.createCompensator();
                    break;

                // wheel IMU data received
                case Constants.FRONTEND_MANAGER_THREAD.WHEEL_MSG:
                    if (frontendManagerHandlerThread.wheelMessages.size() == ARRAY_CAPACITY) {
                        frontendManagerHandlerThread.wheelMessages.poll();
                    }
                    frontendManagerHandlerThread.wheelMessages.offer((AgroImu.ImuMessages)msg.obj);
                    break;

                // wheel connection status
                case Constants.FRONTEND_MANAGER_THREAD.WHEEL_SET_STATUS:
                    connected = (boolean)msg.obj;
                    if (!connected) {
                        frontendManagerHandlerThread.wheelMessages.clear();
                    }
                    break;

                // steer encoder data received
                case Constants.FRONTEND_MANAGER_THREAD.STEER_SET_ENCODER:
                    // A null sample is logged and dropped instead of being queued.
                    if (msg.obj == null) {
                        Log.w(TAG, "handleMessage: STEER_SET_ENCODER null msg");
                        break;
                    }

                    if (frontendManagerHandlerThread.steerMessages.size() == ARRAY_CAPACITY) {
                        frontendManagerHandlerThread.steerMessages.poll();
                    }

                    frontendManagerHandlerThread.steerMessages.offer((AgroSteer.SteerMessages)msg.obj);
                    break;

                // autosteer angle
                case Constants.FRONTEND_MANAGER_THREAD.LOG_AUTOSTEER_ANGLE:
                    if (msg.obj == null) {
                        break;
                    }

                    // Stores the angle as text; a missing or non-numeric angle leaves the previous
                    // value.
                    try {
                        JSONObject object = new JSONObject(String.valueOf(msg.obj));
                        frontendManagerHandlerThread.autosteerAngle = String.valueOf(object.getDouble("angle"));
                    }
                    catch (JSONException e) {
                        Log.w(TAG, "LOG_AUTOSTEER_ANGLE: wrong JSON");
                        return;
                    }
                    break;
            }
        }
    }
}
