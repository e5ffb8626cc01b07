/*
 * Names the four license kinds, matching the Jackson subtype names in AbstractLicense. getOrThrow
 * finds a constant by case-insensitive name, e.g. "Demo" gives demo, and throws
 * InvalidLicenseTypeException for an unknown or null name.
 */
package cz.evtelor.mule.license.api.license;

import cz.evtelor.mule.license.api.exception.InvalidLicenseTypeException;

import java.util.Arrays;

public enum LicenseType {
    offline,
    online,
    demo,
    startup;

    public static LicenseType getOrThrow(final String name) throws InvalidLicenseTypeException {
        return Arrays.stream(LicenseType.values())
            .filter(s -> s.name().equalsIgnoreCase(name))
            .findAny()
            .orElseThrow(() -> new InvalidLicenseTypeException("No available license type " + LicenseType.class + "@name." + name));
    }
}
