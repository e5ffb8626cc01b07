/*
 * Security exception tagged DUPLICATE_ACCOUNTS, a type with no parent. Each constructor forwards
 * to GenericSecurityException, where an omitted or null error code becomes SEC_ANY_001.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;

public class DuplicateAccountsFoundException extends GenericSecurityException {

	private static final long serialVersionUID = -3616563338735017624L;

	public DuplicateAccountsFoundException(SecurityErrorCode errorCode, String message, Throwable rootCause) {
		super(SecurityModuleError.DUPLICATE_ACCOUNTS, errorCode, message, rootCause);
	}

	public DuplicateAccountsFoundException(SecurityErrorCode errorCode, String message) {
		super(SecurityModuleError.DUPLICATE_ACCOUNTS, errorCode, message);
	}

	public DuplicateAccountsFoundException(SecurityErrorCode errorCode, Throwable rootCause) {
		super(SecurityModuleError.DUPLICATE_ACCOUNTS, errorCode, rootCause);
	}

	/**
	 * rootCause must be non-null, since the inherited constructor builds the message from its
	 * localized text.
	 */
	public DuplicateAccountsFoundException(Throwable rootCause) {
		super(SecurityModuleError.DUPLICATE_ACCOUNTS, rootCause);
	}

}
