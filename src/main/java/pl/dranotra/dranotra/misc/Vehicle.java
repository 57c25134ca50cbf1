/*
 * Holds one vehicle's changing motion state (heading, ground speed, GNSS antenna position and
 * three mode flags) next to a fixed VehicleSettings object that each Vehicle takes as its own
 * copy. Callers update the state through setters and read it back through getters; nothing here
 * derives one value from another. The copy constructor gives an independent Vehicle that starts
 * from the same values.
 */
package pl.dranotra.dranotra.misc;

public class Vehicle {
    private final VehicleSettings vehicleSettings;
    private Double azimuth;
    private Double groundSpeed;
    private Double antennaXGNSS;
    private Double antennaYGNSS;
    private Double antennaAltGNSS;
    private boolean azimuthFreeze;
    private boolean reverse;
    private boolean estimateFirstAzimuth;

    /**
     * New vehicles start at 0.0 for every numeric field, with freeze and reverse off and
     * estimateFirstAzimuth on; the settings passed in are copied, not kept by reference.
     */
    public Vehicle(VehicleSettings vehicleSettings) {
        this.vehicleSettings = new VehicleSettings(vehicleSettings);
        this.azimuth = 0.0;
        this.groundSpeed = 0.0;
        this.antennaXGNSS = 0.0;
        this.antennaYGNSS = 0.0;
        this.antennaAltGNSS = 0.0;
        this.azimuthFreeze = false;
        this.reverse = false;
        this.estimateFirstAzimuth = true;
    }

    // Copy constructor
    public Vehicle(Vehicle other) {
        // Copying the Double references is enough because Double values cannot be changed; only
        // the settings object is duplicated.
        this.vehicleSettings = new VehicleSettings(other.vehicleSettings);
        this.azimuth = other.azimuth;
        this.groundSpeed = other.groundSpeed;
        this.antennaXGNSS = other.antennaXGNSS;
        this.antennaYGNSS = other.antennaYGNSS;
        this.antennaAltGNSS = other.antennaAltGNSS;
        this.azimuthFreeze = other.azimuthFreeze;
        this.reverse = other.reverse;
        this.estimateFirstAzimuth = other.estimateFirstAzimuth;
    }

    public void setAntennaXGNSS(Double antennaPositionX) {
        this.antennaXGNSS = antennaPositionX;
    }

    public void setAntennaYGNSS(Double antennaPositionY) {
        this.antennaYGNSS = antennaPositionY;
    }

    public void setAntennaAltGNSS(Double antennaPositionAlt) {
        this.antennaAltGNSS = antennaPositionAlt;
    }

    /**
     * Setters accept null, and the getters then return null, so callers that unbox these values
     * must be ready for it.
     */
    public void setAzimuth(Double azimuth) {
        this.azimuth = azimuth;
    }

    public void setGroundSpeed(Double groundSpeed) {
        this.groundSpeed = groundSpeed;
    }

    public void setAzimuthFreeze(boolean azimuthFreeze) {
        this.azimuthFreeze = azimuthFreeze;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setEstimateFirstAzimuth(boolean state) {
        this.estimateFirstAzimuth = state;
    }

    // Getters
    public Double getAzimuth() {
        return azimuth;
    }

    public Double getGroundSpeed() {
        return groundSpeed;
    }

    public Double getAntennaXGNSS() {
        return antennaXGNSS;
    }

    public Double getAntennaYGNSS() {
        return antennaYGNSS;
    }

    public Double getAntennaAltGNSS() {
        return antennaAltGNSS;
    }

    public boolean isAzimuthFreeze() {return azimuthFreeze;}

    public boolean isReverse() {return reverse;}

    public boolean isEstimateFirstAzimuth() {return estimateFirstAzimuth;}

    /**
     * Returns this vehicle's own settings copy; its fields are final, so callers can read it but
     * cannot change it.
     */
    public VehicleSettings getVehicleSettings() {
        return vehicleSettings;
    }
}
