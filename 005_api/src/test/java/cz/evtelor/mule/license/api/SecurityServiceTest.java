/*
 * Checks that Utils' object mapper turns licence JSON into the concrete licence class named by the
 * "type" property, with every shared field filled, and that an unknown type fails the read. Also
 * checks that SecurityService.encryptLicense and decryptLicense round-trip a licence when given
 * the same password and salt, and that decryption fails when the salt differs.
 */
package cz.evtelor.mule.license.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;

import cz.evtelor.mule.license.api.license.AbstractLicense;
import cz.evtelor.mule.license.api.license.AbstractLimitedLicense;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.api.license.LicenseType;
import cz.evtelor.mule.license.api.license.LicenseUsage;
import cz.evtelor.mule.license.api.license.StartupLicense;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SecurityServiceTest {

    /**
     * Each row pairs a "type" value with the simple name of the class the mapper is expected to
     * pick.
     */
    @ParameterizedTest
    @CsvSource({ "demo,DemoLicense", "startup,StartupLicense", "offline,OfflineLicense", "online,OnlineLicense" })
    void typePropertyPicksTheLicenceClass(String type, String licenceClass) throws Exception {
        // Times are epoch seconds, and maxCalls and verificationUrl appear for every type; the
        // extra "unknown" property shows that a field no class declares does not fail the read.
        final String json = "{\"type\":\"" + type + "\",\"id\":\"L1\",\"version\":\"1\",\"licenseUsage\":\"non_production\","
                + "\"count\":2,\"generatedAt\":1700000000,\"validTo\":4100000000,\"maxCalls\":5,"
                + "\"verificationUrl\":\"http://127.0.0.1/verify\",\"unknown\":true}";
        // The target is the abstract base, so only the "type" property can decide which subclass
        // is built.
        final License licence = Utils.getObjectMapper().readValue(json, AbstractLicense.class);
        assertEquals(licenceClass, licence.getClass().getSimpleName());
        // valueOf with the raw JSON value requires the LicenseType constants to be named exactly
        // as the lowercase type values.
        assertEquals(LicenseType.valueOf(type), licence.getType());
        assertEquals(2, licence.getCount());
        assertEquals(Instant.ofEpochSecond(1700000000), licence.getGeneratedAt());
        // 4100000000 is above Integer.MAX_VALUE (2147483647), so it needs a long literal.
        assertEquals(Instant.ofEpochSecond(4100000000L), licence.getValidTo());
        assertEquals(LicenseUsage.non_production, licence.getLicenseUsage());
        // Only limited licences carry a call limit; for the others maxCalls in the JSON is not
        // checked.
        if (licence instanceof AbstractLimitedLicense) {
            assertEquals(5, ((AbstractLimitedLicense) licence).getMaxCalls());
        }
    }

    @Test
    void unknownTypeIsRejected() {
        // "trial" names no known type, so the mapper fails with JsonMappingException or one of its
        // subclasses.
        assertThrows(JsonMappingException.class, () -> Utils.getObjectMapper().readValue(
                "{\"type\":\"trial\",\"id\":\"L1\",\"version\":\"1\",\"licenseUsage\":\"production\"}", AbstractLicense.class));
    }

    @Test
    void encryptedLicenceDecryptsOnlyWithTheSamePasswordAndSalt() throws Exception {
        final Instant generatedAt = Instant.ofEpochSecond(1700000000);
        final Instant validTo = Instant.ofEpochSecond(4100000000L);
        // StartupLicense takes generatedAt before validTo, followed by maxCalls and then usage.
        final StartupLicense licence = new StartupLicense("L1", "1", 3, generatedAt, validTo, 7, LicenseUsage.production);

        final String encrypted = SecurityService.encryptLicense(licence, "password", "salt");
        final License decrypted = SecurityService.decryptLicense(encrypted, "password", "salt", AbstractLicense.class);

        // The decrypted object must equal the original and have the same concrete class, not just
        // the same data.
        assertEquals(licence, decrypted);
        assertEquals(StartupLicense.class, decrypted.getClass());
        assertEquals(3, decrypted.getCount());
        assertEquals(7, ((StartupLicense) decrypted).getMaxCalls());
        assertEquals(generatedAt, decrypted.getGeneratedAt());
        assertEquals(validTo, decrypted.getValidTo());
        // Only the salt differs; any exception type counts as a refusal.
        assertThrows(Exception.class, () -> SecurityService.decryptLicense(encrypted, "password", "pepper", AbstractLicense.class));
    }

}
