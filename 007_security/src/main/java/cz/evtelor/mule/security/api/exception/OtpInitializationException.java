/*
 * Security exception tagged OTP_INITIALIZATION, which has no parent type. Each constructor
 * forwards to GenericSecurityException, which swaps a missing or null error code for SEC_ANY_001.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class OtpInitializationException extends GenericSecurityException {

	private static final long serialVersionUID = 7424073169052318659L;

	public OtpInitializationException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.OTP_INITIALIZATION, errorCode, message, rootCause);
	}

	public OtpInitializationException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.OTP_INITIALIZATION, errorCode, message);
	}

	public OtpInitializationException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.OTP_INITIALIZATION, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null, since the base class builds the text from its localized message.
	 */
	public OtpInitializationException(Throwable rootCause) {
		super(SecurityModuleError.OTP_INITIALIZATION, rootCause);
	}

}
