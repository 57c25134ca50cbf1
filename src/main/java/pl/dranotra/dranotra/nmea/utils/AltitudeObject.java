/*
 * Parses altitude text with Double.valueOf; empty or non-numeric text throws
 * NumberFormatException.
 */
package pl.dranotra.dranotra.nmea.utils;

public class AltitudeObject {
    final private Double alt;

    public AltitudeObject(String altitudeVal) throws NumberFormatException {
        this.alt = Double.valueOf(altitudeVal);
    }

    public Double getAltitude() {
        return alt;
    }
}
