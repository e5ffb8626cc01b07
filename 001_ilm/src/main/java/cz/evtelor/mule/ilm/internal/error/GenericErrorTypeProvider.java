/*
 * Reports every LoggingModuleError constant as an error the operations may throw, in declaration
 * order, as a read-only set.
 */
package cz.evtelor.mule.ilm.internal.error;

import cz.evtelor.mule.ilm.api.error.LoggingModuleError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors the module's operations can raise.
 */
public class GenericErrorTypeProvider implements ErrorTypeProvider {

	@Override
	public Set<ErrorTypeDefinition> getErrorTypes() {
		// A LinkedHashSet keeps the constants in declaration order, and the unmodifiable wrapper
		// stops callers from changing the returned set.
		Set<ErrorTypeDefinition> errors = new LinkedHashSet<>();
		Collections.addAll(errors, LoggingModuleError.values());
		return Collections.unmodifiableSet(errors);
	}
}
