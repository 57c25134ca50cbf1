/*
 * Estimates a steering angle in degrees from the heading change and distance moved between two
 * successive updates; both update methods shift current values into previous ones, so call them
 * before computeAnalyticSteerAngle.
 */
package pl.dranotra.dranotra.steer;

public class AnalyticSteerAngle {
    private Double heading = 0.0;
    private Double headingPrev = 0.0;
    private Double x = 0.0;
    private Double y = 0.0;
    private Double xPrev = 0.0;
    private Double yPrev = 0.0;
    private Double angle = 0.0;

    public void updateHeading(Double currHeading) {
        headingPrev = heading;
        heading = currHeading;
    }
    public void updateXY(Double currX, Double currY) {
        xPrev = x;
        yPrev = y;
        x = currX;
        y = currY;
    }
    public boolean isFartherThan(Double otherX, Double otherY, Double distance) {
        Double dist = Math.sqrt(Math.pow(otherX - x, 2) + Math.pow(otherY - y, 2));
        return dist > distance;
    }
    public Double get() {
        return angle;
    }
    public void computeAnalyticSteerAngle(Double wheelbase) {
        // Example: wheelbase 2.5, heading change 10 degrees, moved 5: atan(2.5 * sin 10° / 5) =
        // atan(0.0868), about 4.96 degrees. Zero distance divides by zero.
        angle = Math.toDegrees(
                Math.atan(
                wheelbase * Math.sin(Math.toRadians(heading - headingPrev))
                / Math.sqrt(
                        Math.pow((x - xPrev), 2)
                        + Math.pow((y - yPrev), 2)
            ))
        );
    }
}
