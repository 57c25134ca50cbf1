/*
 * Keeps one JSON object that holds the latest telemetry snapshot and serializes it on demand. The
 * constructor fills in every key with a neutral default. Each setter overwrites a single key,
 * converting or rounding on the way, and getMessage returns the current state as text, so callers
 * can update fields in any order before reading. Latitude and longitude in radians are turned into
 * local planar coordinates with an equirectangular projection around fixed reference values. A
 * JSONException in any setter is only printed, and that key keeps its previous value.
 */
package pl.dranotra.dranotra.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DranotraStreamerMsg {
    private static final String TAG = "DranotraStreamerMsg";

    // JSON
    private static final String EV_KEY = "ev";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String YAW_KEY = "yaw";
    private static final String PITCH_KEY = "pitch";
    private static final String ROLL_KEY = "roll";
    private static final String IMU_STATUS = "imu";
    private static final String STEER_STATUS = "steer";
    private static final String GNSS_STATUS = "gnss";
    private static final String SWITCH_STATUS = "agroSwitch";
    private static final String DOP = "dop";
    private static final String REVERSE_GEAR = "reverse";
    private static final String DISTANCE_LAG = "distanceLag";
    private static final String DELTA_TIME = "deltaTime";

    /**
     * phi1 is treated as degrees. It is converted to radians once, and its cosine scales east-west
     * distances in setLongitude_Radians.
     */
    private final Double phi1 = 51.00;
    private final Double cos_phi1 = Math.cos(phi1 * Math.PI / 180);
    private final Double radius = 6371008.0;

    /**
     * phi0 and lambda0 are the latitude and longitude in radians that the projection maps to y = 0
     * and x = 0.
     */
    private final Double phi0 = 0.89;
    private final Double lambda0 = 0.29;

    /**
     * This single mutable object is shared by every setter, and getMessage serializes whatever it
     * holds at that moment.
     */
    private final JSONObject jObMsg = new JSONObject();

    /**
     * Seeding every key means the first getMessage already returns the full set of fields even if
     * no setter has run.
     */
    public DranotraStreamerMsg() {
        try {
            jObMsg.put(EV_KEY, "DataStream");

            jObMsg.put(X_KEY, 0);
            jObMsg.put(Y_KEY, 0);
            jObMsg.put(Z_KEY, 0);

            jObMsg.put(YAW_KEY, 0);
            jObMsg.put(ROLL_KEY, 0);
            jObMsg.put(PITCH_KEY, 0);

            jObMsg.put(IMU_STATUS, "disconnected");
            jObMsg.put(STEER_STATUS, "disconnected");
            jObMsg.put(GNSS_STATUS, "disconnected");
            jObMsg.put(SWITCH_STATUS, "disconnected");
            jObMsg.put(DOP, "poor");
            jObMsg.put(REVERSE_GEAR, false);
            jObMsg.put(DISTANCE_LAG, 0);
            jObMsg.put(DELTA_TIME, 0);
        } catch (JSONException e) {
            Log.d(TAG, "DranotraStreamerMsg: wrong JSON");
            e.printStackTrace();
        }

    }

    public String getMessage() {
        return jObMsg.toString();
    }

    /**
     * Rounds to three decimals: 12.34567 becomes round(12345.67) = 12346, then 12.346. A null
     * writes a zero placeholder instead.
     */
    public void setX_UTM(Double x) {
        try {
            if (null == x) jObMsg.put(X_KEY, "0");
            else jObMsg.put(X_KEY, Math.round(x * 1000) / 1000.0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setY_UTM(Double y) {
        try {
            if (null == y) jObMsg.put(Y_KEY, "0");
            else jObMsg.put(Y_KEY, Math.round(y * 1000) / 1000.0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLongitude_Radians(Double longitude) {
        if (null == longitude) {
            try {
                jObMsg.put(X_KEY, "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Computes the equirectangular x as radius times the longitude offset from lambda0,
            // scaled by cos of phi1. For longitude 0.30, x = 6371008 × 0.01 × 0.6293 ≈ 40094,
            // which is then rounded to three decimals.
            Double x = radius * (longitude - lambda0) * cos_phi1;

            try {
                jObMsg.put(X_KEY, Math.round(x * 1000) / 1000.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void setLatitude_Radians(Double latitude) {
        if (null == latitude) {
            try {
                jObMsg.put(Y_KEY, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // y has no cosine factor; it is radius times the latitude offset from phi0. For
            // example, latitude 0.891 gives 6371008 × 0.001 ≈ 6371.008.
            Double y = radius * (latitude - phi0);

            try {
                jObMsg.put(Y_KEY, Math.round(y * 1000) / 1000.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAltitude(Double altitude) {
        if (null == altitude) {
            try {
                jObMsg.put(Z_KEY, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jObMsg.put(Z_KEY, Math.round(altitude * 1000) / 1000.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    public void setHeadingOfMotionFromAzimuth(Double azimuth) {
        try {
            if (null != azimuth) {
                // Rounds the azimuth to one decimal, then stores 90 minus it without wrapping.
                // Azimuth 45.26 gives 45.3 and yaw 44.7, and azimuth 270 gives -180, so yaw spans
                // -270 to 90 for azimuths 0 to 360.
                double yaw = 90 - (Math.round(azimuth * 10) / 10.0);
                jObMsg.put(YAW_KEY, yaw);                       // from azimuth to unity yaw
            } else jObMsg.put(YAW_KEY, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the azimuth setter, yaw, pitch and roll are stored as given, with no rounding or
     * conversion.
     */
    public void setYaw(Double yaw) {
        try {
            if (null != yaw) jObMsg.put(YAW_KEY, yaw);
            else jObMsg.put(YAW_KEY, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPitch(Double pitch) {
        try {
            if (null != pitch) jObMsg.put(PITCH_KEY, pitch);
            else jObMsg.put(PITCH_KEY, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRoll(Double roll) {
        try {
            if (null != roll) jObMsg.put(ROLL_KEY, roll);
            else jObMsg.put(ROLL_KEY, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIMUStatus(boolean connected) {
        try {
            if (connected) jObMsg.put(IMU_STATUS, "connected");
            else jObMsg.put(IMU_STATUS, "disconnected");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSteerStatus(boolean connected) {
        try {
            if (connected) jObMsg.put(STEER_STATUS, "connected");
            else jObMsg.put(STEER_STATUS, "disconnected");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status string is stored as given, and org.json removes the key when the value is null.
     */
    public void setGnssStatus(String status){
        try {
            jObMsg.put(GNSS_STATUS, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSwitchStatus(boolean connected) {
        try {
            if (connected) jObMsg.put(SWITCH_STATUS, "connected");
            else jObMsg.put(SWITCH_STATUS, "disconnected");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDOP(double dop) {
        try {
            // Lower bounds are inclusive and upper bounds exclusive: 1.99 is excellent, 2.0 is
            // moderate and 10.0 is poor. Values under 0.01, including 0 and negatives, also fall
            // to poor.
            if ((dop >= 0.01) && (dop < 2.0)) jObMsg.put(DOP, "excellent");
            else if ((dop >= 2.0) && (dop < 10.0)) jObMsg.put(DOP, "moderate");
            else jObMsg.put(DOP, "poor");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setReverseGear(boolean reverse) {
        try {
            jObMsg.put(REVERSE_GEAR, reverse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDistanceLag(double distanceLag) {
        try {
            jObMsg.put(DISTANCE_LAG, distanceLag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeltaTime(double deltaTime) {
        try {
            jObMsg.put(DELTA_TIME, deltaTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes the position, sets the status text and passes 20.0 so the DOP label becomes poor.
     * Yaw, pitch, roll, reverse gear and the other devices' statuses are left untouched.
     */
    public void setGnssDisconnected() {
        setLatitude_Radians(null);
        setLongitude_Radians(null);
        setAltitude(null);
        setGnssStatus("disconnected");
        setDOP(20.0);
        setDistanceLag(0.0);
        setDeltaTime(0.0);
    }

}
