/*
 * Security exception tagged NOT_PERMITTED, a child of MuleErrors.SECURITY, that carries a Mule
 * Message exposed via ErrorMessageAwareException. Each constructor mirrors a
 * GenericSecurityException overload and adds that message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class NotPermittedException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = 4770056536353417417L;

	/**
	 * The caller's Mule message, kept apart from the exception text; it is stored without a null
	 * check.
	 */
	private final Message message;

	public NotPermittedException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.NOT_PERMITTED, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public NotPermittedException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.NOT_PERMITTED, errorCode, message);
		this.message = errorMessage;
	}

	public NotPermittedException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.NOT_PERMITTED, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * With no code, SEC_ANY_001 is used and the text is taken from rootCause's localized message,
	 * so rootCause must not be null.
	 */
	public NotPermittedException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.NOT_PERMITTED, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}

}
