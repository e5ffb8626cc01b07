/*
 * Stand-in for the Mule runtime's AuthenticationHandler: authenticates through the providers of the
 * host's security manager and keeps the result as the event's authentication, for the operations
 * and the caller to read.
 */
package cz.evtelor.stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.Credentials;
import org.mule.runtime.api.security.CredentialsBuilder;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

/** The authentication of one event. */
public class AuthenticationHandlerRecorder implements AuthenticationHandler {

  private final SecurityManager securityManager;
  private Authentication authentication;

  public AuthenticationHandlerRecorder(MuleHost host) {
    this.securityManager = host.getContext().getBean(SecurityManager.class);
  }

  @Override
  public void setAuthentication(Authentication authentication)
      throws SecurityProviderNotFoundException, SecurityException, UnknownAuthenticationTypeException {
    setAuthentication(new ArrayList<>(), authentication);
  }

  /** Authenticates with the first named provider (any, when none is named) that supports the type. */
  @Override
  public void setAuthentication(List<String> securityProviders, Authentication authentication)
      throws SecurityProviderNotFoundException, SecurityException, UnknownAuthenticationTypeException {
    Collection<SecurityProvider> providers = new ArrayList<>();
    for (String name : securityProviders) {
      SecurityProvider provider = securityManager.getProvider(name);
      if (provider == null) {
        throw new SecurityProviderNotFoundException(name);
      }
      providers.add(provider);
    }
    for (SecurityProvider provider : providers.isEmpty() ? securityManager.getProviders() : providers) {
      if (provider.supports(authentication.getClass())) {
        Authentication result = provider.authenticate(authentication);
        if (result != null) {
          this.authentication = result;
          return;
        }
      }
    }
    throw new UnknownAuthenticationTypeException(authentication);
  }

  @Override
  public Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }

  @Override
  public Authentication createAuthentication(Credentials credentials) {
    // Throws in this stub, unlike the runtime's handler, which builds an authentication from the
    // credentials.
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public CredentialsBuilder createCredentialsBuilder() {
    // Throws in this stub, unlike the runtime's handler, which returns a builder for credentials.
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }
}
