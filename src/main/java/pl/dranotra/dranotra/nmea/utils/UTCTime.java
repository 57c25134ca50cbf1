package pl.dranotra.dranotra.nmea.utils;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTCTime class, containing time in UTC.
 */
public class UTCTime {
    private final String originalFormat;
    private final Integer hours;
    private final Integer minutes;
    private final Integer milliseconds;
    Matcher matcher;
    /**
     * Hours 00–23, minutes 00–59, seconds 00–60 to allow a leap second, and exactly two fractional
     * digits.
     */
    private final Pattern pattern = Pattern.compile("^((?:[0-1][0-9])|(?:[0-2][0-3]))([0-5][0-9])((?:[0-5][0-9])|(?:60))\\.([0-9]{2})$");

    /**
     * Takes UTC time as hhmmss.ss format.
     *
     * @param time UTC Time in hhmmss.ss format
     * @throws IllegalArgumentException time format is wrong (must be hhmmss.ss format, no more no less, for ex. 100340.49)
     */
    public UTCTime(String time) throws IllegalArgumentException {
        if (time == null) {
            throw new IllegalArgumentException("time can't be null");
        }
        // The text is kept as given and returned unchanged by getOriginalFormat.
        this.originalFormat = time;
        if (!(matcher = pattern.matcher(time)).find()) {
            throw new IllegalArgumentException("UTC time pattern doesn't match");
        }
        this.hours = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
        this.minutes = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
        // Holds seconds plus hundredths, not the whole time. For example, 100340.49 gives 40 *
        // 1000 + 49 * 10 = 40490.
        this.milliseconds = Integer.parseInt(Objects.requireNonNull(matcher.group(3))) * 1000 + Integer.parseInt(Objects.requireNonNull(matcher.group(4))) * 10;
    }

    public String getOriginalFormat() {
        return originalFormat;
    }

    public Integer getHours() {
        return hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public Integer getMilliseconds() {
        return milliseconds;
    }
}
