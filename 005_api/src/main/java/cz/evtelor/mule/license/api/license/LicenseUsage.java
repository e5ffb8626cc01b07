/*
 * Production or non-production usage. getOrThrow matches names case-insensitively, so "PRODUCTION"
 * gives production, but "non-production" with a hyphen matches nothing and throws
 * InvalidLicenseUsageException, as null does.
 */
package cz.evtelor.mule.license.api.license;

import cz.evtelor.mule.license.api.exception.InvalidLicenseUsageException;

import java.util.Arrays;

public enum LicenseUsage {
    production,
    non_production;

    public static LicenseUsage getOrThrow(final String name) throws InvalidLicenseUsageException {
        return Arrays.stream(LicenseUsage.values())
            .filter(s -> s.name().equalsIgnoreCase(name))
            .findAny()
            .orElseThrow(() -> new InvalidLicenseUsageException("No available license type " + LicenseUsage.class + "@name." + name));
    }
}
