/*
 * Estimates planar pose and speed with state [x, y, theta, v] and covariance P. predict advances
 * the state by dt with a constant-speed, constant-heading model and widens P. updateGps and
 * updateVelocity correct the state with a Kalman gain step. updateImu, forceXState and forceYState
 * overwrite single entries directly. Theta is in radians throughout; updateImu converts from
 * degrees.
 */
package pl.dranotra.dranotra.misc;

import org.ejml.simple.SimpleMatrix;

public class ExtendedKalmanFilter {
    private SimpleMatrix state;
    private SimpleMatrix P;
    private SimpleMatrix Q;

    private SimpleMatrix R_gps;
    private SimpleMatrix R_imu;
    private SimpleMatrix R_velocity;

    /**
     * The default arrays hold the process variances for x, y, theta and v, then the GPS x and y
     * variances; the two scalars are the IMU and velocity noise.
     */
    public ExtendedKalmanFilter() {
        this(
                new double[]{0.2, 0.2, 0.02, 0.1},
                new double[]{0.5, 0.5},
                0.02,
                0.05
        );
    }

    public ExtendedKalmanFilter(double[] processNoise,
                                double[] gpsNoise,
                                double imuNoise,
                                double velocityNoise) {
        state = new SimpleMatrix(4, 1);
        // The state starts at zero with unit covariance.
        P = SimpleMatrix.identity(4);

        // A null array falls back to these defaults; a non-null one needs at least four entries
        // (two for gpsNoise), or the loop throws.
        processNoise = processNoise == null ? new double[]{0.1, 0.1, 0.01, 0.1} : processNoise;
        Q = new SimpleMatrix(4, 4);
        for (int i = 0; i < 4; i++) {
            Q.set(i, i, processNoise[i]);
        }

        gpsNoise = gpsNoise == null ? new double[]{1.0, 1.0} : gpsNoise;
        R_gps = new SimpleMatrix(2, 2);
        for (int i = 0; i < 2; i++) {
            R_gps.set(i, i, gpsNoise[i]);
        }

        R_imu = new SimpleMatrix(1, 1, true, imuNoise);
        R_velocity = new SimpleMatrix(1, 1, true, velocityNoise);
    }

    public void predict(double dt) {
        double x = state.get(0);
        double y = state.get(1);
        double theta = state.get(2);
        double v = state.get(3);

        // For example, x=y=0, theta=0, v=2 and dt=0.5 give new_x=1 and new_y=0.
        double new_x = x + v * Math.cos(theta) * dt;
        double new_y = y + v * Math.sin(theta) * dt;

        state.set(0, new_x);
        state.set(1, new_y);
        state.set(2, theta);

        // Jacobian of the motion model with respect to [x, y, theta, v], evaluated at the theta
        // and v from before the step.
        double[] FData = {
                1.0, 0.0, -v * Math.sin(theta) * dt, Math.cos(theta) * dt,
                0.0, 1.0, v * Math.cos(theta) * dt, Math.sin(theta) * dt,
                0.0, 0.0, 1.0, 0.0,
                0.0, 0.0, 0.0, 1.0
        };
        SimpleMatrix F = new SimpleMatrix(4, 4, true, FData);

        // Each predict adds F P Fᵀ + Q, so uncertainty grows between measurements.
        P = F.mult(P).mult(F.transpose()).plus(Q);
    }

    public void updateGps(double[] measurement) {
        double x = state.get(0);
        double y = state.get(1);

        SimpleMatrix z = new SimpleMatrix(2, 1, true, measurement);

        // measurement model: z = [x, y]'
        SimpleMatrix h = new SimpleMatrix(2, 1, true, x, y);

        double[] HData = {
                1.0, 0.0, 0.0, 0.0,
                0.0, 1.0, 0.0, 0.0
        };
        // H picks x and y out of the state, matching h above.
        SimpleMatrix H = new SimpleMatrix(2, 4, true, HData);

        SimpleMatrix y_res = z.minus(h);
        SimpleMatrix S = H.mult(P).mult(H.transpose()).plus(R_gps);
        // Gain K = P Hᵀ S⁻¹; a larger R_gps shrinks K, so the measurement pulls the state less.
        SimpleMatrix K = P.mult(H.transpose()).mult(S.invert());

        state = state.plus(K.mult(y_res));
        P = SimpleMatrix.identity(4).minus(K.mult(H)).mult(P);
    }

    public void updateImu(double theta_deg) {
        double theta = Math.toRadians(theta_deg);
        // Sets theta outright, without a gain step, and leaves P unchanged.
        state.set(2, theta);
    }

    public void updateVelocity(double velocity_from_nmea) {
        double v = state.get(3);

        SimpleMatrix z = new SimpleMatrix(1, 1, true, velocity_from_nmea);
        SimpleMatrix h = new SimpleMatrix(1, 1, true, v);
        // H selects only v, but through P the correction also moves x, y and theta when they are
        // correlated with v.
        SimpleMatrix H = new SimpleMatrix(1, 4, true, 0.0, 0.0, 0.0, 1.0);

        SimpleMatrix y_res = z.minus(h);
        SimpleMatrix S = H.mult(P).mult(H.transpose()).plus(R_velocity);
        SimpleMatrix K = P.mult(H.transpose()).mult(S.invert());

        state = state.plus(K.mult(y_res));
        P = SimpleMatrix.identity(4).minus(K.mult(H)).mult(P);
    }

    public double[] getState() {
        // Returns a new array on each call.
        return new double[]{state.get(0), state.get(1), state.get(2), state.get(3)};
    }

    public void forceXState(double x) {
        // Overwrites x without changing P; forceYState does the same for y.
        state.set(0, x);
    }

    public void forceYState(double y) {
        state.set(1, y);
    }
}
