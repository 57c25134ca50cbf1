package pl.dranotra.dranotra.control;

/**
 * Scalar Kalman filter on the offset between IMU and GPS heading, in degrees. The fused heading is
 * the IMU heading minus the estimated offset.
 */
public class HeadingKalmanFilter {

    private double x; // Estimated state
    private double P; // Estimate variance
    private final double Q; // Process noise covariance
    private final double R; // Measurement noise covariance
    private double imuHeading; // Measured value (heading angle)
    private double gpsHeading; // Measured value (heading angle)
    private double headingDiff; // Calculated difference
    private double fusionHeading; // Calculated value

    public HeadingKalmanFilter(double initialAngle, double processVariance, double measurementNoise) {
        // This function initializes the Kalman filter with an initial angle,
        // process variance, and measurement noise.
        x = initialAngle;
        // The variance starts equal to the process noise, so the first update already weighs the
        // estimate against the measurement.
        P = processVariance;
        Q = processVariance;
        R = measurementNoise;
    }

    public void setImuHeading(Double newImuHeading) {
        if (null != newImuHeading) imuHeading = newImuHeading;
    }

    public void setGpsHeading(Double newGpsHeading) {
        if (null != newGpsHeading) gpsHeading = newGpsHeading;
    }

    public void run() {
        // The offset must be computed first because adjustPredictor compares the estimate against
        // it.
        calculateHeadingDiff();
        adjustPredictor();
        predictPhase();
        updatePhase();
        calculateFusionHeading();
    }

    public double getFusionHeading() {
        return fusionHeading;
    }

    private void calculateHeadingDiff() {
        // Java's % keeps the sign of the dividend, so this only lands in [-180, 180) when
        // imuHeading - gpsHeading + 180 is not negative. For example, imu 350 and gps 10 give 520
        // % 360 - 180 = -20.
        headingDiff = (imuHeading - gpsHeading + 180) % 360 - 180;
    }

    private void adjustPredictor() {
        // Moves the estimate by one full turn so it is within 180 of the measured offset.
        // Otherwise the update would blend across the wrap. For example, x = 170 and diff = -170
        // turn x into -190, which then moves toward -170.
        if (x - headingDiff > 180) x -= 360;
        else if (x - headingDiff < -180) x += 360;
    }

    private void predictPhase() {
        P += Q;
    }

    private void updatePhase() {
        double K = P / (P + R); // Kalman gain
        x += K * (headingDiff - x);
        P *= (1 - K);
    }

    private void calculateFusionHeading() {
        // Wraps the fused heading into [-180, 180].
        if (imuHeading - x < -180) fusionHeading = imuHeading - x + 360;
        else if (imuHeading - x > 180) fusionHeading = imuHeading - x - 360;
        else fusionHeading = imuHeading - x;
    }

}
