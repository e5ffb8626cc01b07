/*
 * Decides whether an authenticated HTTP request may proceed by comparing the Spring Security
 * authorities of the caller with the roles required for the request path. authorize checks the
 * request attributes and the Mule authentication, which must be a SpringAuthenticationAdapter. It
 * then asks resolveRequiredAuthorities for the role set, taken either from explicit parameters or
 * from Ant patterns in the authorization properties. A failed check throws an exception carrying a
 * 403 response built by createForbiddenResponse, and both outcomes of the role check are written
 * to the SECURITY_AUDIT logger. The filter holds only its two configuration objects, which it
 * reads on each call.
 */
package cz.evtelor.mule.security.internal;

import cz.evtelor.mule.security.api.OrderedProperties;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.NotPermittedException;
import cz.evtelor.mule.security.internal.config.AuthorizationConfig;
import cz.evtelor.mule.security.internal.parameter.AuthorizationParameters;
import cz.evtelor.mule.security.internal.spring.SpringAuthenticationAdapter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Filter for simple URL pattern to role mapping. It supports simple ANT
 * patterns.
 */
public class AuthorizationFilter {

  /**
   * Named logger, separate from the class logger, that receives a record whenever the role check
   * passes or fails.
   */
  private static final Logger auditLogger = LoggerFactory.getLogger("SECURITY_AUDIT");

  private static final Logger logger = LoggerFactory.getLogger(AuthorizationFilter.class);

  private final AuthorizationConfig authorizationConfig;
  private final AuthorizationParameters authorizationParameters;

  public AuthorizationFilter(AuthorizationConfig authorizationConfig, AuthorizationParameters authorizationParameters) {
    this.authorizationConfig = authorizationConfig;
    this.authorizationParameters = authorizationParameters;
  }

  public void authorize(HttpRequestAttributes attributes, AuthenticationHandler authenticationHandler) {
    // Without HTTP request attributes there is no path to match, so this fails as a generic
    // security error rather than a 403.
    if (attributes == null) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_003,
          "Missing request attributes in the incoming message. Do you have http:listener before?");
    }
    // OPTIONS requests return before any authentication is looked at, so they pass without
    // credentials or roles.
    if (HttpConstants.Method.OPTIONS.name().equalsIgnoreCase(attributes.getMethod())) {
      return;
    }
    Optional<Authentication> authentication = authenticationHandler.getAuthentication();
    if (!authentication.isPresent()) {
      throw new NotPermittedException(SecurityErrorCode.SEC_ANY_003,
          "Missing authentication object. Do you have authentication element before?", createForbiddenResponse());
    }
    // Only the Spring adapter exposes GrantedAuthority objects, so any other authentication type
    // is rejected with 403.
    if (!(authentication.get() instanceof SpringAuthenticationAdapter)) {
      throw new NotPermittedException(SecurityErrorCode.SEC_ANY_003, "Wrong authentication type. User must be authenticated via Spring Security to use this filter. Do you have authentication element before? Expected: "
              + SpringAuthenticationAdapter.class + " Found: " + authentication.get().getClass().getName(), createForbiddenResponse());
    }
    final SpringAuthenticationAdapter authenticationAdapter = (SpringAuthenticationAdapter) authentication.get();
    final String principalName = authenticationAdapter.getName();
    final GrantedAuthority[] authorities = authenticationAdapter.getAuthorities();

    boolean hasRequiredGrantedAuthority = false;

    Set<String> neededRoles = resolveRequiredAuthorities(attributes.getRequestPath(),
        authorizationConfig.getAuthorizationProperties());

    if (authorities != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            "Found authorities '" + Arrays.toString(authorities) + "' for principal '" + principalName + "'.");
      }
      // Holding any one of the required roles is enough; the roles are alternatives, not all
      // needed.
      for (GrantedAuthority grantedAuthority : authorities) {
        if (neededRoles.contains(grantedAuthority.getAuthority())) {
          hasRequiredGrantedAuthority = true;
        }
      }
    }
    // An empty required set grants access to every authenticated caller, even one with no
    // authorities.
    if (!hasRequiredGrantedAuthority && !neededRoles.isEmpty()) {
      logger.info(MessageFormat.format(
          "Could not find required authorities for {0}. Required authorities: {1}. Authorities found: {2}.",
          principalName, Arrays.toString(neededRoles.toArray()), Arrays.toString(authorities)));

      // The audit record includes URI, principal and remote address; the denial is then raised as
      // NotPermittedException with a 403 response.
      auditLogger.error("Authorization failure for request {}: user {} remote {}",
          attributes.getRequestUri(), principalName, attributes.getRemoteAddress());
      throw new NotPermittedException(SecurityErrorCode.SEC_ANY_003,
          MessageFormat.format("Could not find required GrantedAuthority for principal \"{0}\". Access denied.",
              principalName),
          createForbiddenResponse());
    }

    auditLogger.info("Authorization success for request {}: user {} remote {}",
        attributes.getRequestUri(), principalName, attributes.getRemoteAddress());
  }

  /**
   * Explicit requiredAuthorities in the parameters override the pattern properties entirely;
   * patterns are consulted only when those are null or empty.
   */
  private Set<String> resolveRequiredAuthorities(String path, OrderedProperties orderedProperties) {
    if (authorizationParameters.getRequiredAuthorities() == null || authorizationParameters.getRequiredAuthorities().isEmpty()) {
      Set<String> allRequiredRoles = new HashSet<>();
      PathMatcher mather = new AntPathMatcher();
      for (Enumeration<?> e = orderedProperties.propertyNames(); e.hasMoreElements();) {
        String pattern = (String) e.nextElement();
        if (mather.match(pattern, path)) {
          // Prepare roles for the pattern
          List<String> requiredRoles = (orderedProperties.getProperty(pattern) == null) ? null
              : Arrays.stream(orderedProperties.getProperty(pattern).split(",")).filter(s -> s != null)
              .map(String::trim).collect(Collectors.toList());
          if (logger.isDebugEnabled()) {
            logger.debug("Matches pattern: " + pattern + " required roles: " + requiredRoles);
          }
          // requiredRoles is null only when the pattern has no value, which adds nothing;
          // otherwise a value like 'admin, user' was split on commas and trimmed to admin and
          // user.
          if (requiredRoles != null) {
            allRequiredRoles.addAll(requiredRoles);
          }
        }
      }
      return allRequiredRoles;
    } else {
      return authorizationParameters.getRequiredAuthorities();
    }
  }

  /**
   * Builds a null-payload message with status 403, its reason phrase and no headers, attached to
   * each NotPermittedException as the response.
   */
  private Message createForbiddenResponse() {
    MultiMap<String, String> headers = new MultiMap<String, String>();
    return Message.builder().nullValue()
        .attributesValue(new HttpListenerResponseAttributes(HttpConstants.HttpStatus.FORBIDDEN.getStatusCode(),
            HttpConstants.HttpStatus.FORBIDDEN.getReasonPhrase(), headers))
        .build();
  }

}
