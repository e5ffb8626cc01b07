/*
 * Exposes Keycloak-based authentication to Mule flows as operations. authenticate and
 * token-validate first run the license check inherited from AbstractOperation. Each then builds a
 * fresh KeycloakAuthenticationDelegate from the configuration's Keycloak deployment context,
 * security manager and filter, plus the injected SSO token cache manager, and passes it the
 * request data or the token. get-access-token, get-refresh-token and get-principal skip the
 * license check. They only read properties from whatever Authentication the AuthenticationHandler
 * already holds, and return null when there is none.
 */
package cz.evtelor.mule.security.internal.operation;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.TokenCacheManager;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.internal.KeycloakAuthenticationDelegate;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.error.AuthErrorTypeProvider;
import cz.evtelor.mule.security.internal.metadata.PrincipalOutputTypeResolver;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.mule.security.internal.parameter.TokenValidationParameters;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Authentication operations class for Security Module.
 *
 */
public class AuthenticationOperations extends AbstractOperation {

  /**
   * Static and shared by every instance; it only logs delegate preparation, at debug level.
   */
  private final static Logger authenticationLogger = LoggerFactory.getLogger(AuthenticationOperations.class);

  /**
   * Resolved by the injector under the bean name ismSsoTokenCacheManager. Both authenticate and
   * validate hand this same instance to their per-call delegates instead of creating a cache
   * manager per call.
   */
  @Inject
  @Named("ismSsoTokenCacheManager")
  private TokenCacheManager ssoTokenCacheManager;

  /**
   * Authenticate operation
   *
   * @param authenticationConfig        - authentication configuration instance
   * @param authenticationParameters    - authentication parameters instance
   * @param customCorrelationId         - custom correlation ID
   * @param message                     - Mule message
   * @param variables                   - message variables
   * @param attributes                  - message attributes
   * @param handler                     - authentication handler
   * @param correlationInfo             - correlation info
   */
  @Throws(AuthErrorTypeProvider.class)
  public void authenticate(@Config AuthenticationConfig authenticationConfig,
                           @ParameterGroup(name = "Authentication Parameters") AuthenticationParameters authenticationParameters,
                           @Alias(value = "custom-correlation-id", description = "Custom correlation ID to override the default correlationId") @Optional String customCorrelationId,
                           @Alias(value = "message", description = "Message. Defaults to #[message]") @Optional(defaultValue = "#[message]") Object message,
                           @Alias(value = "variables", description = "Flow variables. Defaults to #[vars]") @Optional(defaultValue = "#[vars]") Map<String, Object> variables,
                           @Alias(value = "attributes", description = "Message attributes. Defaults to #[attributes]") @Optional(defaultValue = "#[attributes]") Object attributes,
                           AuthenticationHandler handler, CorrelationInfo correlationInfo) {

    // The license check runs before any input is examined. GenericSecurityException must be
    // unchecked, since this method declares no throws clause, so a failed check propagates
    // directly as the operation's error.
    handleLicense();

    try {
      // Attributes must come from an HTTP listener. Null yields SEC_ANY_002 and any other type
      // yields SEC_ANY_003. The null test comes first so a missing value gets its own code instead
      // of falling into the type check.
      if (attributes == null) {
        throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_002,
            "Missing request attributes in the incoming message. Do you have http:listener before?");
      } else if (!(attributes instanceof HttpRequestAttributes)) {
        throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_003,
            "Bad request attributes. It is expected that attributes are instance of HttpRequestAttributes.");
      }

