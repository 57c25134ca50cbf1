package pl.dranotra.dranotra.misc;

/**
 * One-dimensional Kalman filter with a constant-state model.
 */
public class SimpleKalman {
    Double x;  // estimated state
    Double Q;  // process noise covariance
    Double R; // measurement noise covariance
    Double P;  // error covariance

    /**
     * @param initialState - initial value of state X. Will start filtering from it.
     * @param processCovariance - how "heavy" is quality of model to current motion, in bigger value, reserved low passing and big lag
     * @param measurementCovariance - how we "believe" the measurement is correct. In bigger value it is more eliminating hi frequency signal
     */
    public SimpleKalman(Double initialState, Double processCovariance, Double measurementCovariance) {
        x = initialState;
        Q = processCovariance;
        R = measurementCovariance;
        // P starts equal to Q. With Q=1 and R=1, the first prediction makes P=2 and the gain
        // k=2/3. The estimate then moves two thirds of the way to z and P becomes 2/3.
        P = processCovariance; // also set P as processCovariance.
    }

    /**
     * @param z value get when measurement
     */
    public Double addValue(Double z) {
        runPrediction();
        runCorrection(z);
        return x;
    }

    /**
     * Force to Update predicted state to certain value.
     */
    public Double forceState(Double state) {
        x = state;
        return x;
    }

    private void runPrediction() {
        // X = X # we will still predict current X
        P = P + Q;
    }

    private void runCorrection(Double z) {
        Double k = P / (P + R);
        x = x + k * (z - x);
        P = (1 - k) * P;
    }
}
