/*
 * Security exception tagged TEMPLATE_PROCESSING, a type with no parent. The four constructors
 * forward to GenericSecurityException, where an absent or null error code becomes SEC_ANY_001.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class TemplateProcessingException extends GenericSecurityException {

	private static final long serialVersionUID = -7588863998589365120L;

	public TemplateProcessingException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.TEMPLATE_PROCESSING, errorCode, message, rootCause);
	}

	public TemplateProcessingException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.TEMPLATE_PROCESSING, errorCode, message);
	}

	public TemplateProcessingException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.TEMPLATE_PROCESSING, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null, because its localized message is read to form the exception
	 * text.
	 */
	public TemplateProcessingException(Throwable rootCause) {
		super(SecurityModuleError.TEMPLATE_PROCESSING, rootCause);
	}

}
