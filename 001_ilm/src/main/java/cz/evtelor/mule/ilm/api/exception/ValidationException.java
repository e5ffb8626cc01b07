/*
 * Fixes the error type to VALIDATION, which is a child of Mule's standard VALIDATION error;
 * callers pass a code, a message and an optional cause, and the message comes out prefixed with
 * the code.
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type VALIDATION.
 */
public class ValidationException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public ValidationException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.VALIDATION, errorCode, message);
	}

	public ValidationException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.VALIDATION, errorCode, message, cause);
	}
}
