/*
 * Checks DefaultLicensePool with licence objects built in memory: a licence's count sets how many
 * copies can be out at once, a borrower may hold at most one copy, and only the borrower that
 * holds a copy may release it. Invalid licences are skipped when borrowing and no longer count as
 * available. Disabling the pool refuses every operation and makes it report nothing remaining and
 * nothing used.
 */
package cz.evtelor.mule.license.manager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.DemoLicense;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.api.license.LicenseType;
import cz.evtelor.mule.license.api.license.LicenseUsage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pool with licence objects in memory: no licence file is read or signed.
 */
class DefaultLicensePoolTest {

    /**
     * Fixed when the class loads and shared by every licence the tests build, so all validity
     * windows line up.
     */
    private static final Instant NOW = Instant.now();
    private static final Duration DAY = Duration.ofDays(1);

    /**
     * a and b differ only in the application, a and c only in the component, so each counts as a
     * separate borrower.
     */
    private final BorrowerMetadata a = new BorrowerMetadata("ILM", "1.0", "app-a");
    private final BorrowerMetadata b = new BorrowerMetadata("ILM", "1.0", "app-b");
    private final BorrowerMetadata c = new BorrowerMetadata("ISM", "1.0", "app-a");

    /**
     * Each licence was generated a day ago with a limit of 10 calls; only the count and end date
     * vary.
     */
    private static License demo(String id, int count, Instant validTo) {
        return new DemoLicense(id, "1", count, validTo, NOW.minus(DAY), 10, LicenseUsage.production);
    }

    @Test
    void copiesAreBorrowedUntilExhaustedAndComeBackOnRelease() throws Exception {
        final License licence = demo("L1", 2, NOW.plus(DAY));
        // A count of 2 gives the pool two copies to lend.
        final DefaultLicensePool pool = new DefaultLicensePool(List.of(licence), LicenseType.demo);
        assertEquals(2, pool.remaining());

        assertSame(licence, pool.activateLicense(a));
        assertSame(licence, pool.activateLicense(b));
        assertEquals(2, pool.used());
        assertEquals(0, pool.remaining());
        // With both copies lent, the licence no longer validates.
        assertFalse(pool.validateLicense(licence));
        assertThrows(NoLicenseAvailableException.class, () -> pool.activateLicense(c));

        // The borrower is matched by application, component and version, not by the instance.
        assertTrue(pool.passivateLicense(licence, new BorrowerMetadata("ILM", "1.0", "app-a")));
        assertEquals(1, pool.remaining());
        assertTrue(pool.validateLicense(licence));
        // The freed copy can be taken by a borrower that was refused before.
        assertSame(licence, pool.activateLicense(c));
    }

    @Test
    void borrowerHoldsOneLicenceAndReleasesOnlyItsOwn() throws Exception {
        final License licence = demo("L1", 2, NOW.plus(DAY));
        final DefaultLicensePool pool = new DefaultLicensePool(List.of(licence), LicenseType.demo);
        pool.activateLicense(a);

        // A borrower already holding a copy cannot borrow again.
        assertThrows(LicenseManagementException.class, () -> pool.activateLicense(a));
        // b holds no copy, so it cannot release one.
        assertThrows(LicenseManagementException.class, () -> pool.passivateLicense(licence, b));
        assertThrows(LicenseManagementException.class, () -> pool.activateLicense(null));
        // None of the refused calls changed the count of copies lent.
        assertEquals(1, pool.used());
    }

    @Test
    void invalidLicencesAreSkippedAndLeaveThePool() throws Exception {
        // Expired an hour before NOW, so it can never be lent.
        final License expired = demo("old", 1, NOW.minus(Duration.ofHours(1)));
        final License valid = demo("new", 1, NOW.plus(DAY));
        final DefaultLicensePool pool = new DefaultLicensePool(List.of(expired, valid), LicenseType.demo);

        // The expired licence is passed over, and remaining is 0 because it no longer counts,
        // leaving just the one copy of the valid licence, now lent.
        assertSame(valid, pool.activateLicense(a));
        assertEquals(0, pool.remaining());

        // One licence expired and one with a count of 0 and no end date: neither can be lent.
        final DefaultLicensePool expiredOnly = new DefaultLicensePool(List.of(expired, demo("none", 0, null)), LicenseType.demo);
        assertThrows(NoLicenseAvailableException.class, () -> expiredOnly.activateLicense(a));
    }

    @Test
    void disabledPoolRefusesEverything() throws Exception {
        final License licence = demo("L1", 2, NOW.plus(DAY));
        final DefaultLicensePool pool = new DefaultLicensePool(List.of(licence), LicenseType.demo);
        pool.activateLicense(a);
        // Disabled while a copy is still lent.
        pool.setEnabled(false);

        assertThrows(LicenseManagementException.class, () -> pool.activateLicense(b));
        assertThrows(LicenseManagementException.class, () -> pool.passivateLicense(licence, a));
        assertFalse(pool.validateLicense(licence));
        // A disabled pool reports nothing remaining and nothing used, even though a copy was lent
        // before it was disabled.
        assertEquals(0, pool.remaining());
        assertEquals(0, pool.used());
        assertTrue(pool.usedLicenses().isEmpty());
    }

}
