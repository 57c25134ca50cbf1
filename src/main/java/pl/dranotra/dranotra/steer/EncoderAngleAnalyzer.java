/*
 * Keeps a sliding window of encoder/angle samples and, once the window is full, checks each new
 * sample's window for stability. A window is stable when the angle standard deviation and the
 * encoder spread are both within thresholds; addSample then returns the mean encoder and mean
 * angle, otherwise null. clear empties the window, so results resume only after it refills. The
 * static calculateTrendLine separately fits encoder against angle through three pairs.
 */
package pl.dranotra.dranotra.steer;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class EncoderAngleAnalyzer {
    public static final int ENCODER_ANALYZER_CAPACITY = 20;
    private static final int ENCODER_ANALYZER_BIN_WIDTH = 100;
    private static final float ENCODER_ANALYZER_ANGLE_STDDEV = 5.0f;
    private static final String TAG = "EncoderAngleAnalyzer";

    private final Queue<Pair> queue = new LinkedList<>();
    private final int capacity;
    private final int encoderRangeThreshold;
    private final float stdDevThreshold;

    // Constructor with default values
    public EncoderAngleAnalyzer() {
        this(ENCODER_ANALYZER_CAPACITY, ENCODER_ANALYZER_BIN_WIDTH, ENCODER_ANALYZER_ANGLE_STDDEV);
    }
    // Constructor with custom capacity and thresholds
    public EncoderAngleAnalyzer(int capacity, int encoderRangeThreshold, float stdDevThreshold) {
        this.capacity = capacity;
        this.encoderRangeThreshold = encoderRangeThreshold;
        this.stdDevThreshold = stdDevThreshold;
    }

    // Add a new pair to the queue and check if it's ready for analysis
    public float[] addSample(Pair newPair) {
        // Evicting the oldest before adding keeps the window at exactly capacity samples.
        if (queue.size() == capacity) {
            queue.poll();
        }
        queue.offer(newPair);

        // Null until the window first fills; afterwards every call analyzes the latest capacity
        // samples.
        if (queue.size() == capacity) {
            return analyze();
        } else {
            return null;
        }
    }
    // Clear the queue
    public void clear() {
        queue.clear();
    }
    // Returns {meanEncoder, meanAngle} when the samples are stable enough, otherwise null
    private float[] analyze() {
        float sumAngle = 0;
        float sumAngleSquared = 0;
        float sumEncoder = 0;
        // Opposite extremes so the first sample sets both bounds.
        int maxRawEncoder = Integer.MIN_VALUE;
        int minRawEncoder = Integer.MAX_VALUE;

        for (Pair pair : queue) {
            sumAngle += pair.angle;
            sumAngleSquared += pair.angle * pair.angle;
            sumEncoder += pair.encoder;
            minRawEncoder = Math.min(minRawEncoder, pair.encoder);
            maxRawEncoder = Math.max(maxRawEncoder, pair.encoder);
        }

        // Dividing by capacity equals dividing by the queue size, since analyze only runs on a
        // full window.
        float meanAngle = sumAngle / capacity;
        float meanEncoder = sumEncoder / capacity;
        // Population variance as mean of squares minus squared mean. Example: angles 10 and 12
        // give 122 - 121 = 1, so stdDev 1. Float rounding can make the difference slightly
        // negative, hence the clamp to 0.
        float stdDev = (float) Math.sqrt(Math.max(sumAngleSquared / capacity - meanAngle * meanAngle, 0));
        // With defaults, encoders spanning 1000 to 1100 pass, 1000 to 1101 fail.
        boolean encoderRangeCheck = (maxRawEncoder - minRawEncoder) <= encoderRangeThreshold;

        Log.d(TAG, "analyze: " +
                  "maxEncoder = " + maxRawEncoder
                + ", minEncoder = " + minRawEncoder
                + ", encThreashold = " + encoderRangeThreshold
                + ", stdDev = " + stdDev
                + ", stdDevThreshold = " + stdDevThreshold);

        if (stdDev <= stdDevThreshold && encoderRangeCheck) {
            return new float[]{meanEncoder, meanAngle};
        } else {
            return null;
        }
    }

    // Helper method to calculate and log the trend line equation
    public static float calculateTrendLine(Pair startPair, Pair midPair, Pair endPair) {
        float[] angle = {startPair.angle, midPair.angle, endPair.angle};
        float[] encoder = {startPair.encoder, midPair.encoder, endPair.encoder};
        float SxEncoderAngle = 0, SxAngle = 0, SxEncoder = 0, SxAngleSquared = 0;

        for (int i = 0; i < 3; i++) {
            SxAngle += angle[i];
            SxEncoder += encoder[i];
            SxEncoderAngle += angle[i] * encoder[i];
            SxAngleSquared += angle[i] * angle[i];
        }

        // Least-squares fit with angle as x and encoder as y. Example: angles 0, 1, 2 with
        // encoders 10, 12, 14 give slope (120 - 108) / (15 - 9) = 2 and intercept 10. Three equal
        // angles make the denominator zero.
        float slope = (3 * SxEncoderAngle - SxAngle * SxEncoder) / (3 * SxAngleSquared - SxAngle * SxAngle);
        float intercept = (SxEncoder - slope * SxAngle) / 3;

        Log.d(TAG, "calculateTrendLine: Trend line: encoder = " + slope + " * angle + " + intercept);
        return slope;
    }

    /**
     * Fields are package-private and read directly by analyze and calculateTrendLine.
     */
    public static class Pair {
        int encoder;
        float angle;

        public Pair(int encoder, float angle) {
            this.encoder = encoder;
            this.angle = angle;
        }
        public int getEncoder() { return encoder; }
        public float getAngle() { return angle; }
    }
}
