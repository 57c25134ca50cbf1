/*
 * Declares the setters a director calls, one field at a time, to assemble a GGA-style sentence. It
 * declares no result method, so the caller reads the finished sentence from the concrete builder.
 */
package pl.dranotra.dranotra.nmea.builders;

import pl.dranotra.dranotra.nmea.utils.LatitudeObject;
import pl.dranotra.dranotra.nmea.utils.LongitudeObject;
import pl.dranotra.dranotra.nmea.utils.UTCTime;

public interface Builder {
    void setAddressField(String addressField);
    void setUtcTime(UTCTime utcTime);
    void setLatitudeAndIndicator(LatitudeObject lat);
    void setLongitudeAndIndicator(LongitudeObject lon);
    void setQualityIndicatorDigit(int indicator);
    void setNumSV(int numSV);
    void setHDOP(float hdop);
    void setAltM(float altM);
    void setGeoidSeparationM(float separation);
}
