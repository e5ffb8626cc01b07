/*
 * Lists the error types that the authentication and authorization operations may raise, so the
 * Mule extension model declares them for those operations and flows can catch them by type. Each
 * call builds the set afresh and keeps no state.
 */
package cz.evtelor.mule.security.internal.error;

import static cz.evtelor.mule.security.api.error.SecurityModuleError.CREDENTIALS_NOT_SET;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.GENERIC_SECURITY;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.INVALID_TOKEN;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.MAX_CALLS_REACHED;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.NOT_PERMITTED;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.NO_LICENSE;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.UNAUTHORIZED;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors the authentication and authorization operations can raise.
 */
public class AuthErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // An error type added here becomes one of those declared for the operations. The HashSet keeps
    // no order and drops a repeated entry.
    Set<ErrorTypeDefinition> errors = new HashSet<>();
    errors.add(NO_LICENSE);
    errors.add(MAX_CALLS_REACHED);
    errors.add(GENERIC_SECURITY);
    errors.add(CREDENTIALS_NOT_SET);
    errors.add(UNAUTHORIZED);
    errors.add(NOT_PERMITTED);
    errors.add(INVALID_TOKEN);
    return errors;
  }
}
