/*
 * Mule error types that the module's exceptions are tagged with. Constants built with a MuleErrors
 * argument report it as their parent: CREDENTIALS_NOT_SET, UNAUTHORIZED, NOT_PERMITTED and
 * INVALID_TOKEN sit under SECURITY, and BAD_REQUEST under VALIDATION.
 */
package cz.evtelor.mule.security.api.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum SecurityModuleError implements ErrorTypeDefinition<SecurityModuleError> {
	NO_LICENSE,
	MAX_CALLS_REACHED,
	GENERIC_SECURITY,
	OTP_INITIALIZATION,
	OTP_BEGIN_CHALLENGE,
	OTP_HANDLER_ERROR,
	OTP_MOBILE_NOT_FOUND,
	OTP_MOBILE_INVALID,
	OTP_INTERNAL_ERROR,
	DUPLICATE_ACCOUNTS,
	ACCOUNT_NOT_FOUND,
	CREDENTIALS_NOT_SET(MuleErrors.SECURITY),
	UNAUTHORIZED(MuleErrors.SECURITY),
	NOT_PERMITTED(MuleErrors.SECURITY),
	TEMPLATE_PROCESSING,
	BAD_REQUEST(MuleErrors.VALIDATION),
	INVALID_TOKEN(MuleErrors.SECURITY);

	/**
	 * This stays null for constants declared without an argument, and getParent turns that into an
	 * empty Optional.
	 */
	private ErrorTypeDefinition<? extends Enum<?>> parent;

	private SecurityModuleError() {}


	private SecurityModuleError(ErrorTypeDefinition<?> parent) {
		this.parent = parent;
	}

	@Override
	public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
		return Optional.ofNullable(parent);
	}

}
