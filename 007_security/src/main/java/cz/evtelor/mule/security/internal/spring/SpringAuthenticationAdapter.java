/*
 * Wraps a Spring Security Authentication so Mule's security API can carry it. Name, credentials,
 * principal and authorities are forwarded to the delegate, while a separate map of Mule
 * properties, possibly null, is kept alongside. The fields never change after construction:
 * setProperties returns a new adapter over the same delegate instead of writing the field.
 */
package cz.evtelor.mule.security.internal.spring;

import java.util.Map;

import org.mule.runtime.api.security.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * A Spring Security authentication seen as a Mule authentication, with the Mule properties beside
 * it (e.g. "keycloak.access.token" and "principal").
 */
public class SpringAuthenticationAdapter implements Authentication {

  private static final long serialVersionUID = 1L;

  private final org.springframework.security.core.Authentication delegate;
  private final Map<String, Object> properties;

  public SpringAuthenticationAdapter(org.springframework.security.core.Authentication delegate) {
    // Properties start as null here, so getProperties returns null for adapters built with this
    // constructor.
    this(delegate, null);
  }

  public SpringAuthenticationAdapter(org.springframework.security.core.Authentication delegate, Map<String, Object> properties) {
    this.delegate = delegate;
    this.properties = properties;
  }

  public org.springframework.security.core.Authentication getDelegate() {
    return delegate;
  }

  public String getName() {
    return delegate.getName();
  }

  public GrantedAuthority[] getAuthorities() {
    // Converts Spring's collection into the array that Mule's type expects; a null collection
    // gives null, not an empty array.
    return delegate.getAuthorities() == null ? null : delegate.getAuthorities().toArray(new GrantedAuthority[0]);
  }

  @Override
  public Object getCredentials() {
    return delegate.getCredentials();
  }

  @Override
  public Object getPrincipal() {
    return delegate.getPrincipal();
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Authentication setProperties(Map<String, Object> properties) {
    // The receiver keeps its old properties; the new adapter stores the given map as passed,
    // without copying it.
    return new SpringAuthenticationAdapter(delegate, properties);
  }

  @Override
  public String toString() {
    return "SpringAuthenticationAdapter [" + delegate + "]";
  }
}
