/*
 * Mutable x, y, z triple for one accelerometer sample. The copy constructor gives a separate
 * instance, so later setter calls on one don't change the other.
 */
package pl.dranotra.dranotra.drivers;

/**
 * Plain x, y, z holder for an IMU sample passed between threads.
 */
public class AccelDummyWrapper {
    /**
     * Boxed Doubles, so any axis may be null.
     */
    private Double x;
    private Double y;
    private Double z;

    public AccelDummyWrapper(Double x, Double y, Double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public AccelDummyWrapper(AccelDummyWrapper other) {
        this(other.x, other.y, other.z);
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

    public void setX(Double x) {
        this.x = x;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public void setZ(Double z) {
        this.z = z;
    }
}
