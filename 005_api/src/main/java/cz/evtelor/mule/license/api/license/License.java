package cz.evtelor.mule.license.api.license;

import cz.evtelor.mule.license.api.Pair;
import cz.evtelor.mule.license.api.exception.InvalidLicenseException;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;

/**
 * Represents a license key.
 */
public interface License {

    /**
     * @return license version
     */
    String getVersion();

    /**
     * @param keyValueDetails key-value pairs to be printed on top of the license in the additional row. Can be {@code null}
     * @return printed license
     */
    String printLicense(List<Pair<String, String>> keyValueDetails);

    /**
     * @param lineWidth width of a printed row
     * @param keyValueDetails key-value pairs to be printed on top of the license in the additional row. Can be {@code null}
     * @return printed license
     */
    String printLicense(int lineWidth, List<Pair<String, String>> keyValueDetails);

    /**
     * @param writer stream to write to; {@link OutputStream#flush()} will be called automatically
     * @param keyValueDetails key-value pairs to be printed on top of the license in the additional row. Can be {@code null}
     */
    void printLicense(OutputStream writer, List<Pair<String, String>> keyValueDetails) throws IOException;

    /**
     * @param writer stream to write to; {@link OutputStream#flush()} will be called automatically
     * @param lineWidth width of a printed row
     * @param keyValueDetails key-value pairs to be printed on top of the license in the additional row. Can be {@code null}
     */
    void printLicense(OutputStream writer, int lineWidth, List<Pair<String, String>> keyValueDetails) throws IOException;


    /**
     * @return {@code true} if the license is valid, {@code false} otherwise
     */
    boolean isValid();
    
    /**
     * Throws InvalidLicenseException with a message naming the first validity rule the license
     * breaks, and returns normally otherwise. Implementations test count, the validTo dates and,
     * for demo licenses, maxCalls. A null validTo skips every date check. It can pass where
     * isValid returns false, because the Utils.isBetween test appears only in isValid.
     */
    void checkValid() throws InvalidLicenseException;

    /**
     * @return date until which the license is valid
     */
    Instant getValidTo();

    /**
     * @return whom the license is issued for
     */
    String getIssuedFor();

    /**
     * @return user name
     */
    String getUserName();

    /**
     * @return user email
     */
    String getUserEmail();


    /**
     * @return license ID
     */
    String getId();

    /**
     * @return count of licenses
     */
    int getCount();

    /**
     * @return time when the license was generated
     */
    Instant getGeneratedAt();

    /**
     * @return type of the license
     */
    LicenseType getType();

    /**
     * @return information whether the license is used for production or non-production
     */
    LicenseUsage getLicenseUsage();
}
