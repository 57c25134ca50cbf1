/*
 * Holds one raw NMEA sentence and extracts its parts with regular expressions. The constructor
 * validates the general shape once. Each getter then re-matches the stored string and returns null
 * when its own stricter pattern fails, for example for any address not starting with G. Together,
 * calculateChecksum and getChecksum let callers compare the computed value with the transmitted
 * one.
 */
package pl.dranotra.dranotra.nmea;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NMEAMessage {
    final protected String msg;

    public NMEAMessage(String msg) throws IllegalArgumentException{
        if (msg == null) {
            throw new IllegalArgumentException("null message");
        }
        // With (?m) and find, a match on any single line of msg is enough. The two trailing
        // characters may be any letter or digit, not only hex digits.
        Pattern pattern = Pattern.compile("(?m)^\\$[A-Z]{5},.*\\*[0-9A-Za-z]{2}$");
        Matcher matcher = pattern.matcher(msg);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Wrong NMEA message format");
        }
        this.msg = msg;
    }

    public String getMessage() {
        return msg;
    }

    public String getAddress() {
        String address = null;
        // Group 1 is the five-letter address, for example "GPGGA" from "$GPGGA,...".
        Pattern addressPattern = Pattern.compile("^\\$(G[A-Z][A-Z]{3}),");
        Matcher addressPatternMatcher = addressPattern.matcher(msg);
        if (addressPatternMatcher.find()) {
            address = addressPatternMatcher.group(1);
        }
        return address;
    }

    public String getTalkerID() {
        String talkerID = null;
        Pattern talkerIDPattern = Pattern.compile("^\\$(G[A-Z])[A-Z]{3},");
        Matcher talkerIDPatternMatcher = talkerIDPattern.matcher(msg);
        if (talkerIDPatternMatcher.find()) {
            talkerID = talkerIDPatternMatcher.group(1);
        }
        return talkerID;
    }

    public String getSentenceFormatter() {
        String sentenceFormatter = null;
        Pattern sentenceFormatterPattern = Pattern.compile("^\\$G[A-Z]([A-Z]{3}),");
        Matcher sentenceFormatterPatternMatcher = sentenceFormatterPattern.matcher(msg);
        if (sentenceFormatterPatternMatcher.find()) {
            sentenceFormatter = sentenceFormatterPatternMatcher.group(1);
        }
        return sentenceFormatter;
    }

    public String getDataField() {
        String dataField = null;
        // '-' is allowed for negative values, such as a negative geoidal separation.
        Pattern dataFieldPattern = Pattern.compile("^\\$G[A-Z]{4},([0-9a-zA-Z,.\\-]+)\\*");
        Matcher dataFieldPatternMatcher = dataFieldPattern.matcher(msg);
        if (dataFieldPatternMatcher.find()) {
            dataField = dataFieldPatternMatcher.group(1);
        }
        return dataField;
    }

    public Integer getChecksum() {
        Integer checksum = null;
        // Accepts only two hex digits at the very end of the string, so a sentence that passed
        // construction with a non-hex suffix gives null here.
        Pattern checkSumPattern = Pattern.compile(".*\\*([0-9a-fA-F]{2})$");
        Matcher checkSumPatternMatcher = checkSumPattern.matcher(msg);
        if (checkSumPatternMatcher.find()) {
            String checkSumHexStr = checkSumPatternMatcher.group(1);
            checksum = Integer.parseInt(checkSumHexStr, 16);
        }
        return checksum;
    }

    public Integer calculateChecksum() {
        Integer checksum = null;
        // XORs every byte between '$' and '*'. For example, "$AB*" gives 0x41 ^ 0x42 = 3. Every
        // allowed character is ASCII, so the result stays within 0..127.
        Pattern calculateChecksumPattern = Pattern.compile("^\\$([0-9a-zA-Z,.-]+)\\*");
        Matcher calculateChecksumPatternMatcher = calculateChecksumPattern.matcher(msg);
        if (calculateChecksumPatternMatcher.find()) {
            byte []msgBytes = calculateChecksumPatternMatcher.group(1).getBytes(StandardCharsets.UTF_8);
            int res = 0;
            for (byte data : msgBytes) {
                res ^= data;
            }
            checksum = res;
        }
        return checksum;
    }

    
}
