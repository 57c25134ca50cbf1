/*
 * Receives relay commands on its own looper thread, takes the "relays" array out of each command's
 * JSON text and forwards it to the dispatcher as an AGRO_SWITCH_SET_RELAYS message. Callers
 * start() the thread, get its handler with getHandler, and must set the dispatcher before any
 * SWITCH_SET_RELAYS message arrives.
 */
package pl.dranotra.dranotra.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dranotra.dranotra.core.Constants;

/**
 * Handles relay commands for the switch motor device in a single dedicated background thread
 * and passes the requested relay states to the dispatcher.
 */
public class SwitchHandlerThread extends HandlerThread  {

    private static final String TAG = "SwitchMotorHandlerThread";

    private CustomHandler mHandler;
    private Handler dispatcherHandler;

    public SwitchHandlerThread() {
        super("SwitchMotorHandlerThread");
    }

    /**
     * Waits until onLooperPrepared has made the handler, so a caller right after start() does not
     * get null. Returns null only for a thread that is not running.
     */
    public synchronized Handler getHandler() {
        // The loop guards against spurious wakeups; isAlive ends the wait for a thread that is not
        // running.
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

    public void setDispatcherHandler(Handler dispatcherHandler) {
        this.dispatcherHandler = dispatcherHandler;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }


    /**
     * Expects a JSON object text with a "relays" array; malformed text or a missing or non-array
     * "relays" is logged and dropped, so the dispatcher only ever receives a JSONArray.
     */
    void setRelay(String command){
        JSONArray relaysArray;
        try {
            relaysArray = new JSONObject(command).getJSONArray("relays");
        }catch (JSONException e) {
            Log.w(TAG, "setRelay: wrong JSON");
            e.printStackTrace();
            return;
        }
        // The array is passed on as obj without changes; the dispatcher interprets its elements.
        dispatcherHandler.obtainMessage(Constants.BT_THREAD.AGRO_SWITCH_SET_RELAYS,relaysArray).sendToTarget();
    }

    private static class CustomHandler extends Handler
    {
        private final WeakReference<SwitchHandlerThread> switchHandlerThreadWeakReference;

        public CustomHandler(SwitchHandlerThread switchHandlerThread)
        {
            super(Looper.myLooper());
            this.switchHandlerThreadWeakReference = new WeakReference<>(switchHandlerThread);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SwitchHandlerThread switchHandlerThread = switchHandlerThreadWeakReference.get();
            if (switchHandlerThread == null)
                return;
            switch (msg.what)
            {
                case Constants.SWITCH_THREAD.SWITCH_SET_RELAYS:
                    // msg.obj is turned into text, so either a JSON string or an object whose
                    // toString gives JSON is accepted.
                    switchHandlerThread.setRelay(String.valueOf(msg.obj));
                    try {
                        // Blocks this looper for 75 ms after each command, so consecutive relay
                        // commands reach the dispatcher at least that far apart.
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
