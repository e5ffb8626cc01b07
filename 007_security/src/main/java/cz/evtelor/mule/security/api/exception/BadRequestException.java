/*
 * Security exception tagged BAD_REQUEST, which is a child of MuleErrors.VALIDATION, that also
 * carries a Mule Message exposed through ErrorMessageAwareException. Its four constructors mirror
 * those of GenericSecurityException, each taking an extra Message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class BadRequestException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = 823082665004025878L;

	/**
	 * Kept apart from the exception text: this is the Mule message handed in by the caller, stored
	 * as given and not checked for null.
	 */
	private final Message message;

	public BadRequestException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.BAD_REQUEST, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public BadRequestException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.BAD_REQUEST, errorCode, message);
		this.message = errorMessage;
	}

	public BadRequestException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.BAD_REQUEST, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * With no code given, the base class uses SEC_ANY_001 and builds the text from the cause's
	 * localized message, so rootCause must be non-null.
	 */
	public BadRequestException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.BAD_REQUEST, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}

}
