/*
 * Turns a GNSS antenna position into the pivot position, by subtracting the antenna offset and
 * height after rotating them by heading, pitch and roll. With IMU angles, the heading comes from
 * fusing the IMU and GPS headings, and the position is used unfiltered. Without them, roll and
 * pitch are zero and heading and position pass through scalar Kalman filters. Those filters are
 * reseeded on the first sample and whenever the IMU drops out. Results are read through the
 * getters after each computeCompensatedPivotPoint call.
 */
package pl.dranotra.dranotra.misc;

import android.opengl.Matrix;
import android.util.Log;

import pl.dranotra.dranotra.control.HeadingKalmanFilter;

public class Compensator {

    private static final String TAG = "Compensator";

    private static final Double POS_COV_Q = 3.35E-3;
    private static final Double POS_COV_R = 0.02;
    private static final Double YAW_COV_Q = 2.5E-4;
    private static final Double YAW_COV_R = POS_COV_R;

    private static final Double HKF_COV_Q = 1.3403826788368085E-2;
    private static final Double HKF_COV_R = 8.346485724200814;

    private final HeadingKalmanFilter headingKalmanFilter;

    private final SimpleKalman kalmanYaw;
    private final SimpleKalman kalmanX;
    private final SimpleKalman kalmanY;
    private final SimpleKalman kalmanZ;

    private final VehicleSettings vsettings;
    /**
     * Together with firstGnssSample, decides whether the no-IMU path seeds its filters with
     * forceState instead of addValue; setFirstGnssSample lets a caller request that reseed.
     */
    private boolean imuConnectedOnPreviousSample = false;
    private boolean firstGnssSample = true;

    /**
     * Null until the first computeCompensatedPivotPoint call, as are the angles below.
     */
    private Double x;
    private Double y;
    private Double z;

    private Double roll;
    private Double pitch;
    private Double heading;

    public Compensator(VehicleSettings vsettings) {
        this.vsettings = vsettings;

        headingKalmanFilter = new HeadingKalmanFilter(0d, HKF_COV_Q, HKF_COV_R);

        kalmanYaw = new SimpleKalman360(0d, YAW_COV_Q, YAW_COV_R);

        kalmanX = new SimpleKalman(0d, POS_COV_Q, POS_COV_R);
        kalmanY = new SimpleKalman(0d, POS_COV_Q, POS_COV_R);
        kalmanZ = new SimpleKalman(0d, POS_COV_Q, POS_COV_R);
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getZ() {
        return z;
    }

    public Double getRoll() {
        return roll;
    }

    public Double getPitch() {
        return pitch;
    }

    public Double getHeading() {
        return heading;
    }

    public void setFirstGnssSample(boolean firstGnssSample) {
        this.firstGnssSample = firstGnssSample;
    }

    // imuRollPitchHeading holds {roll, pitch, heading}; a null roll means no IMU
    public void computeCompensatedPivotPoint(
            Double[] antennaPosition,
            Double[] imuRollPitchHeading,
            Double gpsHeading
    ) {

        // Pivot-to-antenna offset in vehicle axes, along x by the antenna offset and along z by
        // its height; w = 0 makes the 4x4 transform apply rotation only.
        float[] vec4 = {
                vsettings.getAntennaOffset().floatValue(),
                0f,
                vsettings.getAntennaHeight().floatValue(),
                0f
        };
        float[] res4 = new float[4];

        Double imuRoll = imuRollPitchHeading[0];
        if (imuRoll != null) { // imu is connected
            roll = imuRoll - vsettings.getImuRollOffset();
            pitch = imuRollPitchHeading[1];

            headingKalmanFilter.setImuHeading(imuRollPitchHeading[2]);
            // 90 minus the GPS heading mirrors it about 45 degrees: 30 becomes 60 and 120 becomes
            // -30; the no-IMU branch uses the same conversion.
            headingKalmanFilter.setGpsHeading((90.0 - gpsHeading));

            headingKalmanFilter.run();

            heading = headingKalmanFilter.getFusionHeading();
        } else {
            roll = 0.0;
            pitch = 0.0;
            // The flags are read before they are cleared below, so the first sample, or the first
            // one after the IMU drops, seeds yaw as well as position.
            if (firstGnssSample || imuConnectedOnPreviousSample) {
                Log.d(TAG, "computeCompensatedPivotPoint: no IMU and it's the first sample (or the IMU dropped). Forcing kalmanYaw state.");
                heading = kalmanYaw.forceState(90d - gpsHeading);
            } else {
                heading = kalmanYaw.addValue(90d - gpsHeading);
            }
        }

        // The subtractions below replace elements of this clone, so the caller's array is left
        // unchanged; it must hold at least three coordinates.
        Double[] pivotPoint = antennaPosition.clone();

        float[] rotM4 = new float[16];
        float[] rollMTemp = new float[16];
        float[] pitchMTemp = new float[16];

        float[] outMT4 = new float[16];
        float[] rm = new float[16];

        Matrix.setIdentityM(rotM4, 0);
        Matrix.setIdentityM(rollMTemp, 0);
        Matrix.setIdentityM(pitchMTemp, 0);

        // Android's rotateM takes degrees, so the angles go in unconverted.
        Matrix.rotateM(rotM4, 0, heading.floatValue(), 0, 0, 1);
        Matrix.rotateM(rollMTemp, 0, roll.floatValue(), 1, 0, 0);
        Matrix.rotateM(pitchMTemp, 0, pitch.floatValue(), 0, 1, 0);

        Matrix.multiplyMM(outMT4, 0, rotM4, 0, pitchMTemp, 0);
        // rm = Rz(heading)·Ry(pitch)·Rx(roll). For example, heading 90 with roll and pitch 0 turns
        // an offset of 1 and a height of 2 into about (0,1,2), which is then subtracted from the
        // antenna position.
        Matrix.multiplyMM(rm, 0, outMT4, 0, rollMTemp, 0);

        Matrix.multiplyMV(res4, 0, rm, 0, vec4, 0);

        pivotPoint[0] -= res4[0];
        pivotPoint[1] -= res4[1];
        pivotPoint[2] -= res4[2];

        // The IMU branch marks the IMU as present, so the next sample without one reseeds the
        // filters.
        if (imuRollPitchHeading[0] != null) {
            x = pivotPoint[0];
            y = pivotPoint[1];
            z = pivotPoint[2];

            imuConnectedOnPreviousSample = true;
            firstGnssSample = false;
        } else {
            if (imuConnectedOnPreviousSample || firstGnssSample) {
                Log.d(TAG, "computeCompensatedPivotPoint: wasImuConnected = " +
                        imuConnectedOnPreviousSample + ", firstSample = " + firstGnssSample);

                // Cleared before the forceState calls so only this one sample reseeds; later
                // samples go through addValue.
                imuConnectedOnPreviousSample = false;
                firstGnssSample = false;

                x = kalmanX.forceState(pivotPoint[0]);
                y = kalmanY.forceState(pivotPoint[1]);
                z = kalmanZ.forceState(pivotPoint[2]);
            } else {
                x = kalmanX.addValue(pivotPoint[0]);
                y = kalmanY.addValue(pivotPoint[1]);
                z = kalmanZ.addValue(pivotPoint[2]);
            }
        }
    }
}
