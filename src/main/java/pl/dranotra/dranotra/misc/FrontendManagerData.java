/*
 * Groups two immutable records, each carrying values keyed by an itow field.
 */
package pl.dranotra.dranotra.misc;

public class FrontendManagerData {
    public record UbxHpposllh(Long itow, Double x, Double y, Double z) {}
    public record UbxPvt(Long itow, Double groundSpeed, String gnssStatus, Double dop, Double azimuth) {}
}
