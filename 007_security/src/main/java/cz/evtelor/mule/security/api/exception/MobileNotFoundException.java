/*
 * Security exception tagged OTP_MOBILE_NOT_FOUND, paired with a Mule Message that
 * ErrorMessageAwareException exposes through getErrorMessage. Every constructor forwards its type,
 * code, text and cause to GenericSecurityException and then stores the message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;

public class MobileNotFoundException extends GenericSecurityException implements ErrorMessageAwareException {

	private static final long serialVersionUID = 7770880684263311835L;
		
	/**
	 * The Mule message given by the caller, distinct from the exception text; it is assigned in
	 * every constructor and may be null.
	 */
	private final Message message;
	
	public MobileNotFoundException(SecurityErrorCode errorCode, String message, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_MOBILE_NOT_FOUND, errorCode, message, rootCause);
		this.message = errorMessage;
	}

	public MobileNotFoundException(SecurityErrorCode errorCode, String message, Message errorMessage) {
		super(SecurityModuleError.OTP_MOBILE_NOT_FOUND, errorCode, message);
		this.message = errorMessage;
	}

	public MobileNotFoundException(SecurityErrorCode errorCode, Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_MOBILE_NOT_FOUND, errorCode, rootCause);
		this.message = errorMessage;
	}

	/**
	 * The base class uses SEC_ANY_001 here and builds the text from rootCause's localized message,
	 * so a null rootCause fails.
	 */
	public MobileNotFoundException(Throwable rootCause, Message errorMessage) {
		super(SecurityModuleError.OTP_MOBILE_NOT_FOUND, rootCause);
		this.message = errorMessage;
	}

	public Message getErrorMessage() {
		return message;
	}
}
