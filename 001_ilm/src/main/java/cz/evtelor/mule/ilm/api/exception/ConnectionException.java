/*
 * Fixes the error type to CONNECTION so callers pass only a code, a message and an optional cause;
 * the base class prefixes the message with the code, for example "[ILM_CON_001] ...".
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type CONNECTION.
 */
public class ConnectionException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.CONNECTION, errorCode, message);
	}

	public ConnectionException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.CONNECTION, errorCode, message, cause);
	}
}
