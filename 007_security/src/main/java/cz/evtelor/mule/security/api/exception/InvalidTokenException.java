/*
 * Security exception tagged INVALID_TOKEN, a child of MuleErrors.SECURITY. Its constructors
 * forward to GenericSecurityException, which defaults a missing or null code to SEC_ANY_001.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class InvalidTokenException extends GenericSecurityException {

	private static final long serialVersionUID = 6557029096274077390L;

	public InvalidTokenException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.INVALID_TOKEN, errorCode, message, rootCause);
	}

	public InvalidTokenException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.INVALID_TOKEN, errorCode, message);
	}

	public InvalidTokenException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.INVALID_TOKEN, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null; its localized message becomes part of the text.
	 */
	public InvalidTokenException(Throwable rootCause) {
		super(SecurityModuleError.INVALID_TOKEN, rootCause);
	}

}
