/*
 * Checks the validity rules shared by every LicenseType through isValid and checkValid. Each type
 * is built with the same values by one factory, so the rules are tested alike across types. A
 * licence is valid between generatedAt and validTo, or without an end when validTo is null. Each
 * broken rule is tested on its own and must make isValid false and make checkValid throw a message
 * naming the rule; the call limit applies only to demo and startup licences.
 */
package cz.evtelor.mule.license.api.license;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.license.api.exception.InvalidLicenseException;

import java.time.Duration;
import java.time.Instant;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.MethodSource;

class LicenseValidityTest {

    private static final Duration DAY = Duration.ofDays(1);

    /**
     * Constructors differ in argument order: demo, offline and online take validTo before
     * generatedAt, startup takes generatedAt first; maxCalls is dropped for offline and online,
     * and every other type falls to an online licence.
     */
    static License licence(LicenseType type, int count, Instant generatedAt, Instant validTo, int maxCalls) {
        final LicenseUsage usage = LicenseUsage.production;
        switch (type) {
        case demo:
            return new DemoLicense("L1", "1", count, validTo, generatedAt, maxCalls, usage);
        case startup:
            return new StartupLicense("L1", "1", count, generatedAt, validTo, maxCalls, usage);
        case offline:
            return new OfflineLicense("L1", "1", count, validTo, generatedAt, usage);
        default:
            return new OnlineLicense("L1", "1", count, validTo, generatedAt, "http://127.0.0.1/verify", usage);
        }
    }

    @ParameterizedTest
    @EnumSource(LicenseType.class)
    void validBetweenGenerationAndEndOrWithoutEnd(LicenseType type) {
        // Read once, so every licence in a case is measured against the same instant.
        final Instant now = Instant.now();
        // The second licence has no end date and must still be valid.
        for (License licence : new License[] { licence(type, 1, now.minus(DAY), now.plus(DAY), 1),
            licence(type, 1, now.minus(DAY), null, 1) }) {
            assertEquals(type, licence.getType());
            assertTrue(licence.isValid(), licence.toString());
            assertDoesNotThrow(licence::checkValid);
        }
        // Not started yet: isValid refuses, while checkValid has no range test.
        final License early = licence(type, 1, now.plus(DAY), now.plus(DAY.multipliedBy(2)), 1);
        assertFalse(early.isValid());
        assertDoesNotThrow(early::checkValid);
    }

    /**
     * Four cases for each LicenseType value, each breaking exactly one rule while the other values
     * stay valid.
     */
    static Stream<Arguments> brokenRules() {
        final Instant now = Instant.now();
        // Case order: count 0; a window that ended a day ago; validTo a day before generatedAt;
        // maxCalls 0, which matters only for demo and startup and is given a null reason
        // otherwise.
        return Stream.of(LicenseType.values()).flatMap(type -> Stream.of(
                Arguments.of(licence(type, 0, now.minus(DAY), now.plus(DAY), 1), "count is less or equal to zero"),
                Arguments.of(licence(type, 1, now.minus(DAY.multipliedBy(2)), now.minus(DAY), 1), "expired"),
                Arguments.of(licence(type, 1, now.minus(DAY), now.minus(DAY.multipliedBy(2)), 1), "validTo is before generatedAt"),
                Arguments.of(licence(type, 1, now.minus(DAY), now.plus(DAY), 0),
                        type == LicenseType.demo || type == LicenseType.startup ? "maxCalls is 0" : null)));
    }

    @ParameterizedTest
    @MethodSource("brokenRules")
    void eachBrokenRuleMakesTheLicenceInvalid(License licence, String reason) {
        // A null reason marks a rule that does not apply to this type.
        if (reason == null) {
            // Offline and online licences have no call limit.
            assertTrue(licence.isValid());
            return;
        }
        assertFalse(licence.isValid());
        final InvalidLicenseException e = assertThrows(InvalidLicenseException.class, licence::checkValid);
        // The message must name the broken rule, so each case shows which check fired.
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

}
