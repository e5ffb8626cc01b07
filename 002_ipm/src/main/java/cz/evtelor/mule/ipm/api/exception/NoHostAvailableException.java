/*
 * Failure tagged with the NO_HOST_AVAILABLE error type; the caller's ProxyErrorCode is put in
 * brackets before the message by GenericProxyException, and a cause can be attached or left out.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type NO_HOST_AVAILABLE.
 */
public class NoHostAvailableException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public NoHostAvailableException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.NO_HOST_AVAILABLE, errorCode, message, cause);
	}

	public NoHostAvailableException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.NO_HOST_AVAILABLE, errorCode, message);
	}

}
