/*
 * Stand-in for the Mule runtime's SecurityManager: the application's security providers by name,
 * authenticating through the first one that supports an authentication.
 */
package cz.evtelor.stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.core.api.security.EncryptionStrategy;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;

/** The security providers of the application. */
public class HostSecurityManager implements SecurityManager {

  private final Map<String, SecurityProvider> providers = new LinkedHashMap<>();

  @Override
  public void initialise() {
    // the providers are initialised as registry objects
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws SecurityException, SecurityProviderNotFoundException {
    for (SecurityProvider provider : getProviders()) {
      if (provider.supports(authentication.getClass())) {
        Authentication result = provider.authenticate(authentication);
        if (result != null) {
          return result;
        }
      }
    }
    throw new SecurityProviderNotFoundException("none for " + authentication.getClass().getName());
  }

  @Override
  public synchronized void addProvider(SecurityProvider provider) {
    providers.put(provider.getName(), provider);
  }

  @Override
  public synchronized SecurityProvider getProvider(String name) {
    return providers.get(name);
  }

  @Override
  public synchronized SecurityProvider removeProvider(String name) {
    return providers.remove(name);
  }

  @Override
  public synchronized Collection<SecurityProvider> getProviders() {
    return new ArrayList<>(providers.values());
  }

  @Override
  public synchronized void setProviders(Collection<SecurityProvider> providers) {
    this.providers.clear();
    providers.forEach(this::addProvider);
  }

  @Override
  public SecurityContext createSecurityContext(Authentication authentication) {
    // Security contexts and encryption strategies are not kept here, and these methods throw. The
    // runtime's manager creates contexts through its providers and stores strategies by name.
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public EncryptionStrategy getEncryptionStrategy(String name) {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public void addEncryptionStrategy(EncryptionStrategy strategy) {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public EncryptionStrategy removeEncryptionStrategy(String name) {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public Collection<EncryptionStrategy> getEncryptionStrategies() {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public void setEncryptionStrategies(Collection<EncryptionStrategy> strategies) {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }
}
