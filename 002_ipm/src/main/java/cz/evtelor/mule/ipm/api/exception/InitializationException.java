/*
 * Failure tagged with the INITIALIZATION error type; the caller's ProxyErrorCode is put in
 * brackets before the message by GenericProxyException, and either constructor may be used, with
 * or without a cause.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type INITIALIZATION.
 */
public class InitializationException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public InitializationException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.INITIALIZATION, errorCode, message, cause);
	}

	public InitializationException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.INITIALIZATION, errorCode, message);
	}

}
