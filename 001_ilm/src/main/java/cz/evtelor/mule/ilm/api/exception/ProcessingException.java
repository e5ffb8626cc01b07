/*
 * Fixes the error type to PROCESSING so callers pass only a code, a message and an optional cause;
 * through the base class the message reads, for example, "[ILM_SND_001] ...".
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type PROCESSING.
 */
public class ProcessingException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public ProcessingException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.PROCESSING, errorCode, message);
	}

	public ProcessingException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.PROCESSING, errorCode, message, cause);
	}
}
