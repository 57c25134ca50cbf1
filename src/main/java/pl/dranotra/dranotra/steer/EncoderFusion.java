package pl.dranotra.dranotra.steer;

// Fuses the current encoder reading with an encoder error estimated by a one-dimensional Kalman filter
public class EncoderFusion {
    private final double Q; // process noise
    private final double R; // measurement noise

    private double x; // initial (and predicted) estimated error
    private double P; // initial (and predicted) estimation error covariance

    private double currentEncoder;
    private double mapEncoder;
    private double encoderDiff; // between mapEncoder and currentEncoder to estimate the encoder error
    private double fusionEncoder; // output - current encoder corrected by the estimated error

    // Constructor with initial values; the initial P is also used as process noise Q
    public EncoderFusion(double initValue, double initialP, double measurementNoise) {
        this.x = initValue;
        this.P = initialP;
        this.Q = initialP; // process noise
        this.R = measurementNoise; // measurement noise
    }

    public void setCurrentEncoder(int currentEncoder) {
        this.currentEncoder = currentEncoder;
    }
    public void setMapEncoder(int mapEncoder) {
        this.mapEncoder = mapEncoder;
    }
    /**
     * Order matters: the update needs the fresh difference, and the fused output uses the updated
     * x.
     */
    public void run() {
        calculateEncoderDiff();
        predictPhase();
        updatePhase();
        calculateFusionEncoder();
    }
    public int getEncoderError() {
        return (int) x;
    }
    /**
     * Only x is overwritten; P keeps its value and still sets the next gain.
     */
    public void forceEncoderError(int errValue) { this.x = errValue; }
    public double getFusionEncoder() {
        return fusionEncoder;
    }
    // correction formula Z_k = current_encoder - map_encoder
    private void calculateEncoderDiff() {
        encoderDiff = currentEncoder - mapEncoder;
    }
    private void predictPhase() {
        P = P + Q; // x stays unchanged in the prediction
    }
    // correction formula y  = Z_k - x
    private void updatePhase() {
        // The gain weighs the new difference against the estimate. With R = 0 it is 1 and x jumps
        // to encoderDiff. Example: P = Q = 1, R = 2 gives P = 2 after prediction, then K = 0.5, x
        // moves halfway and P returns to 1.
        double K  = P / (P + R);
        x = x + K * (encoderDiff - x);
        P = (1 - K) * P;
    }
    // correction formula fusion_encoder = current_encoder - x
    private void calculateFusionEncoder() {
        fusionEncoder = currentEncoder - x;
    }
}