      // A new delegate is created per call. The four setters run before authenticate so the
      // delegate already holds the deployment context, security manager, filter and token cache
      // manager when authentication starts.
      KeycloakAuthenticationDelegate securityDelegate = new KeycloakAuthenticationDelegate();
      securityDelegate.setDeploymentContext(authenticationConfig
          .getKeycloakSecurity()
          .getDeploymentContext());
      securityDelegate.setSecurityManager(authenticationConfig.getSecurityManager());
      securityDelegate.setKeycloakFilter(authenticationConfig
          .getKeycloakSecurity()
          .getKeycloakFilter());
      securityDelegate.setTokenCacheManager(ssoTokenCacheManager);
      authenticationLogger.debug("Authentication delegate prepared:" + securityDelegate);
      // The correlation ID passed on is the custom one when given, otherwise the event's own. With
      // customCorrelationId null and event ID X, X is used; with customCorrelationId "req-42",
      // "req-42" is used whatever X is.
      securityDelegate.authenticate(authenticationConfig,
          authenticationParameters, variables,
          (HttpRequestAttributes)attributes, handler,
          (customCorrelationId == null) ? correlationInfo.getCorrelationId() : customCorrelationId);
    } catch (UnknownAuthenticationTypeException e) {
      // The UnknownAuthenticationTypeException raised inside the try is rethrown as a
      // GENERIC_SECURITY GenericSecurityException, keeping the original exception as its cause.
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, e);
    }

  }

  /**
   * Gets performed authentication access token, if present.
   *
   * @param handler - authentication handler
   * @return String with access token value
   */
  @Throws(AuthErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_LITE)
  @MediaType(value = MediaType.ANY, strict = false)
  @Alias(value = "get-access-token", description = "Gets access token from the current authentication if present")
  public String getAccessToken(AuthenticationHandler handler) {
    // Returns null both when the handler holds no authentication and when its properties map is
    // null. Otherwise it returns the value under keycloak.access.token, which is null if the key
    // is absent. That value must be a String, or the cast throws ClassCastException.
    java.util.Optional<Authentication> authentication = handler.getAuthentication();
    if ((authentication.isPresent()) && (authentication.get().getProperties() != null)) {
      return (String)authentication.get().getProperties().get("keycloak.access.token");
    } else {
      return null;
    }
  }

  /**
   * Gets performed authentication refresh token, if present.
   *
   * @param handler - authentication handler
   * @return String with refresh token value
   */
  @Throws(AuthErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_LITE)
  @MediaType(value = MediaType.ANY, strict = false)
  @Alias(value = "get-refresh-token", description = "Gets refresh token from the current authentication if present")
  public String getRefreshToken(AuthenticationHandler handler) {
    // Same lookup as getAccessToken but under keycloak.refresh.token, with the same null result
    // when there is no authentication or no properties map.
    java.util.Optional<Authentication> authentication = handler.getAuthentication();
    if ((authentication.isPresent()) && (authentication.get().getProperties() != null)) {
      return (String)authentication.get().getProperties().get("keycloak.refresh.token");
    } else {
      return null;
    }
  }

  /**
   * Gets performed authentication principal (user information), if present.
   *
   * @param handler - authentication handler
   * @return Object representing principal class
   */
  @Throws(AuthErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_LITE)
  @OutputResolver(output = PrincipalOutputTypeResolver.class)
  @MediaType(value = MediaType.ANY, strict = false)
  @Alias(value = "get-principal", description = "Gets principal from the current authentication if present")
  public Object getPrincipal(AuthenticationHandler handler) {
    // The principal entry is returned uncast. PrincipalOutputTypeResolver types it as any Java
    // object, so callers receive whatever object the authentication stored under principal.
    java.util.Optional<Authentication> authentication = handler.getAuthentication();
    if ((authentication.isPresent()) && (authentication.get().getProperties() != null)) {
      return authentication.get().getProperties().get("principal");
    } else {
      return null;
    }
  }

  /**
   * Validate SSO token.
   *
   * @param authenticationConfig - {@link AuthenticationConfig} instance
   * @param validationParameters - {@link TokenValidationParameters} instance with validation parameters
   * @param token                - String with a token value
   */
  @Throws(AuthErrorTypeProvider.class)
  @Alias(value = "token-validate", description = "Validates the SSO token. Throws error type INVALID_TOKEN if the token is invalid.")
  public void validate(@Config AuthenticationConfig authenticationConfig,
                       @ParameterGroup(name = "Token Validation Parameters") TokenValidationParameters validationParameters,
                       @Alias(value = "token", description = "This is string value of the token to validate.")
                       @Content(primary = true) String token) {

    // The license check comes before the token null check, so an unlicensed call fails on the
    // license even when the token is missing.
    handleLicense();

    // The token is the primary content parameter. A null token is reported with SEC_ANY_002, the
    // same code authenticate uses for missing attributes.
    if (token == null) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_002, "Missing SSO token to verify.");
    }

    // The delegate is built exactly as in authenticate, including the shared injected token cache
    // manager; only the final call differs.
    KeycloakAuthenticationDelegate securityDelegate = new KeycloakAuthenticationDelegate();
    securityDelegate.setDeploymentContext(authenticationConfig
        .getKeycloakSecurity()
        .getDeploymentContext());
    securityDelegate.setSecurityManager(authenticationConfig.getSecurityManager());
    securityDelegate.setKeycloakFilter(authenticationConfig
        .getKeycloakSecurity()
        .getKeycloakFilter());
    securityDelegate.setTokenCacheManager(ssoTokenCacheManager);
    authenticationLogger.debug("Authentication delegate prepared:" + securityDelegate);
    // The outcome is left entirely to the delegate. This method returns nothing, so success shows
    // only as the absence of an exception.
    securityDelegate.validate(authenticationConfig, validationParameters, token);
  }
}
