/*
 * Parses the data field of a validated NMEA sentence into time, latitude, longitude and altitude
 * objects. The constructor lets the base class check the overall format first. It then splits the
 * data field on commas and passes fixed positions to the utility parsers, so any parse failure
 * surfaces as an exception from construction.
 */
package pl.dranotra.dranotra.nmea;

import pl.dranotra.dranotra.nmea.utils.AltitudeObject;
import pl.dranotra.dranotra.nmea.utils.LatitudeObject;
import pl.dranotra.dranotra.nmea.utils.LongitudeObject;
import pl.dranotra.dranotra.nmea.utils.UTCTime;

public class GNSNMEAMessage extends NMEAMessage {
    /**
     * This is the required count after splitting. String.split drops trailing empty strings, so a
     * sentence whose last fields are empty yields fewer parts and is rejected.
     */
    private final static Integer DATAFIELD_NUM = 13;
    private final static Integer UTCTIME_POS = 0;
    private final static Integer LAT_POS = 1;
    private final static Integer LAT_IND_POS = 2;
    private final static Integer LON_POS = 3;
    private final static Integer LON_IND_POS = 4;
    private final static Integer ALT_POS = 8;

    private UTCTime utcTime;
    private LatitudeObject latitudeObject;
    private LongitudeObject longitudeObject;
    private AltitudeObject altitudeObject;


    public GNSNMEAMessage(NMEAMessage msg) throws IllegalArgumentException {
        this(msg.getMessage());
    }

    public GNSNMEAMessage(String msg) throws IllegalArgumentException {
        super(msg);
        String dataField = getDataField();
        // getDataField returns null when the address does not start with G or the data contains
        // characters outside its allowed set.
        if (dataField == null) {
            throw new IllegalArgumentException("GNS NMEA message wrong data field");
        }
        String []dataFieldSplit = dataField.split(",");
        if (dataFieldSplit.length != DATAFIELD_NUM) {
            throw new IllegalArgumentException("GNS NMEA message wrong data filed");
        }
        this.utcTime = new UTCTime(dataFieldSplit[UTCTIME_POS]);
        this.latitudeObject = new LatitudeObject(dataFieldSplit[LAT_POS], dataFieldSplit[LAT_IND_POS]);
        this.longitudeObject = new LongitudeObject(dataFieldSplit[LON_POS], dataFieldSplit[LON_IND_POS]);
        // Field 8 must be numeric. An empty field makes Double.valueOf throw
        // NumberFormatException, which is itself an IllegalArgumentException.
        this.altitudeObject = new AltitudeObject(dataFieldSplit[ALT_POS]);
    }

    public UTCTime getUtcTime() {
        return utcTime;
    }

    public LatitudeObject getLatitudeObject() {
        return latitudeObject;
    }

    public LongitudeObject getLongitudeObject() {
        return longitudeObject;
    }

    public AltitudeObject getAltitudeObject() {
        return altitudeObject;
    }
}
