/*
 * Supplies the common set of eight error types that operations declaring this provider can raise,
 * from licensing and call limits to timeouts and connection failures.
 */
package cz.evtelor.mule.ipm.internal.error;

import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Common error type provider.
 */
public class GenericErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        // A LinkedHashSet keeps the insertion order below, so the types are listed in this order;
        // the unmodifiable wrapper stops callers from altering the returned set.
        Set<ErrorTypeDefinition> errors = new LinkedHashSet<>();
        errors.add(ProxyModuleError.NO_LICENSE);
        errors.add(ProxyModuleError.MAX_CALLS_REACHED);
        errors.add(ProxyModuleError.GENERIC_ERROR);
        errors.add(ProxyModuleError.INITIALIZATION);
        errors.add(ProxyModuleError.PROCESSING);
        errors.add(ProxyModuleError.READ_TIMEOUT);
        errors.add(ProxyModuleError.CONNECTION);
        errors.add(ProxyModuleError.HARD_TIMEOUT);
        return Collections.unmodifiableSet(errors);
    }

}
