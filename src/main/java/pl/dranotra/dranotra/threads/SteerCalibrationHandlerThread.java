/*
 * Turns JSON control commands and streamed encoder/angle samples into three calibration pairs and
 * one integer slope, all on this thread's looper. A start command records the step, creates a
 * fresh EncoderAngleAnalyzer and starts a monitor thread that gives the step 60 seconds. Each
 * value the analyzer settles on is checked against that step's angle limit; a passing value
 * becomes the step's pair and ends the step. "finish" combines the pairs into the slope and then
 * purges them. The analyzer reference is shared with the monitor thread, so every read or write of
 * it holds analyzerLock, and setDispatcherHandler must be called before any reply is due.
 */
package pl.dranotra.dranotra.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.steer.EncoderAngleAnalyzer;

/**
 * Runs the straight, left and right calibration steps on its own looper and reports each step's
 * outcome and the final slope to the dispatcher as STREAM_DATA_TCP messages.
 */
public class SteerCalibrationHandlerThread extends HandlerThread {

    private static final String TAG = "SteerCalibrationHandler";

    /**
     * A straight sample passes when |angle| <= 3, so -2.5 is accepted and 3.5 is not.
     */
    private static final float STRAIGHT_ANGLE_MINMAX = 3.0f;
    /**
     * Left needs angle >= 10 and right needs angle <= -10, so left turns read positive and right
     * turns negative; 9.9 is rejected for left.
     */
    private static final float LEFT_ANGLE_MIN = 10.0f;
    private static final float RIGHT_ANGLE_MIN = -10.0f;
    /**
     * Checked by the monitor between one-second sleeps, so a "_nok" reply comes 60 to about 61
     * seconds after the step starts.
     */
    private static final long CALIBRATION_STEP_TIMEOUT = 60 * 1000; // 60 secs

    private Handler dispatcherHandler;
    private EncoderAngleAnalyzer encoderAngleAnalyzer;

    /**
     * Each pair stays null until its step accepts a sample, and calculateAndSendSlope needs all
     * three to be set.
     */
    private EncoderAngleAnalyzer.Pair straight_pair, left_pair, right_pair;
    private CustomHandler mHandler;
    /**
     * Set only by start commands, so cancel, finish and purge leave it at the last started step;
     * the monitor copies it when it is created.
     */
    private CalibrationStatus calibrationStatus;
    /**
     * At most one monitor is kept; each start, cancel, confirmation and purge interrupts the
     * previous one.
     */
    private Thread calibrationMonitorThread = null;

    /**
     * Guards encoderAngleAnalyzer, which the looper and the monitor thread both read and null.
     */
    private final Object analyzerLock = new Object();

    private enum CalibrationStatus {
        NONE,
        STRAIGHT,
        LEFT,
        RIGHT,
        DONE;

        /**
         * The returned names become the prefixes of the "_ok" and "_nok" replies, e.g. "right_ok".
         */
        public String toDisplayString() {
            switch (this) {
                case NONE:
                    return "none";
                case STRAIGHT:
                    return "straight";
                case LEFT:
                    return "left";
                case RIGHT:
                    return "right";
                case DONE:
                    return "done";
            }
            return "none";
        }
    }

