/*
 * Failure tagged with the CONNECTION error type, the same type ConnectionException uses, so a
 * handler can tell the two apart only by class or by the ProxyErrorCode that prefixes the message.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type CONNECTION.
 */
public class MaxConnectionsExhaustedException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public MaxConnectionsExhaustedException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.CONNECTION, errorCode, message, cause);
	}

	public MaxConnectionsExhaustedException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.CONNECTION, errorCode, message);
	}

}
