/*
 * Security exception tagged CREDENTIALS_NOT_SET, whose parent is MuleErrors.SECURITY. All four
 * constructors forward to GenericSecurityException, which substitutes SEC_ANY_001 for an omitted
 * or null error code.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class CredentialsNotSetException extends GenericSecurityException {

	private static final long serialVersionUID = -316852650802774621L;

	public CredentialsNotSetException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.CREDENTIALS_NOT_SET, errorCode, message, rootCause);
	}

	public CredentialsNotSetException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.CREDENTIALS_NOT_SET, errorCode, message);
	}

	public CredentialsNotSetException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.CREDENTIALS_NOT_SET, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null, because the base class reads its localized message to build the
	 * text.
	 */
	public CredentialsNotSetException(Throwable rootCause) {
		super(SecurityModuleError.CREDENTIALS_NOT_SET, rootCause);
	}

}
