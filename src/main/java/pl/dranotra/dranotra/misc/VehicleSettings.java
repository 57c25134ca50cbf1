/*
 * Fixed per-vehicle geometry and calibration values: wheelbase, antenna height, antenna offset and
 * IMU roll offset. They are set once in the constructor, and the copy constructor duplicates them
 * field by field. No value is checked, so null or any number is stored as given.
 */
package pl.dranotra.dranotra.misc;

public class VehicleSettings {
    private final Double wheelbase;        // wheelbase
    private final Double antennaHeight;  // height of the antenna
    private final Double antennaOffset; // offset between antenna and centre of vehicle
    private final Double imuRollOffset; // right/left roll offset

    // Constructor
    public VehicleSettings(Double wheelbase, Double antennaHeight, Double antennaOffset, Double imuRollOffset) {
        this.wheelbase = wheelbase;
        this.antennaHeight = antennaHeight;
        this.antennaOffset = antennaOffset;
        this.imuRollOffset = imuRollOffset;
    }

    // Copy constructor
    public VehicleSettings(VehicleSettings other) {
        // Copies the four references; Double is immutable, so the copy shares no changeable state
        // with the source.
        this.wheelbase = other.wheelbase;
        this.antennaHeight = other.antennaHeight;
        this.antennaOffset = other.antennaOffset;
        this.imuRollOffset = other.imuRollOffset;
    }

    // Getters
    public Double getWheelbase() {
        return wheelbase;
    }

    public Double getAntennaOffset() {
        return antennaOffset;
    }

    public Double getAntennaHeight() {
        return antennaHeight;
    }

    public Double getImuRollOffset() {
        return imuRollOffset;
    }
}
