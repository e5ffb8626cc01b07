/*
 * Declares the two error types failover operations can raise, no host available and circuit open,
 * as a read-only ordered set.
 */
package cz.evtelor.mule.ipm.internal.error;

import cz.evtelor.mule.ipm.api.error.ProxyModuleError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class FailoverErrorTypeProvider extends GenericErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        // Replaces rather than extends the inherited set, so the generic error types are not part
        // of this one.
        Set<ErrorTypeDefinition> errors = new LinkedHashSet<>();
        errors.add(ProxyModuleError.NO_HOST_AVAILABLE);
        errors.add(ProxyModuleError.CIRCUIT_OPEN);
        return Collections.unmodifiableSet(errors);
    }

}
