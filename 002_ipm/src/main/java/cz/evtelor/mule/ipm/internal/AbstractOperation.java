package cz.evtelor.mule.ipm.internal;

import javax.inject.Inject;

/**
 * Base class for the module's operations; provides the license check performed before each
 * operation.
 */
public abstract class AbstractOperation {

    @Inject
    private IpmLicenseHelperDelegate licenseHelperDelegate;

    /**
     * Counts one call against the license. Without a license, or past its call limit, the
     * operation stops here with NO_LICENSE or MAX_CALLS_REACHED.
     */
    protected void beforeOperation() {
        licenseHelperDelegate.handleLicense();
    }
}
