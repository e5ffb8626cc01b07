/*
 * Fixes the error type to POST_PROCESSING so callers pass only a code, a message and an optional
 * cause; the base class turns a null code into ILM_ANY_001 and prefixes the message with it.
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type POST_PROCESSING.
 */
public class PostProcessingException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public PostProcessingException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.POST_PROCESSING, errorCode, message);
	}

	public PostProcessingException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.POST_PROCESSING, errorCode, message, cause);
	}
}
