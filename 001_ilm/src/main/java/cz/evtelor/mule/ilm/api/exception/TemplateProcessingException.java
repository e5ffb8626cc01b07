/*
 * Fixes the error type to TEMPLATE_PROCESSING so callers pass only a code, a message and an
 * optional cause; the base class prefixes the message with the code, for example "[ILM_TPL_001]
 * ...".
 */
package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

/**
 * Raised with error type TEMPLATE_PROCESSING.
 */
public class TemplateProcessingException extends GenericLoggingException {

	private static final long serialVersionUID = 1L;

	public TemplateProcessingException(LoggingErrorCode errorCode, String message) {
		super(LoggingModuleError.TEMPLATE_PROCESSING, errorCode, message);
	}

	public TemplateProcessingException(LoggingErrorCode errorCode, String message, Throwable cause) {
		super(LoggingModuleError.TEMPLATE_PROCESSING, errorCode, message, cause);
	}
}
