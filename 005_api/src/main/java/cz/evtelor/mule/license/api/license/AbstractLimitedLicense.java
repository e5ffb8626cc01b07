/*
 * Adds a call limit, maxCalls, on top of the common license state; both constructors take the
 * limit explicitly, and getMaxCalls exposes it to subclasses such as DemoLicense that check it.
 */
package cz.evtelor.mule.license.api.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public abstract class AbstractLimitedLicense extends AbstractLicense {

    public final static int DEFAULT_MAX_CALLS = 100;

    /**
     * Both constructors overwrite this initial value of 100 with their own argument.
     */
    @JsonProperty
    protected int maxCalls = DEFAULT_MAX_CALLS;

    public AbstractLimitedLicense(String id, Instant validTo, String version, LicenseUsage licenseUsage, int maxCalls) {
        super(id, validTo, version, licenseUsage);
        this.maxCalls = maxCalls;
    }

    public AbstractLimitedLicense(String id, String version, int count, Instant validTo, Instant generatedAt, LicenseUsage licenseUsage, int maxCalls, String issuedFor, String userName, String userEmail) {
        super(id, version, count, validTo, generatedAt, licenseUsage, issuedFor, userName, userEmail);
        this.maxCalls = maxCalls;
    }

    public int getMaxCalls() {
        return maxCalls;
    }
}
