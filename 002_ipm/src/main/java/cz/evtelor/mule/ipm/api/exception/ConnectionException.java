/*
 * Failure tagged with the CONNECTION error type; the caller supplies the ProxyErrorCode that
 * GenericProxyException prefixes to the message, and the cause can be given or left out.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type CONNECTION.
 */
public class ConnectionException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.CONNECTION, errorCode, message, cause);
	}

	public ConnectionException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.CONNECTION, errorCode, message);
	}

}
