/*
 * Feeds a builder the current UTC clock time and the given position and altitude. It also sets
 * fixed values: quality 1, eight satellites, HDOP 1.01 and a geoid separation of 48 m. It only
 * calls setters, so the caller must then obtain the sentence from its own builder.
 */
package pl.dranotra.dranotra.nmea.director;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import pl.dranotra.dranotra.nmea.builders.Builder;
import pl.dranotra.dranotra.nmea.utils.AltitudeObject;
import pl.dranotra.dranotra.nmea.utils.LatitudeObject;
import pl.dranotra.dranotra.nmea.utils.LongitudeObject;
import pl.dranotra.dranotra.nmea.utils.UTCTime;

public class NMEADirector {

    public void constructGPGGAMessage(Builder builder, LongitudeObject lon, LatitudeObject lat, AltitudeObject alt) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Formats hours, minutes and seconds as hhmmss with a fixed ".00" fraction, the form
        // UTCTime accepts. For example, 09:05:03 gives "090503.00".
        String utcTimeStr = String.format(new Locale("pl", "PL"),"%02d%02d%02d.00",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        builder.setAddressField("GPGGA");
        builder.setUtcTime(new UTCTime(utcTimeStr));
        builder.setLatitudeAndIndicator(lat);
        builder.setLongitudeAndIndicator(lon);
        builder.setQualityIndicatorDigit(1);
        builder.setNumSV(8);
        builder.setHDOP(1.01F);
        builder.setAltM(alt.getAltitude().floatValue());
        builder.setGeoidSeparationM(48);
    }
}
