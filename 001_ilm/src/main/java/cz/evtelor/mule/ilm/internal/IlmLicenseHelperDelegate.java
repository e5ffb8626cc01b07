/*
 * Turns the license helper's call counting into the logging module's own error types.
 */
package cz.evtelor.mule.ilm.internal;

import cz.evtelor.mule.ilm.api.error.LoggingModuleError;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;

import javax.inject.Inject;

public class IlmLicenseHelperDelegate
{
	@Inject
	private IlmLicenseHelper licenseHelper;

	/**
	 * Increment the current call counter
	 * @throws GenericLoggingException errors with license handling
	 */
	public void handleLicense() throws GenericLoggingException
	{
		try
		{
			// Counts one call against the license; exceeding the allowed number maps to
			// MAX_CALLS_REACHED, and any other license failure maps to NO_LICENSE.
			licenseHelper.incCall();
		}
		catch (MaxCallsReachedException e)
		{
			throw new GenericLoggingException(LoggingModuleError.MAX_CALLS_REACHED, e);
		}
		catch (LicenseManagementException e)
		{
			throw new GenericLoggingException(LoggingModuleError.NO_LICENSE, e);
		}
	}
}
