/*
 * Failure tagged with the PROCESSING error type; GenericProxyException prefixes the message with
 * the ProxyErrorCode the caller passes, and a cause is optional.
 */
package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

/**
 * Raised with error type PROCESSING.
 */
public class ProcessingException extends GenericProxyException {

	private static final long serialVersionUID = 1L;

	public ProcessingException(final ProxyErrorCode errorCode, final String message, final Throwable cause) {
		super(ProxyModuleError.PROCESSING, errorCode, message, cause);
	}

	public ProcessingException(final ProxyErrorCode errorCode, final String message) {
		super(ProxyModuleError.PROCESSING, errorCode, message);
	}

}
