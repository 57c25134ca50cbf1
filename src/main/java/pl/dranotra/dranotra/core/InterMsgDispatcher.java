/*
 * Runs a background looper thread that relays messages to other threads' handlers. A sender posts
 * to the handler from getHandler. CustomHandler masks the message code to get the target thread
 * ID, looks it up in the map passed to the constructor, and re-posts an equivalent message there.
 * start() must be called before getHandler can return a handler.
 */
package pl.dranotra.dranotra.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InterMsgDispatcher extends HandlerThread {

    private static final String TAG = "InterMsgDispatcher";

    private CustomHandler mHandler;
    /**
     * The caller's map is kept by reference, so handlers it adds later are visible here. Its keys
     * are group IDs such as 0x2000.
     */
    private HashMap<Integer, Handler> threadsHandlers;

    public InterMsgDispatcher(HashMap<Integer, Handler> threadsHandlers) {
        super(TAG, Process.THREAD_PRIORITY_DEFAULT);
        this.threadsHandlers = threadsHandlers;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler exists only once the looper is prepared. Until then getHandler waits.
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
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
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    private static class CustomHandler extends Handler {

        /**
         * The reference is weak so a queued message does not keep the dispatcher alive. Once the
         * dispatcher has been collected, handleMessage returns without doing anything.
         */
        private final WeakReference<InterMsgDispatcher> interMsgDispatcherWeakReference;

        public CustomHandler(InterMsgDispatcher interMsgDispatcher) {
            super(Looper.myLooper());
            interMsgDispatcherWeakReference = new WeakReference<>(interMsgDispatcher);
        }

        @Override
        public void handleMessage(Message msg) {
            Handler dispatchHandler;
            InterMsgDispatcher interMsgDispatcher = interMsgDispatcherWeakReference.get();
            if (interMsgDispatcher == null) return;

            // The upper nibble of the message code selects the target thread
            int threadId = msg.what & 0xF000;

            // For example, 0x2001 & 0xF000 = 0x2000 selects the Bluetooth thread. Codes whose top
            // digit matches no case, such as 0x1005, fall out of the switch without any log.
            switch (threadId) {
                case Constants.BT_THREAD.ID:
                case Constants.NTRIP_CLIENT_THREAD.ID:
                case Constants.UBLOX_DATA_THREAD.ID:
                case Constants.PERIODIC_STREAMER_THREAD.ID:
                case Constants.STREAMING_THREAD.ID:
                case Constants.STEER_CALIBRATION_THREAD.ID:
                case Constants.IMU_CALIB_THREAD.ID:
                case Constants.STEER_MOTOR_THREAD.ID:
                case Constants.SWITCH_THREAD.ID:
                case Constants.FRONTEND_MANAGER_THREAD.ID:
                    if(interMsgDispatcher.threadsHandlers.containsKey(threadId)){
                        dispatchHandler = interMsgDispatcher.threadsHandlers.get(threadId);
                        // A fresh message is built because the incoming one belongs to this looper
                        // and is recycled once handleMessage returns. Only what, arg1, arg2 and
                        // obj are copied, so a data bundle on the original is not forwarded.
                        dispatchHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
                    }else Log.d(TAG, "handleMessage: ID = " + String.format("0x%04X", threadId) + " does not exist");
                    break;
            }
        }
    }
}
