/*
 * Computes the pivot point from a Vehicle's antenna position, azimuth and settings, with angles
 * from an AccelDummyWrapper. Roll and pitch always pass through their own Kalman filters. Yaw
 * comes from the heading fusion filter when an IMU is given, and from the yaw filter when it is
 * not. The pivot x, y and z are filtered on every call, with no reseeding. distanceLag records how
 * far the filtered point lies from the unfiltered one. Results are read through the getters after
 * computeCompensatedPivotPoint.
 */
package pl.dranotra.dranotra.misc;

import android.opengl.Matrix;

import pl.dranotra.dranotra.control.HeadingKalmanFilter;
import pl.dranotra.dranotra.drivers.AccelDummyWrapper;

public class CompensatorDeprecated {

    private static final Double POS_COV_Q = 3.35E-3;
    private static final Double POS_COV_R = 0.02;
    private static final Double ROT_COV_Q = 1E-4;
    private static final Double ROT_COV_R = 0.5;
    private static final Double YAW_COV_Q = 2.5E-4;
    private static final Double YAW_COV_R = POS_COV_R;

    private static final Double HKF_COV_Q = 1.3403826788368085E-2;
    private static final Double HKF_COV_R = 8.346485724200814;

    private final SimpleKalman kalmanX;
    private final SimpleKalman kalmanY;
    private final SimpleKalman kalmanZ;

    private final SimpleKalman kalmanRoll;
    private final SimpleKalman kalmanPitch;
    private final SimpleKalman kalmanYaw;

    private final HeadingKalmanFilter headingKalmanFilter;

    private Double newX;
    private Double newY;
    private Double newZ;
    private Double newRoll;
    private Double newPitch;
    private Double newYaw;
    private Double distanceLag;

    /**
     * Uses the same position, yaw and heading-fusion constants as Compensator, plus the roll and
     * pitch noise pair ROT_COV_Q and ROT_COV_R.
     */
    public CompensatorDeprecated() {
        this(
                POS_COV_Q,
                POS_COV_R,

                ROT_COV_Q,
                ROT_COV_R,

                HKF_COV_Q,
                HKF_COV_R,

                YAW_COV_Q,
                YAW_COV_R
        );
    }

    public CompensatorDeprecated(
            Double q_pos,
            Double r_pos,

            Double q_rot,
            Double r_rot,

            Double q_hkf,
            Double r_hkf,

            Double q_yaw_kf,
            Double r_yaw_kf
    ) {

        kalmanX = new SimpleKalman(0d, q_pos, r_pos);
        kalmanY = new SimpleKalman(0d, q_pos, r_pos);
        kalmanZ = new SimpleKalman(0d, q_pos, r_pos);

        kalmanRoll = new SimpleKalman(0d, q_rot, r_rot);
        kalmanPitch = new SimpleKalman(0d, q_rot, r_rot);
        kalmanYaw = new SimpleKalman360(0d, q_yaw_kf, r_yaw_kf);

        headingKalmanFilter = new HeadingKalmanFilter(0d, q_hkf, r_hkf);

        // The zero starts make the getters return zeros, not null, before the first computation;
        // distanceLag stays null until then.
        newX = 0d;
        newY = 0d;
        newZ = 0d;

        newRoll = 0d;
        newPitch = 0d;
        newYaw = 0d;
    }

    public Vector3d getCompensatedPivotPoint() {
        return new Vector3d(newX, newY, newZ);
    }

    public Double getRoll() {
        return newRoll;
    }

    public Double getYaw() {
        return newYaw;
    }

    public Double getPitch() {
        return newPitch;
    }

    public Double getDistanceLag() {
        return distanceLag;
    }

