/*
 * Wraps each license check of the module's operations, turning the license helper's exceptions
 * into GenericProxyException with a matching Mule error type.
 */
package cz.evtelor.mule.ipm.internal;

import cz.evtelor.mule.ipm.api.error.ProxyModuleError;
import cz.evtelor.mule.ipm.api.exception.GenericProxyException;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;

import javax.inject.Inject;

public class IpmLicenseHelperDelegate {

    @Inject
    private IpmLicenseHelper licenseHelper;

    public void handleLicense() throws GenericProxyException {
        try {
            licenseHelper.incCall();
        } catch (MaxCallsReachedException e) {
            // The two-argument constructor gives code IPM_ANY_001 and takes its text from the
            // cause's message.
            throw new GenericProxyException(ProxyModuleError.MAX_CALLS_REACHED, e);
        } catch (LicenseManagementException e) {
            throw new GenericProxyException(ProxyModuleError.NO_LICENSE, e);
        }
    }
}
