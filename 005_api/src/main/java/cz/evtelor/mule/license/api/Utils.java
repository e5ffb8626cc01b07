/*
 * Stateless static helpers shared by the license code. They cover Instant conversion and range
 * tests, a placeholder for blank text, and splitting license text into its six parts. They also
 * build a java.time-aware ObjectMapper and Basic authentication header values.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_DATA_SEPARATOR;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_NUMBER;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.evtelor.mule.license.api.exception.InvalidLicenseException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Provide generic utility methods for the Mule license plugin.
 *
 */
public final class Utils {

    private Utils() {
        super();
    }

    /**
     * Null passes through as null; otherwise the JVM default time zone is used.
     */
    public static LocalDateTime toLocalDateTime(Instant temporal) {
        if (temporal != null) {
            return LocalDateTime.ofInstant(temporal, ZoneId.systemDefault());
        }

        return null;
    }

    /**
     * Null, empty or whitespace-only values become N/A; anything else is returned unchanged.
     */
    public static String nan(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "N/A";
        }

        return value;
    }

    public static String[] parseLicenseFileStructure(String licenseFileData) throws InvalidLicenseException {
        if (licenseFileData == null || licenseFileData.isEmpty()) {
            throw new InvalidLicenseException("Invalid data structure. Is it a license file?");
        }

        // '|' is quoted because it means alternation in a regex; split drops trailing empty
        // strings, so 'a|b|c|d|e|' yields five parts and fails.
        final String[] parts = licenseFileData.split(Pattern.quote(LICENSE_DATA_SEPARATOR));

        if (parts == null || parts.length != LICENSE_FILE_PARTS_NUMBER) {
            throw new InvalidLicenseException("Invalid data structure. Is it a license file?");
        }

        return parts;
    }

    /**
     * A new mapper on each call; JavaTimeModule lets Instant fields of a license round-trip.
     */
    public static ObjectMapper getObjectMapper() {
        final ObjectMapper om = new ObjectMapper();
        // Java 8 library added to support Instant
        om.registerModule(new JavaTimeModule());

        return om;
    }

    public static boolean isBetween(Instant now, Instant start, Instant end) {
        if (now == null) {
            throw new IllegalArgumentException("Current time cannot be null");
        }

        if (start == null || end == null) {
            throw new IllegalArgumentException("Time range cannot be null");
        }

        // A time equal to either bound is inside. When end is before start, the test becomes
        // strictly between end and start: start 10:00 and end 08:00 give true at 09:00 and false
        // at 12:00.
        if (!now.equals(start) && !now.equals(end)) {
            if (end.isBefore(start)) {
                return now.isAfter(end) && now.isBefore(start);
            }

            return now.isAfter(start) && now.isBefore(end);
        } else {
            return true;
        }
    }
    
    /**
     * Generate Basic authentication header based on username and password provided.
     *
     * @param username Username to use in the header.
     * @param password Password to use in the header.
     * @return Content for the basic authentication header.
     */
    public static String getBasicHeader(String username, String password) {
        // A null password still encodes 'username:' with the colon; bytes use the platform default
        // charset.
        if (password != null) {
            return "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes());

        }
        return "Basic " + Base64.getEncoder().encodeToString(
                (username + ":").getBytes());
    }

}
