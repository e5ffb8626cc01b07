/*
 * Security exception tagged ACCOUNT_NOT_FOUND, a type without a parent. The constructors forward
 * to GenericSecurityException, where a missing or null error code becomes SEC_ANY_001.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class NotFoundException extends GenericSecurityException {

	private static final long serialVersionUID = -4495868672395352304L;

	public NotFoundException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.ACCOUNT_NOT_FOUND, errorCode, message, rootCause);
	}

	public NotFoundException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.ACCOUNT_NOT_FOUND, errorCode, message);
	}

	public NotFoundException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.ACCOUNT_NOT_FOUND, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null, because its localized message forms the exception text.
	 */
	public NotFoundException(Throwable rootCause) {
		super(SecurityModuleError.ACCOUNT_NOT_FOUND, rootCause);
	}

}
