/*
 * Declares the module's Mule error types. getParent returns whatever parent the constructor
 * received, so VALIDATION sits under the standard VALIDATION error, CONNECTION under CONNECTIVITY,
 * and the other constants have no parent.
 */
package cz.evtelor.mule.ilm.api.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * Error types the module raises: the licence errors and one type per exception class.
 */
public enum LoggingModuleError implements ErrorTypeDefinition<LoggingModuleError> {
	NO_LICENSE,
	MAX_CALLS_REACHED,
	GENERIC_LOGGING,
	INITIALIZATION,
	PROCESSING,
	POST_PROCESSING,
	RESPONSE_VALIDATION,
	VALIDATION(MuleErrors.VALIDATION),
	TEMPLATE_PROCESSING,
	CONNECTION(MuleErrors.CONNECTIVITY);

	/**
	 * Null for constants declared without a parent, so getParent then yields an empty Optional.
	 */
	private ErrorTypeDefinition<? extends Enum<?>> parent;

	private LoggingModuleError() {}

	private LoggingModuleError(ErrorTypeDefinition<?> parent) {
		this.parent = parent;
	}

	@Override
	public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
		return Optional.ofNullable(parent);
	}
}