    public SteerCalibrationHandlerThread() {
        super(TAG, Process.THREAD_PRIORITY_DEFAULT);
        this.calibrationStatus = CalibrationStatus.NONE;
        // Leaves no pairs, so a "finish" before any step sends an empty map.
        nullEncAnglePairs();
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns whatever handler exists, which may still
                // be null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    public void setDispatcherHandler(Handler handler) {
        this.dispatcherHandler = handler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler exists only after the looper is prepared, so getHandler waits until then.
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    /**
     * Holds the thread weakly so that queued messages do not keep it reachable; once it is
     * collected, every message is dropped.
     */
    private static class CustomHandler extends Handler {

        private final WeakReference<SteerCalibrationHandlerThread> steerCalibrationHandlerThreadWeakReference;

        public CustomHandler(SteerCalibrationHandlerThread ref) {
//        Use current looper here, so do it in this thread!
            super(Looper.myLooper());
            steerCalibrationHandlerThreadWeakReference = new WeakReference<SteerCalibrationHandlerThread>(ref);

        }

        @Override
        public void handleMessage(Message msg) {
            SteerCalibrationHandlerThread ref = steerCalibrationHandlerThreadWeakReference.get();
            if (ref == null)
                return;

            switch (msg.what) {
                case Constants.STEER_CALIBRATION_THREAD.STEER_MAP_CTRL:
                    // String.valueOf turns a null obj into "null", which fails JSON parsing and is
                    // only logged.
                    ref.processSteerMapCtrl(String.valueOf(msg.obj));
                    break;
                case Constants.STEER_CALIBRATION_THREAD.UPDATE_ENCODER_AND_ANGLE: {
                    float[] final_pair;
                    synchronized (ref.analyzerLock) {
                        // With no active step (before any start, or after a cancel, confirmation
                        // or timeout), the sample is dropped.
                        if (ref.encoderAngleAnalyzer == null) return;
                        // addSample returns null until it has a value; otherwise index 0 is the
                        // encoder (cast to int) and index 1 the angle.
                        final_pair = ref.encoderAngleAnalyzer.addSample((EncoderAngleAnalyzer.Pair) msg.obj);
                    }
                    if (final_pair != null) {
                        // The limit check runs after the lock is released; it takes the lock again
                        // itself if the sample passes.
                        ref.processCalibrationSample((int) final_pair[0], final_pair[1]);
                    }
                    break;
                }
                case Constants.STEER_CALIBRATION_THREAD.CLEAR_CURRENT_STEP:
                    synchronized (ref.analyzerLock) {
                        if (ref.encoderAngleAnalyzer != null) {
                            // Only the collected samples go: the step, its analyzer and its
                            // monitor deadline stay as they are.
                            ref.encoderAngleAnalyzer.clear();
                        }
                    }
                    break;
            }
        }
    }

    private void processSteerMapCtrl(String json) {
        String cmd;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString yields an empty string for a missing "cmd", which, like any unknown
            // command, matches no case and is ignored.
            cmd = jsonObject.optString("cmd");
            switch (cmd) {
                case "start_straight":
                    // The status must be set before the monitor is built, because the monitor
                    // copies it as its step.
                    calibrationStatus = CalibrationStatus.STRAIGHT;
                    runCalibrationMonitorThread();
                    break;
                case "start_left":
                    calibrationStatus = CalibrationStatus.LEFT;
                    runCalibrationMonitorThread();
                    break;
                case "start_right":
                    calibrationStatus = CalibrationStatus.RIGHT;
                    runCalibrationMonitorThread();
                    break;
                case "cancel":
                    cancelCurrentCalibrationStep();
                    break;
                case "finish":
                    // The slope is sent from the stored pairs, and the purge that follows clears
                    // them, so a second "finish" sends an empty map.
                    calculateAndSendSlope();
                    // fall through: purge after sending the result
                case "purge":
                    purgeAll();
                    break;
            }
        } catch (JSONException e) {
            Log.w(TAG, "wrong JSON");
        }
    }

    private void runCalibrationMonitorThread() {
        // Interrupting the old monitor first keeps a previous step's timeout from reporting
        // against the new one.
        stopCalibrationMonitorThread();
        synchronized (analyzerLock) {
            // A fresh analyzer discards any samples collected for an earlier step.
            encoderAngleAnalyzer = new EncoderAngleAnalyzer();
        }
        calibrationMonitorThread = new Thread(new CalibrationMonitorRunnable());
        calibrationMonitorThread.start();
    }

    private void purgeAll() {
        // The analyzer and calibrationStatus are left as they are; only the monitor and the stored
        // pairs go.
        stopCalibrationMonitorThread();
        nullEncAnglePairs();
    }

    private void cancelCurrentCalibrationStep() {
        stopCalibrationMonitorThread();
        // Samples after a cancel are dropped until the next step starts.
        synchronized (analyzerLock) {
            encoderAngleAnalyzer = null;
        }
        // Only the pair of the step that was last started is dropped; the other two keep their
        // values.
        switch (calibrationStatus) {
            case STRAIGHT:
                straight_pair = null;
                break;
            case LEFT:
                left_pair = null;
                break;
            case RIGHT:
                right_pair = null;
                break;
        }
    }

