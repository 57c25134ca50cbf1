/*
 * Wraps a sentence that passes the base format check; no fields are parsed.
 */
package pl.dranotra.dranotra.nmea;

public class GPGGAMessage extends NMEAMessage {
    public GPGGAMessage(String msg) throws IllegalArgumentException {
        super(msg);
    }
}
