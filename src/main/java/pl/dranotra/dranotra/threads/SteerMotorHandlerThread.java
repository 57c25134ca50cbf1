/*
 * Converts between steering angle and encoder counts with one integer slope, counts = angle ×
 * slope, shifted by an encoder offset. Messages on this thread's looper set the slope from a
 * SteerMap JSON, update the offset and the last encoder reading, and turn angle requests into
 * speed or position commands for the dispatcher. The speed path compares the requested angle with
 * the angle of the last encoder reading and scales the difference by a gain chosen from an
 * aggressiveness level. Conversions and both commands need a slope to be set first.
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
import pl.dranotra.dranotra.drivers.AgroSteer;

public class SteerMotorHandlerThread extends HandlerThread {

    private static final String TAG = "SteerMotorHandlerThread";
    private Handler dispatcherHandler;
    private CustomHandler mHandler;

    /**
     * Static, so every instance and the static converters share one slope; null means no usable
     * map.
     */
    private static Integer steerSlope = null;

    /**
     * Subtracted from raw encoder readings before conversion and added back to position targets.
     */
    private int offset = 0;
    /**
     * Holds the last SET_ENCODER value and stays 0 until one arrives.
     */
    private int encoder = 0;

    /**
     * 21 gains indexed by aggressiveness + 10, so -10 gives 50, 0 gives 231 and 10 gives 500.
     */
    private static final int GAIN_TABLE[] = {
            50,
            68,
            86,
            104,
            122,
            141,
            159,
            177,
            195,
            213,
            231,
            249,
            268,
            286,
            304,
            322,
            340,
            380,
            420,
            460,
            500
    };

    public SteerMotorHandlerThread() {
        super(TAG, Process.THREAD_PRIORITY_DEFAULT);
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

    public void setDispatcherHandler(Handler handler) {
        dispatcherHandler = handler;
    }

    public static Double getAngle(Integer encoder) {
        if ((isSteerMapValid()) && (encoder != null)) {
            // Divides by the slope, e.g. encoder 250 with slope 100 gives 2.5; a null encoder or
            // missing slope gives null.
            return (1 / steerSlope.doubleValue()) * encoder;
        } else return null;
    }

    /**
     * The inverse of getAngle, multiplying by the slope.
     */
    public static Integer getEncoder(Double angle) {
        if (!isSteerMapValid()) {
            return null;
        }
        // Rounded to the nearest count, so 2.57 with slope 100 (256.99999...) gives 257.
        return (int) Math.round(angle * steerSlope.doubleValue());
    }

    private static boolean isSteerMapValid() {
        return (steerSlope != null);
    }


    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this) {
            mHandler = new CustomHandler(this);
            notifyAll();
        }
    }

    void addSteerMap(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONArray jsonArray = jsonObject.getJSONArray("map");
            // Only the first element is used, and extra elements are ignored; a missing "map", an
            // empty array or a non-integer first element throws and clears the slope.
            steerSlope = jsonArray.getInt(0);
        } catch (JSONException e) {
            Log.w(TAG, "addSteerMap: wrong JSON");
            steerSlope = null;
            e.printStackTrace();
        }
    }

    void setSteerWheelSpeed(String message) {
        double angle, diff;
        int speed;
        int gain;
        int aggr;

        try {
            JSONObject jsonObject = new JSONObject(message);
            angle = jsonObject.getDouble("angle");
            // A missing or non-numeric "angle" or "aggr" ends the request without sending a speed.
            aggr = jsonObject.getInt("aggr");
        } catch (JSONException e) {
            Log.w(TAG, "setSteerWheelSpeed: wrong JSON");
            e.printStackTrace();
            return;
        }

        // encoder holds the last value from a SET_ENCODER message and stays 0 until one arrives.
        Double current_angle = getAngle(encoder - offset);
        if (current_angle == null) {
            Log.w(TAG, "setSteerWheelSpeed: can't find wheel angle!");
            return;
        }

        // Positive when the wheel is further positive than requested.
        diff = current_angle - angle;

//      assume that aggressiveness is in range <-10; 10>, so add 10
        int index = aggr + 10;
//      check index validity
        if (index < 0 || index >= GAIN_TABLE.length) {
            // Out-of-range levels such as 15 (index 25) fall back to the top gain.
            gain = 500;
            Log.w(TAG, "setSteerWheelSpeed: index out of bound, setting default gain = 500");
        } else {
            gain = GAIN_TABLE[index];
        }

        // With slope 100, encoder 300 and offset 50 the wheel is at 2.5; a request of 1.0 at aggr
        // 0 gives diff 1.5, gain 231, and speed -(int) 346.5 = -346.
        speed = -(int) (gain * diff);

        Log.d(TAG, "setSteerWheelSpeed: gain[" + aggr + "] = " + gain + ", diff = " + diff + ", speed = " + speed);

        dispatcherHandler.obtainMessage(Constants.BT_THREAD.AGRO_STEER_SET_SPEED, speed).sendToTarget();
    }

    void setSteerWheelAngle(String message) {
        if (!isSteerMapValid()) {
            Log.w(TAG, "setSteerWheelAngle: steer map doesn't exist or is invalid");
            return;
        }
        double angle = 0;
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing or non-numeric "angle" ends the request without sending a position.
            angle = jsonObject.getDouble("angle");
        } catch (JSONException e) {
            Log.w(TAG, "setSteerWheelAngle: wrong JSON");
            e.printStackTrace();
            return;
        }
        int final_encoder_value;
        try {
            Integer encoder = getEncoder(angle);
            if (encoder == null) {
                Log.w(TAG, "setSteerWheelAngle: can't find encoder for angle = " + angle);
                return;
            }
            // With slope 100 and offset 50, angle -1.2 gives -120 counts, sent as -70.
            final_encoder_value = encoder + offset;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        dispatcherHandler.obtainMessage(Constants.BT_THREAD.AGRO_STEER_SET_POSITION, final_encoder_value).sendToTarget();
    }

    void setSteerWheelStatus(String message) {
        int status;
        try {
            JSONObject jsonObject = new JSONObject(message);
            status = jsonObject.getInt("status");
        } catch (JSONException e) {
            Log.w(TAG, "setSteerWheelStatus: wrong JSON");
            e.printStackTrace();
            return;
        }
        // The integer status is passed through unchanged.
        dispatcherHandler.obtainMessage(Constants.BT_THREAD.AGRO_STEER_SET_STATUS, status).sendToTarget();
    }

    /**
     * Holds the thread weakly, so once it is collected, incoming messages are dropped.
     */
    private static class CustomHandler extends Handler {
        private final WeakReference<SteerMotorHandlerThread> steerMotorHandlerThreadWeakReference;

        public CustomHandler(SteerMotorHandlerThread ref) {
//        Use current looper here, so do it in this thread!
            super(Looper.myLooper());
            steerMotorHandlerThreadWeakReference = new WeakReference<SteerMotorHandlerThread>(ref);

        }

        @Override
        public void handleMessage(Message msg) {
            SteerMotorHandlerThread ref = steerMotorHandlerThreadWeakReference.get();
            if (ref == null)
                return;

            switch (msg.what) {
                case Constants.STEER_MOTOR_THREAD.STEER_MOTOR_SET_WHEEL:
                    ref.setSteerWheelSpeed(String.valueOf(msg.obj));
                    // The raw request is forwarded as LOG_AUTOSTEER_ANGLE even when
                    // setSteerWheelSpeed returned early.
                    ref.dispatcherHandler.obtainMessage(Constants.FRONTEND_MANAGER_THREAD.LOG_AUTOSTEER_ANGLE, msg.obj).sendToTarget();
                    break;
                case Constants.STEER_MOTOR_THREAD.STEER_MAP:
                    ref.addSteerMap(String.valueOf(msg.obj));
                    break;
                case Constants.STEER_MOTOR_THREAD.SET_ENCODER_OFFSET:
                    // Takes effect on the next speed or angle request; nothing is sent now.
                    ref.offset = (int) msg.obj;
                    break;
                case Constants.STEER_MOTOR_THREAD.STEER_MOTOR_SET_STATUS:
                    ref.setSteerWheelStatus(String.valueOf(msg.obj));
                    break;
                case Constants.STEER_MOTOR_THREAD.SET_ENCODER:
                    if (msg.obj == null) {
                        Log.w(TAG, "handleMessage: SET_ENCODER null msg");
                        return;
                    }
                    // Only the encoder reading is kept; the next speed request uses it.
                    ref.encoder = ((AgroSteer.SteerMessages) msg.obj).encoder();
                    break;
            }
        }
    }
}