    private void processCalibrationSample(int encoder, float angle) {
        // A sample that misses the limit changes nothing, and the step keeps running until a later
        // value passes or the monitor times out; e.g. during LEFT, angle 12.0 with encoder 850 is
        // stored and confirmed.
        switch (calibrationStatus) {
            case STRAIGHT:
                if (Math.abs(angle) <= STRAIGHT_ANGLE_MINMAX) {
                    straight_pair = new EncoderAngleAnalyzer.Pair(encoder, angle);
                    sendConfirmationNextStage();
                }
                break;
            case LEFT:
                if (angle >= LEFT_ANGLE_MIN) {
                    left_pair = new EncoderAngleAnalyzer.Pair(encoder, angle);
                    sendConfirmationNextStage();
                }
                break;
            case RIGHT:
                if (angle <= RIGHT_ANGLE_MIN) {
                    right_pair = new EncoderAngleAnalyzer.Pair(encoder, angle);
                    sendConfirmationNextStage();
                }
                break;
        }
    }

    private void sendConfirmationNextStage() {
        // Nulling the analyzer first drops further samples, so one step cannot be confirmed twice.
        synchronized (analyzerLock) {
            encoderAngleAnalyzer = null;
        }
        // Stopping the monitor keeps it from sending "_nok" after this "_ok".
        stopCalibrationMonitorThread();
        String json = createCalibrationResponseJSON(calibrationStatus.toDisplayString() + "_ok");
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, json).sendToTarget();
    }

    private void stopCalibrationMonitorThread() {
        // The reference is cleared only while the thread is alive; a monitor that has already
        // ended stays referenced and is skipped later by the isAlive check.
        if ((calibrationMonitorThread != null) && calibrationMonitorThread.isAlive()) {
            calibrationMonitorThread.interrupt();
            calibrationMonitorThread = null;
        }
    }

    private void calculateAndSendSlope() {
        Integer result = null;
        // A missing pair leaves result null, which is sent as an empty map.
        if (left_pair != null && right_pair != null && straight_pair != null) {
            Log.d(TAG, "calculateAndSendSlope: (encoder:angle): left_pair = ("
                    + left_pair.getEncoder() + ":" + left_pair.getAngle()
                    + "), straight_pair = ("
                    + straight_pair.getEncoder() + ":" + straight_pair.getAngle()
                    + "), right_pair = ("
                    + right_pair.getEncoder() + ":" + right_pair.getAngle() + ")");
            // The cast truncates toward zero, so a trend value of 123.9 becomes 123 and -4.7
            // becomes -4.
            result = (int) EncoderAngleAnalyzer.calculateTrendLine(left_pair, straight_pair, right_pair);
        }

        Log.d(TAG, "calculateAndSendSlope: result (int) = " + result);
        String json = createSlopeResponseJSON(result);
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, json).sendToTarget();
    }

    /**
     * Produces, for example, {"ev":"SteerMapCtrl","cmd":"left_ok"}.
     */
    private String createCalibrationResponseJSON(String status) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("ev", "SteerMapCtrl");
            jObject.put("cmd", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    /**
     * Produces {"ev":"SteerMap","map":[123]}, or "map":[] for null;
     * SteerMotorHandlerThread.addSteerMap reads map[0], and an empty array makes it clear its
     * slope.
     */
    private String createSlopeResponseJSON(Integer value) {
        JSONObject jObject = new JSONObject();
        JSONArray jSteermap = new JSONArray();
        try {
            jObject.put("ev", "SteerMap");
            if (value != null) {
                jSteermap.put(value);
            }
            jObject.put("map", jSteermap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    /**
     * Runs on its own thread and only waits out the step; it sends a reply only on timeout.
     */
    class CalibrationMonitorRunnable implements Runnable {
        // Made on the looper right after the step's status is set, so it names this monitor's step.
        private final CalibrationStatus step = calibrationStatus;

        @Override
        public void run() {
            long start_time = System.currentTimeMillis();
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if ((System.currentTimeMillis() - start_time) > CALIBRATION_STEP_TIMEOUT) {
                        synchronized (analyzerLock) {
                            // A newer step interrupted this monitor before making its own
                            // analyzer, which must not be nulled here.
                            if (Thread.currentThread().isInterrupted()) return;
                            // Samples for the timed-out step are dropped from now on; the step
                            // stays in calibrationStatus until another start command.
                            encoderAngleAnalyzer = null;
                        }
                        Log.w(TAG, "run: CalibrationMonitorRunnable: timeout for step="
                                + step.toDisplayString());
                        String json = createCalibrationResponseJSON(
                                step.toDisplayString() + "_nok");
                        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_TCP, json).sendToTarget();
                        return;
                    }
                    // An interrupt during the sleep throws and ends the monitor without sending
                    // anything.
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void nullEncAnglePairs() {
        straight_pair = left_pair = right_pair = null;
    }
}
