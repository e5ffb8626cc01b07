/*
 * Fixes the error type to RESPONSE_VALIDATION so callers pass only a code, a message and an
 * optional cause; the base class prefixes each message with the code, defaulting a null code to
 * ILM_ANY_001.
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type RESPONSE_VALIDATION.
 */
public class ResponseValidatorException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public ResponseValidatorException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.RESPONSE_VALIDATION, errorCode, message);
	}

	public ResponseValidatorException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.RESPONSE_VALIDATION, errorCode, message, cause);
	}
}
