/*
 * Represents a latitude both as decimal degrees and as NMEA ddmm.mmmmm text with an N/S indicator.
 * One constructor converts a signed decimal value into text; the other parses text and an
 * indicator into a value. The getters expose either form, plus radians.
 */
package pl.dranotra.dranotra.nmea.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LatitudeObject {
    /**
     * Accepts degrees 00-89 and minutes 00-59 with exactly five decimals. 90 degrees is handled
     * separately because the first digit cannot be 9.
     */
    private final Pattern pattern = Pattern.compile("^([0-8][0-9])([0-5][0-9]\\.[0-9]{5})$");
    Matcher matcher;
    private String latitudeOriginalFormat;
    private Double latitude;
    private String indicator;


    /**
     *
     * @param latitude latitude in L.LLL format (ex. 37.274560)
     * @throws IllegalArgumentException wrong latitude value (must be -90..90)
     */
    public LatitudeObject(Double latitude) throws IllegalArgumentException{
        if (Math.abs(latitude) > 90) {
            throw new IllegalArgumentException("latitude outside of legal range (-90..90)");
        }
        // These are fractional degrees; multiplied by 60 they become minutes. For example,
        // 37.27456 gives 37 degrees and 0.27456 * 60 = 16.4736, formatted as "16.47360", so the
        // text is "3716.47360".
        double latMinutes = Math.abs(latitude) % 1;
        // English symbols keep '.' as the decimal separator whatever the default locale is.
        DecimalFormat df = new DecimalFormat("00.00000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        if (latitude >= 0) {
            this.indicator = "N";
        }
        else {
            this.indicator = "S";
        }
        int latDegrees = Double.valueOf(Math.abs(latitude)).intValue();
        String minutes = df.format(latMinutes * 60);
        // Minutes that round up to 60 carry into the degrees: 52.9999999 gives "5300.00000".
        if (minutes.equals("60.00000")) {
            latDegrees++;
            minutes = df.format(0);
        }
        this.latitudeOriginalFormat = String.format(Locale.ENGLISH,"%02d", latDegrees) + minutes;
        this.latitude = latitude;
    }

    /**
     *
     * @param latitude latitude in NMEA original format (ddmm.mmmmm)
     * @param indicator indicator North/South (N/S)
     * @throws IllegalArgumentException wrong latitude or indicator format
     */
    public LatitudeObject(String latitude, String indicator) throws IllegalArgumentException{
        if (latitude == null || indicator == null) {
            throw new IllegalArgumentException("latitude or indicator can't be null");
        }
        this.latitudeOriginalFormat = latitude;
        if (indicator.equals("N")) {
            this.indicator = "N";
        }
        else if (indicator.equals("S")){
            this.indicator = "S";
        }
        else {
            throw new IllegalArgumentException("wrong indicator");
        }
        if (latitude.equals("9000.00000")) {
            this.latitude = 90.0;
        }
        else if (!(matcher = pattern.matcher(latitude)).find()) {
            throw new IllegalArgumentException("wrong latitude");
        }
        else {
            // Adds the degrees to the minutes divided by 60; for example, "4916.45000" gives 49 +
            // 16.45/60 ≈ 49.27417. The result is never negative, because the hemisphere is kept
            // only in indicator.
            this.latitude = Integer.parseInt(matcher.group(1)) + Double.parseDouble(matcher.group(2)) / 60.0;
        }
    }

    public String getLatitudeOriginalFormat() {
        return latitudeOriginalFormat;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * For example, 90 degrees gives π/2.
     */
    public Double getLatitudeRadians() {
        return latitude * Math.PI / 180.0;
    }

    public String getIndicator() {
        return indicator;
    }
}
