/*
 * Collects GGA fields through the Builder setters and, in getResult, joins them into a sentence
 * with a computed checksum. The time, latitude and longitude setters must run before getResult,
 * because it dereferences those objects. Numeric fields that are never set stay zero.
 */
package pl.dranotra.dranotra.nmea.builders;

import pl.dranotra.dranotra.nmea.GPGGAMessage;
import pl.dranotra.dranotra.nmea.NMEAMessage;
import pl.dranotra.dranotra.nmea.utils.LatitudeObject;
import pl.dranotra.dranotra.nmea.utils.LongitudeObject;
import pl.dranotra.dranotra.nmea.utils.UTCTime;

public class GPGGABuilder implements Builder{
    private String addressField;
    private UTCTime utcTime;
    private LatitudeObject lat;
    private LongitudeObject lon;
    private int qualityIndicator;
    private int numSatellites;
    private float hdop;
    private float alt;
    private float geoidSep;

    @Override
    public void setAddressField(String addressField) {
        this.addressField = addressField;
    }

    @Override
    public void setUtcTime(UTCTime utcTime) {
        this.utcTime = utcTime;
    }

    @Override
    public void setLatitudeAndIndicator(LatitudeObject lat) {
        this.lat = lat;
    }

    @Override
    public void setLongitudeAndIndicator(LongitudeObject lon) {
        this.lon = lon;
    }

    @Override
    public void setQualityIndicatorDigit(int indicator) {
        this.qualityIndicator = indicator;
    }

    @Override
    public void setNumSV(int numSV) {
        this.numSatellites = numSV;
    }

    @Override
    public void setHDOP(float hdop) {
        this.hdop = hdop;
    }

    @Override
    public void setAltM(float altM) {
        this.alt = altM;
    }

    @Override
    public void setGeoidSeparationM(float separation) {
        this.geoidSep = separation;
    }

    public GPGGAMessage getResult() {
        // The satellite count is padded to two digits, so 8 becomes "08". Floats use
        // Float.toString, so 48 becomes "48.0". The trailing ",," leaves two empty fields.
        String ggaStr = "$" + addressField + "," + utcTime.getOriginalFormat() + ","
                + lat.getLatitudeOriginalFormat() + "," + lat.getIndicator() + "," + lon.getLongitudeOriginalFormat() + ","
                + lon.getIndicator() + "," + qualityIndicator + "," +
                (numSatellites < 10 ? "0" + numSatellites : String.valueOf(numSatellites)) + "," + hdop + ","
                + alt + ",M," + geoidSep + ",M,," ;
        // temporary message with a placeholder checksum, used only to compute the real one
        NMEAMessage nmeaGGATemp =  new NMEAMessage(ggaStr  + "*AA");
        // %02X renders the checksum as two uppercase hex digits, for example 10 becomes "0A".
        ggaStr += "*" + String.format("%02X", nmeaGGATemp.calculateChecksum());
        return new GPGGAMessage(ggaStr);
    }
}
