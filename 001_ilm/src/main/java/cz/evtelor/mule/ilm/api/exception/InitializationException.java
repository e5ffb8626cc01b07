/*
 * Fixes the error type to INITIALIZATION so callers pass only a code, a message and an optional
 * cause; a null code becomes ILM_ANY_001 in the base class, which also prefixes the message with
 * it.
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type INITIALIZATION.
 */
public class InitializationException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public InitializationException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.INITIALIZATION, errorCode, message);
	}

	public InitializationException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.INITIALIZATION, errorCode, message, cause);
	}
}
