/*
 * Security exception tagged UNAUTHORIZED, a child of MuleErrors.SECURITY, that also carries a Mule
 * Message exposed via ErrorMessageAwareException. Its constructors follow the base class's
 * overloads, each adding the message argument.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class UnauthorizedException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = 4770056536353417417L;

	/**
	 * The caller's Mule message, kept apart from the exception text; it is assigned as passed, and
	 * null is allowed.
	 */
	private final Message message;

	public UnauthorizedException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.UNAUTHORIZED, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public UnauthorizedException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.UNAUTHORIZED, errorCode, message);
		this.message = errorMessage;
	}

	public UnauthorizedException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.UNAUTHORIZED, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * With no error code, SEC_ANY_001 is used and the text is built from rootCause's localized
	 * message, so rootCause must be non-null.
	 */
	public UnauthorizedException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.UNAUTHORIZED, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}

}
