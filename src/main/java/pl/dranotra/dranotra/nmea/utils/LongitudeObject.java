/*
 * Represents a longitude both as decimal degrees and as NMEA dddmm.mmmmm text with an E/W
 * indicator. One constructor converts a signed decimal value into text; the other parses text and
 * an indicator into a value. The getters expose either form, plus radians.
 */
package pl.dranotra.dranotra.nmea.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LongitudeObject {
    /**
     * Accepts three-digit degrees 000-179 and minutes 00-59 with exactly five decimals. 180
     * degrees is matched separately by the literal check in the text constructor.
     */
    private final Pattern pattern = Pattern.compile("^((?:0[0-9]|1[0-7])[0-9])([0-5][0-9]\\.[0-9]{5})$");
    Matcher matcher;
    private String longitudeOriginalFormat;
    private Double longitude;
    private String indicator;

    /**
     *
     * @param longitude longitude in LLL.LLLLL format (ex. 111.274560)
     * @throws IllegalArgumentException wrong longitude value (must be -180..180)
     */
    public LongitudeObject(Double longitude) {
        // A null argument fails here with a NullPointerException when it is unboxed.
        if (Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("longitude outside of legal range (-180..180)");
        }
        double lonMinutes = Math.abs(longitude) % 1;
        DecimalFormat df = new DecimalFormat("00.00000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        if (longitude >= 0) {
            this.indicator = "E";
        }
        else {
            this.indicator = "W";
        }
        int lonDegrees = Double.valueOf(Math.abs(longitude)).intValue();
        // For example, 111.27456 gives 111 degrees and 0.27456 * 60 = 16.4736, so the text is
        // "11116.47360".
        String minutes = df.format(lonMinutes * 60);
        // Minutes that round up to 60 carry into the degrees: 20.9999999 gives "02100.00000".
        if (minutes.equals("60.00000")) {
            lonDegrees++;
            minutes = df.format(0);
        }
        // %03d pads the degrees to three digits, so 5 becomes "005". Negative values are formatted
        // from their magnitude, with W as the indicator.
        this.longitudeOriginalFormat = String.format(Locale.ENGLISH,"%03d", lonDegrees) + minutes;
        this.longitude = longitude;
    }

    /**
     *
     * @param longitude longitude in NMEA original format (dddmm.mmmmm)
     * @param indicator indicator West/East (W/E)
     * @throws IllegalArgumentException wrong longitude or indicator format
     */
    public LongitudeObject(String longitude, String indicator) throws IllegalArgumentException{
        if (longitude == null || indicator == null) {
            throw new IllegalArgumentException("longitude or indicator can't be null");
        }
        this.longitudeOriginalFormat = longitude;
        if (indicator.equals("W")) {
            this.indicator = "W";
        }
        else if (indicator.equals("E")){
            this.indicator = "E";
        }
        else {
            throw new IllegalArgumentException("wrong indicator");
        }
        if (longitude.equals("18000.00000")) {
            this.longitude = 180.0;
        }
        else if (!(matcher = pattern.matcher(longitude)).find()) {
            throw new IllegalArgumentException("wrong longitude");
        }
        else {
            // Adds the degrees to the minutes divided by 60; for example, "01130.00000" gives 11 +
            // 30/60 = 11.5. The value stays non-negative even for W, because the sign is kept only
            // in indicator.
            this.longitude = Integer.parseInt(matcher.group(1)) + Double.parseDouble(matcher.group(2)) / 60.0;
        }
    }

    public String getLongitudeOriginalFormat() {
        return longitudeOriginalFormat;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLongitudeRadians() {
        return longitude * Math.PI / 180.0;
    }

    public String getIndicator() {
        return indicator;
    }
}