    public void computeCompensatedPivotPoint(
            Vehicle vehicle,
            AccelDummyWrapper imu
    ) {

        if (imu != null) { // imu is connected
            // The IMU's x, y and z readings are used as roll, pitch and heading, and roll is
            // corrected by the vehicle's roll offset before filtering.
            double unKalmanedRoll = imu.getX() - vehicle.getVehicleSettings().getImuRollOffset();

            newRoll = kalmanRoll.addValue(unKalmanedRoll);
            newPitch = kalmanPitch.addValue(imu.getY());

            headingKalmanFilter.setImuHeading(imu.getZ());
            headingKalmanFilter.setGpsHeading((90.0 - vehicle.getAzimuth()));

            headingKalmanFilter.run();

            newYaw = headingKalmanFilter.getFusionHeading();
        } else {
            // Without an IMU, the roll and pitch filters keep running with zero as their input.
            newRoll = kalmanRoll.addValue(0d);
            newPitch = kalmanPitch.addValue(0d);
            // 90 minus the azimuth, so azimuth 30 gives 60, the same conversion the IMU branch
            // applies to the GPS heading.
            newYaw = kalmanYaw.addValue(90d - vehicle.getAzimuth());
        }

        newX = vehicle.getAntennaXGNSS();
        newY = vehicle.getAntennaYGNSS();
        newZ = vehicle.getAntennaAltGNSS();

        // Antenna offset along x and height along z; w = 0 makes multiplyMV apply only the
        // rotation.
        float[] vec4 = {
                vehicle.getVehicleSettings().getAntennaOffset().floatValue(),
                0f,
                vehicle.getVehicleSettings().getAntennaHeight().floatValue(),
                0f
        };
        float[] res4 = new float[4];

        float[] rotM4 = new float[16];
        float[] rollMTemp = new float[16];
        float[] pitchMTemp = new float[16];

        float[] outMT4 = new float[16];
        float[] rm = new float[16];

        Matrix.setIdentityM(rotM4, 0);
        Matrix.setIdentityM(rollMTemp, 0);
        Matrix.setIdentityM(pitchMTemp, 0);

        Matrix.rotateM(rotM4, 0, newYaw.floatValue(), 0, 0, 1);
        Matrix.rotateM(rollMTemp, 0, newRoll.floatValue(), 1, 0, 0);
        Matrix.rotateM(pitchMTemp, 0, newPitch.floatValue(), 0, 1, 0);

        Matrix.multiplyMM(outMT4, 0, rotM4, 0, pitchMTemp, 0);
        // Composite rotation Rz(yaw)·Ry(pitch)·Rx(roll), with angles in degrees as Android's
        // rotateM expects.
        Matrix.multiplyMM(rm, 0, outMT4, 0, rollMTemp, 0);

        Matrix.multiplyMV(res4, 0, rm, 0, vec4, 0);

        // Pivot = antenna position minus the rotated offset; with yaw 90 and zero roll and pitch,
        // an offset of 1 and a height of 2 become about (0,1,2).
        newX -= res4[0];
        newY -= res4[1];
        newZ -= res4[2];

        // The unfiltered pivot is kept so distanceLag can compare it with the filtered one.
        Double rawX = newX;
        Double rawY = newY;
        Double rawZ = newZ;

        newX = kalmanX.addValue(newX);
        newY = kalmanY.addValue(newY);
        newZ = kalmanZ.addValue(newZ);

        // For example, raw (3,4,0) and filtered (0,0,0) give a lag of 5.
        distanceLag = getDistance3d(newX, newY, newZ, rawX, rawY, rawZ);
    }

    /**
     * Euclidean distance between the two points; the argument order does not matter, since the
     * differences are squared.
     */
    private Double getDistance3d(
            double kalmanX,
            double kalmanY,
            double kalmanZ,
            double rawX,
            double rawY,
            double rawZ
    ) {

        return Math.sqrt(
                Math.pow(rawX - kalmanX, 2) +
                        Math.pow(rawY - kalmanY, 2) +
                        Math.pow(rawZ - kalmanZ, 2)
        );
    }
}
