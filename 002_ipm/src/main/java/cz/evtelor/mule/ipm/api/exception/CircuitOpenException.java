/*
 * Failure tagged with the CIRCUIT_OPEN error type; the caller supplies the ProxyErrorCode that
 * GenericProxyException puts in brackets before the message, and a cause is optional.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type CIRCUIT_OPEN.
 */
public class CircuitOpenException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public CircuitOpenException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.CIRCUIT_OPEN, errorCode, message, cause);
	}

	public CircuitOpenException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.CIRCUIT_OPEN, errorCode, message);
	}

}
