/*
 * Failure tagged with the READ_TIMEOUT error type; the caller's ProxyErrorCode appears in brackets
 * before the message, through GenericProxyException, with or without a cause.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type READ_TIMEOUT.
 */
public class ReadTimeoutException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public ReadTimeoutException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.READ_TIMEOUT, errorCode, message, cause);
	}

	public ReadTimeoutException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.READ_TIMEOUT, errorCode, message);
	}

}
