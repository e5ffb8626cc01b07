/*
 * Declares the read-only JMX view of a license pool, which LicensePool extends with borrow and
 * release operations: usage counts, enabled state, the served license type, and every used license
 * paired with its borrower.
 */
package cz.evtelor.mule.license.manager.api;

import cz.evtelor.mule.license.api.license.LicenseType;
import cz.evtelor.mule.license.manager.internal.BorrowerMetadata;

import java.util.List;

import javax.management.MXBean;

/**
 * JMX view of a license pool.
 * 
 *
 */
@MXBean
public interface LicensePoolMBean {

	
    public int used();
    
    public int remaining();

    public boolean isEnabled();

    public LicenseType getServedLicenseType();

    public List<UsedLicenseContainer> usedLicenses();

    public String printUsedLicenses();

    /**
     * Holds one borrowed license id together with the borrower metadata it was lent to.
     */
    public static class UsedLicenseContainer {

        private String licenseId;
        private BorrowerMetadata borrower;

        public UsedLicenseContainer(String licenseId, BorrowerMetadata borrower) {
            this.licenseId = licenseId;
            this.borrower = borrower;
        }

        public String getLicenseId() {
            return licenseId;
        }

        public BorrowerMetadata getBorrower() {
            return borrower;
        }

        @Override
        public String toString() {
            // Builds text such as "Used License L1 by app[flow] borrowed at " followed by the
            // Instant's ISO-8601 form; borrower must be non-null because its getters are called
            // unconditionally.
            StringBuilder sb = new StringBuilder();
            sb.append("Used License ");
            sb.append(licenseId);
            sb.append(" by ");
            sb.append(borrower.getApplicationName());
            sb.append("[");
            sb.append(borrower.getComponentName());
            sb.append("] ");
            sb.append("borrowed at ");
            sb.append(borrower.getBorrowedAt());

            return sb.toString();
        }

    }
}
