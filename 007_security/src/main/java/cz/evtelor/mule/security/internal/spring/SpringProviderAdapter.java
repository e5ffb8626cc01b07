package cz.evtelor.mule.security.internal.spring;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.UnauthorisedException;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Mule security provider over a Spring Security authentication manager: it authenticates the
 * Spring authentication inside a {@link SpringAuthenticationAdapter} and gives back the
 * authenticated one with the same Mule properties, which is also made the thread's Spring security
 * context (read by SecurityUtils: the principal name, the token's realm). keycloak-security.xml
 * declares it as "muleKeycloakSecurityProvider".
 */
public class SpringProviderAdapter extends AbstractSecurityProvider {

  private final AuthenticationManager delegate;

  public SpringProviderAdapter(String name, AuthenticationManager delegate) {
    super(name);
    this.delegate = delegate;
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws SecurityException {
    try {
      org.springframework.security.core.Authentication result = delegate.authenticate(((SpringAuthenticationAdapter) authentication).getDelegate());
      SecurityContextHolder.getContext().setAuthentication(result);
      return new SpringAuthenticationAdapter(result, authentication.getProperties());
    } catch (AuthenticationException e) {
      throw new UnauthorisedException(I18nMessageFactory.createStaticMessage(e.getMessage()), e);
    }
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return SpringAuthenticationAdapter.class.isAssignableFrom(authentication);
  }
}
