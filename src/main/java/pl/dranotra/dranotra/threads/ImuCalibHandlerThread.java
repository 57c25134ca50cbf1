/*
 * Runs a looper thread that turns IMU samples into JSON events for the front end. Another thread
 * starts it, fetches its Handler with getHandler and sends IMU_READING messages carrying an
 * AccelDummyWrapper. CustomHandler runs sendImuReading on this thread, which posts the JSON text
 * to the dispatcher handler as STREAM_DATA_UDP. If setDispatcherHandler has not been called before
 * readings arrive, they are dropped.
 */
package pl.dranotra.dranotra.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;
import pl.dranotra.dranotra.drivers.AccelDummyWrapper;

/**
 * Passes the IMU readings of the IMU calibration service to the front end over UDP.
 */
public class ImuCalibHandlerThread extends HandlerThread {

    private static final String TAG = "ImuCalibHandlerThread";

    private CustomHandler mHandler;
    private Handler dispatcherHandler;

    public ImuCalibHandlerThread() {
        super(TAG);
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop pairs with notifyAll in onLooperPrepared. The isAlive check stops it from
        // waiting forever on a thread that was never started or has already ended.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the handler as it stands, which may
                // still be null.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this) {
            // Built here because Looper.myLooper() is this thread's looper only when called on
            // this thread.
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    private void sendImuReading(AccelDummyWrapper reading) {
        // A null reading or a missing dispatcher is dropped without a log.
        if (dispatcherHandler == null || reading == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("ev", "ImuReading");
            obj.put("x", reading.getX());
            obj.put("y", reading.getY());
            obj.put("z", reading.getZ());
        } catch (JSONException e) {
            Log.w(TAG, "sendImuReading: " + e.getMessage());
            return;
        }
        // The message's obj is the JSON text, such as {"ev":"ImuReading","x":0.1,"y":0.0,"z":9.8}.
        dispatcherHandler.obtainMessage(Constants.STREAMING_THREAD.STREAM_DATA_UDP, obj.toString()).sendToTarget();
    }

    private static class CustomHandler extends Handler {
        /**
         * A weak reference, so queued messages don't keep the thread object reachable; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<ImuCalibHandlerThread> threadWeakReference;

        CustomHandler(ImuCalibHandlerThread thread) {
            super(Looper.myLooper());
            this.threadWeakReference = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            ImuCalibHandlerThread thread = threadWeakReference.get();
            if (thread == null) return;
            if (msg.what == Constants.IMU_CALIB_THREAD.IMU_READING) {
                // The cast relies on IMU_READING carrying only an AccelDummyWrapper or null.
                thread.sendImuReading((AccelDummyWrapper) msg.obj);
            }
        }
    }
}
