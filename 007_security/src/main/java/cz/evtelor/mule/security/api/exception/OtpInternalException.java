/*
 * Security exception tagged OTP_INTERNAL_ERROR that carries a Mule Message, exposed through
 * getErrorMessage per ErrorMessageAwareException. Every constructor mirrors a
 * GenericSecurityException overload and then stores the message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class OtpInternalException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = -3722078285239084459L;

	/**
	 * The Mule message supplied by the caller, separate from the exception text; the constructors
	 * assign it without a null check.
	 */
	private final Message message;

	public OtpInternalException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_INTERNAL_ERROR, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public OtpInternalException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.OTP_INTERNAL_ERROR, errorCode, message);
		this.message = errorMessage;
	}

	public OtpInternalException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_INTERNAL_ERROR, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * The base class uses SEC_ANY_001 here and derives the text from rootCause's localized
	 * message, so rootCause must not be null.
	 */
	public OtpInternalException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_INTERNAL_ERROR, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}
}
