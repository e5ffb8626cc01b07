/*
 * Checks the logging module's licence gate inside a stub Mule host. Startup fails when only the
 * ipm licence helper bean is registered, and with both helpers the delegate turns exceptions from
 * the helper's incCall into GenericLoggingException error types.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import cz.evtelor.mule.ilm.api.error.LoggingModuleError;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.internal.IlmLicenseHelper;
import cz.evtelor.mule.ilm.internal.IlmLicenseHelperDelegate;
import cz.evtelor.mule.ipm.internal.IpmLicenseHelper;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.stubs.host.MuleHost;

import org.junit.jupiter.api.Test;

class LicenceTest {

	@Test
	void startIsRefusedWithoutLicence() {
		try (MuleHost host = new MuleHost("no-licence")) {
			// Only the ipm helper is registered, so 'ilm.licenseHelper' is the missing bean whose
			// name the startup error must contain.
			host.register("ipm.licenseHelper", mock(IpmLicenseHelper.class));

			Exception e = assertThrows(Exception.class, host::start);

			// The message is passed as the assertion text so that a failure shows what the host
			// actually reported.
			assertTrue(e.getMessage().contains("'ilm.licenseHelper'"), e.getMessage());
		}
	}

	@Test
	void licenceRefusalsMapToErrorTypes() throws Exception {
		IlmLicenseHelper helper = mock(IlmLicenseHelper.class);
		try (MuleHost host = new MuleHost("licence")) {
			host.register("ipm.licenseHelper", mock(IpmLicenseHelper.class));
			host.register("ilm.licenseHelper", helper);
			host.start();
			IlmLicenseHelperDelegate delegate = host.getContext().getBean(IlmLicenseHelperDelegate.class);

			// A MaxCallsReachedException from incCall must come out as MAX_CALLS_REACHED; the stub
			// on the next step replaces this one on the same mock.
			doThrow(new MaxCallsReachedException("max")).when(helper).incCall();
			assertEquals(LoggingModuleError.MAX_CALLS_REACHED,
					assertThrows(GenericLoggingException.class, delegate::handleLicense).getType());
			doThrow(new LicenseManagementException("none")).when(helper).incCall();
			// A LicenseManagementException from incCall must come out as NO_LICENSE instead.
			assertEquals(LoggingModuleError.NO_LICENSE, assertThrows(GenericLoggingException.class, delegate::handleLicense).getType());
		}
	}
}
