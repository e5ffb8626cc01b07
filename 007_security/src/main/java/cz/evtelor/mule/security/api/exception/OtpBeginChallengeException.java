/*
 * Security exception tagged OTP_BEGIN_CHALLENGE that carries a Mule Message, returned through
 * getErrorMessage as ErrorMessageAwareException requires. Its four constructors pass type, code,
 * text and cause on to GenericSecurityException and then keep the message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class OtpBeginChallengeException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = 3335197462632612310L;

	/**
	 * Holds the Mule message passed in by the caller, separate from the exception text and not
	 * checked for null.
	 */
	private final Message message;

	public OtpBeginChallengeException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_BEGIN_CHALLENGE, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public OtpBeginChallengeException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.OTP_BEGIN_CHALLENGE, errorCode, message);
		this.message = errorMessage;
	}

	public OtpBeginChallengeException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_BEGIN_CHALLENGE, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * The inherited constructor supplies SEC_ANY_001 and builds the text from rootCause's
	 * localized message, so rootCause must be non-null.
	 */
	public OtpBeginChallengeException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_BEGIN_CHALLENGE, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}

}
