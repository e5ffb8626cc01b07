/*
 * Counts one call against the ISM license on each handleLicense, turning license failures into
 * security-module errors that a flow can handle.
 */
package cz.evtelor.mule.security.internal;

import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;

import javax.inject.Inject;

public class IsmLicenseHelperDelegate {

	@Inject
	private IsmLicenseHelper licenseHelper;

	public void handleLicense() throws GenericSecurityException {
		try {
			// A call limit breach maps to MAX_CALLS_REACHED, and any other license management
			// failure to NO_LICENSE.
			licenseHelper.incCall();
		} catch (MaxCallsReachedException e) {
			throw new GenericSecurityException(SecurityModuleError.MAX_CALLS_REACHED, e);
		} catch (LicenseManagementException e) {
			throw new GenericSecurityException(SecurityModuleError.NO_LICENSE, e);
		}
	}
}
