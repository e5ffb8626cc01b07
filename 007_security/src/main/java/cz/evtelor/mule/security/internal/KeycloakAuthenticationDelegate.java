/*
 * Authenticates incoming Mule HTTP requests against Keycloak and records the outcome in the Mule
 * authentication handler; it also validates standalone tokens. authenticate wraps the Mule request
 * attributes as a servlet request and response and picks a path from the Authorization header. A
 * Bearer token goes straight to the Keycloak filter. Basic credentials are first exchanged for a
 * Keycloak token, optionally through the token cache, and the header is then rewritten to Bearer
 * so the same filter path runs. Success stores token properties on the authentication, and failure
 * either installs an anonymous authentication or throws UnauthorizedException carrying a ready 401
 * response message. The filter, deployment context, security manager and cache manager are
 * injected through setters and must be set before authenticate is called.
 */
package cz.evtelor.mule.security.internal;

import cz.evtelor.mule.security.api.SecurityConstants;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.SecurityUtils;
import cz.evtelor.mule.security.api.TokenCacheManager;
import cz.evtelor.mule.security.api.UserSource;
import cz.evtelor.mule.security.api.exception.CredentialsNotSetException;
import cz.evtelor.mule.security.api.exception.InvalidTokenException;
import cz.evtelor.mule.security.api.exception.UnauthorizedException;
import cz.evtelor.mule.security.internal.component.KeycloakAuthenticationRetryStrategy;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.http.HeadersRewriteRequestWrapper;
import cz.evtelor.mule.security.internal.http.HeadersRewriteResponseWrapper;
import cz.evtelor.mule.security.internal.http.MuleHttpListenerServletRequest;
import cz.evtelor.mule.security.internal.http.MuleHttpListenerServletResponse;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.mule.security.internal.parameter.TokenValidationParameters;
import cz.evtelor.mule.security.internal.spring.SpringAuthenticationAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.OIDCAuthenticationError;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.adapters.spi.AuthenticationError;
import org.keycloak.adapters.springsecurity.facade.SimpleHttpFacade;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.Base64;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Handle for Keycloak authorization for both Basic and Bearer authorization types.
 * 
 */
public class KeycloakAuthenticationDelegate {

    /**
     * Dedicated audit channel that receives every success and failure record, plus the failed
     * token or user name when token logging is switched on.
     */
    private static final Logger auditLog = LoggerFactory.getLogger("SECURITY_AUDIT");
    private static final Logger log = LoggerFactory.getLogger(KeycloakAuthenticationDelegate.class);
            
    /**
     * Performs the actual token check in authenticateRequest; both the Bearer and the Basic paths
     * end up calling it.
     */
    private KeycloakAuthenticationProcessingFilter keycloakFilter;
    /**
     * Resolves the realm deployment for the Basic path, which needs it to request and refresh
     * tokens.
     */
    private AdapterDeploymentContext deploymentContext;
    /**
     * Supplies the provider names passed with every setAuthentication call.
     */
    private org.mule.runtime.core.api.security.SecurityManager securityManager;
    /**
     * Only read when the configuration enables the token cache.
     */
    private TokenCacheManager tokenCacheManager;

    /**
     * Deployments built by validate, keyed by buildDeploymentKey so each realm, client and
     * audience-check setting is built only once; concurrent callers for a new key may each build
     * one, and the last put is kept.
     */
    private final Map<String, KeycloakDeployment> deployments = new ConcurrentHashMap<>();

    /**
     * Authenticate the request and handle the result.
     * 
     * @param config
     *            configuration
     * @param parameters
     *            parameters
     * @param otherParameters 
     *            additional parameters
     * @param attributes
     *            request attributes
     * @param authenticationHandler
     *            authentication handler
     * @param correlationId
     *            correlation ID sent with the token requests
     * @throws UnknownAuthenticationTypeException
     *             if the authentication type cannot be determined
     */
    public void authenticate(final AuthenticationConfig config, final AuthenticationParameters parameters,
            Map<String, Object> otherParameters, final HttpRequestAttributes attributes, 
                    final AuthenticationHandler authenticationHandler, 
                    final String correlationId) throws UnknownAuthenticationTypeException {
        // a request sees only its own authentication, not the one a previous request left on this thread
        SecurityContextHolder.clearContext();
        // Looked up without regard to case; null selects the missing-header branch at the end of
        // this method.
        final String authorizationHeader = SecurityUtils.getHeaderIgnoreCase(attributes, "Authorization");
        if (log.isDebugEnabled()) {
            log.debug("Authorization header present: " + (authorizationHeader != null));
        }

        // Header-rewritable wrappers let this method add override headers and later replace
        // Authorization without touching the Mule attributes.
        final HeadersRewriteRequestWrapper request = new HeadersRewriteRequestWrapper(new MuleHttpListenerServletRequest(attributes,
                SecurityUtils.getDefaultEncoding()));
        final HeadersRewriteResponseWrapper response = new HeadersRewriteResponseWrapper(new MuleHttpListenerServletResponse(attributes,
                SecurityUtils.getDefaultEncoding()));
               
        // The overrides travel as request headers on the wrapper that both deployment resolution
        // and the Keycloak filter receive; blank values add nothing.
        if (parameters.getRealmNameOverride() != null && !parameters.getRealmNameOverride().isEmpty()) {
            request.putHeader("HEADER_REALM_OVERRIDE", parameters.getRealmNameOverride());
        }
        if (parameters.getClientIdOverride() != null && !parameters.getClientIdOverride().isEmpty()) {
            request.putHeader("HEADER_CLIENT_ID_OVERRIDE", parameters.getClientIdOverride());
        }
        // The check comes after the override headers are set but before any header check, so a
        // preflight request without credentials returns with no authentication and no error.
        if (HttpConstants.Method.OPTIONS.name().equalsIgnoreCase(request.getMethod()) ) {
            //OPTIONS requests are not authenticated
            return;
        }
        if (authorizationHeader != null) {
            // The Bearer path produces no token response, so handleAuthenticationSuccess takes the
            // security-context branch.
            if (SecurityUtils.isBearerTokenRequest(authorizationHeader)) {
                try {
                    final Authentication authentication = authenticateRequest(request, response, authenticationHandler);
                    handleAuthenticationSuccess(authentication, request, attributes, null, authenticationHandler);
                } catch (UnauthorizedException e) {
                    // Failed-token logging is on when the system property is present with any
                    // value, or when the parameters ask for it; the Bearer record includes the raw
                    // token.
                    if (System.getProperty("evtelor.mule.sso.token.logging") != null 
                            || parameters.isLogFailedTokens()) {
                        auditLog.error("Bearer authentication failed: {}\nToken:{}", 
                                ExceptionUtils.getRootCauseMessage(e), 
                                SecurityUtils.getBearerToken(authorizationHeader, "N/A"));
                    }           
                    handleAuthenticationFailure(config, parameters, request, attributes, e, false, authenticationHandler);
                }
            } else if (SecurityUtils.isBasicAuthRequest(authorizationHeader) && !parameters.isDisableBasicAuth()) {
                // Kept outside the inner try so the audit record at the end can name the user even
                // when the token fetch fails.
                String userName = "N/A";
                try {
                    // A well-formed header splits into exactly two parts, for example "Basic" and
                    // the Base64 payload.
                    final String[] authParts = authorizationHeader.trim().split("\\s+");
                    if (authParts == null || authParts.length != 2) {
                        // This call always throws UnauthorizedException here (isHeaderMissing is
                        // false), so the method does not go on to read authParts[1]; the catch
                        // below then handles that exception.
                        handleAuthenticationFailure(config, parameters, request, attributes, null, false, authenticationHandler);
                    }

                    final SimpleHttpFacade facade = new SimpleHttpFacade(request, response);
                    final KeycloakDeployment deployment = deploymentContext.resolveDeployment(facade);
                    // The tenant user source comes from a request header; without it the default
                    // source name in lower case is used.
                    final String userSourceHeader = request.getHeader("TENANT_USER_SOURCE");
                    final String userSourceName = userSourceHeader == null ? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase() : userSourceHeader;
                    final UserSource userSource = UserSource.getOrThrow(userSourceName);
                    AccessTokenResponse keycloakToken = null;          
                    
                    try {
                        // Splits on every colon and drops trailing empty parts, so "alice:pa:ss"
                        // gives three parts and "alice:" gives only one.
                        final String[] credentials = new String(Base64.decode(authParts[1]), 
                                "UTF-8").split(":");
                        userName = credentials[0];
                        
                        // The cache key is the whole Authorization header, so the same user with a
                        // different password is a different entry; the lambda is what the cache
                        // manager calls to refresh an entry using its refresh token.
                        if (config.isEnableTokenCache()) {
                            try {
                                keycloakToken = tokenCacheManager.get(config.getCacheName(), 
                                        authorizationHeader,
                                        userSource,
                                        deployment.getRealm(),
                                        refreshToken -> {
                                            try {
                                                return SecurityUtils.refreshToken(refreshToken,
                                                        deployment, 
                                                        userSource,
                                                        new KeycloakAuthenticationRetryStrategy(),
                                                        config.getConnectionTimeout(), 
                                                        config.getReadTimeout(),
                                                        correlationId);
                                            } catch (IOException e) {
                                                // The lambda cannot throw a checked IOException, so
                                                // it is wrapped; the catch below turns any cache
                                                // failure into a warning.
                                                throw new UncheckedIOException(e);
                                            }
                                        });
                            } catch (Exception e) {
                                // A cache failure is not fatal: keycloakToken stays null and a
                                // fresh token is requested below.
                                log.warn("Failed to use SSO token cache", e);
                            }
                        } 
                        
                        // Reached on a cache miss, a cache failure or when caching is off.
                        if (keycloakToken == null) {
                            // Needed because passwords may contain colons; a header with no
                            // password part makes this throw, which the catch below turns into
                            // CredentialsNotSetException.
                            final String password = extractPassword(credentials);
                            keycloakToken = SecurityUtils.getToken(credentials[0],
                                    password,
                                    userSource.name().toLowerCase(),
                                    deployment,
                                    new KeycloakAuthenticationRetryStrategy(),
                                    config.getConnectionTimeout(),
                                    config.getReadTimeout(),
                                    correlationId);
                        }
                        
                    } catch (Exception e) {
                        // Every failure to obtain a token, including bad Base64 and unknown users,
                        // surfaces as CredentialsNotSetException and is routed to the failure
                        // handler below.
                        throw new CredentialsNotSetException(SecurityErrorCode.SEC_ANY_001, MessageFormat.format("Error while fetching token. {0}", e.getMessage()), e);
                    }                    
                    
                    // publish the request as "Bearer" request
                    request.putHeader("Authorization", "Bearer " + keycloakToken.getToken());
                    // Runs the rewritten request through the same Keycloak filter as a Bearer
                    // request.
                    final Authentication authentication = authenticateRequest(request, response, authenticationHandler);                   
                    
                    // Storing happens only after the token has authenticated, so a token the
                    // filter rejects is never cached.
                    if (config.isEnableTokenCache()) {
                        try {
                            tokenCacheManager.store(config.getCacheName(),
                                    authorizationHeader,
                                    keycloakToken,
                                    userSource,
                                    deployment.getRealm());
                        } catch (Exception e) {
                            log.warn("Failed to store token to the SSO token cache", e);
                        }
                    }
                    
                    // Passing the token response makes the success handler add both access and
                    // refresh tokens to the authentication properties.
                    handleAuthenticationSuccess(authentication, request, attributes, keycloakToken, authenticationHandler);
                } catch (UnauthorizedException | CredentialsNotSetException e) {
                    // Unlike the Bearer branch, only the user name is logged, never the password.
                    if (System.getProperty("evtelor.mule.sso.token.logging") != null 
                            || parameters.isLogFailedTokens()) {
                        auditLog.error("Basic authentication failed: {}\nUser name:{}", 
                                ExceptionUtils.getRootCauseMessage(e), 
                                userName); 
                    }
                    handleAuthenticationFailure(config, parameters, request, attributes, e, false, authenticationHandler);
                }
            } else {
                // Any other scheme, or Basic while Basic auth is disabled, fails with no cause.
                handleAuthenticationFailure(config, parameters, request, attributes, null, false, authenticationHandler);
            }
        } else {
            // Missing header: either reject at once with a 401 response, or hand over to the
            // failure handler with isHeaderMissing set so it may fall back to an anonymous
            // authentication.
            if (parameters.isFailOnMissingHeader()) {
                auditLog.error("Authentication failure for request {} from {}: {}", 
                        request.getRequestURI(), 
                        SecurityUtils.getRemoteAddress(attributes), 
                        "Missing security header.");
                // Thrown directly rather than through handleAuthenticationFailure, so the
                // anonymous fallback is never tried in this mode.
                throw new UnauthorizedException(SecurityErrorCode.SEC_ANY_001, 
                        MessageFormat.format("Authentication failure for request {0} from {1}: {2}", 
                                request.getRequestURI(), SecurityUtils.getRemoteAddress(attributes), 
                                "Missing security header."), 
                        buildUnauthorizedResponse(config.getRealmName(), request.getAttribute(AuthenticationError.class.getName()) == null ? null : (AuthenticationError) request.getAttribute(AuthenticationError.class.getName())));
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Missing Authorization header. This means that later on your identity cannot be verified. As a result, calling secured methods will result in Access Denied." );
                }
                // isHeaderMissing true is the only case in which handleAuthenticationFailure can
                // return normally.
                handleAuthenticationFailure(config, parameters, request, attributes, null, true, authenticationHandler);
            }
        }
    }
    
    /**
     * Validate token without authentication against security provider or source.
     * 
     * @param config
     *            configuration
     * @param parameters
     *            parameters
     * @param tokenValue
     *            token value
     * @throws InvalidTokenException
     *             if token validation fails
     */
    public void validate(final AuthenticationConfig config, final TokenValidationParameters parameters, final String tokenValue) {
        // Blank input fails before any parsing or deployment lookup.
        if (StringUtils.isBlank(tokenValue)) {
            throw new InvalidTokenException(SecurityErrorCode.SEC_SSO_007, MessageFormat.format("Token verification failure: {0}", "Token cannot be empty!"));
        }
        
        String realmName = parameters.getRealmName();
        String clientId = parameters.getClientId();
        
        // A realm or client left blank is read from the token itself; both blank means both are
        // detected from one parse.
        if (StringUtils.isBlank(realmName) || StringUtils.isBlank(clientId)) { //Auto-detection of realm/client
            try {
                final AccessToken token = SecurityUtils.parseToken(tokenValue, AccessToken.class);
                if (StringUtils.isBlank(realmName)) {
                    final String issuer = token.getIssuer();
                    // Takes the segment after the last slash of the issuer, so an issuer ending in
                    // "/realms/demo" gives the realm "demo".
                    realmName = issuer.substring(issuer.lastIndexOf('/') + 1); 
                    if (log.isInfoEnabled()) {
                        log.info("Token validation: Auto-detected realm by AZP: {}", realmName);
                    }
                }
                if (StringUtils.isBlank(clientId)) {
                    // The client is the token's authorized party (azp).
                    clientId = token.getIssuedFor();
                    if (log.isInfoEnabled()) {
                        log.info("Token validation: Auto-detected clientId by AZP: {}", clientId);
                    }
                }
            } catch (Exception e) {
                // Any parse or detection error becomes InvalidTokenException with the same error
                // code as a failed signature check.
                if (System.getProperty("evtelor.mule.sso.token.logging") != null 
                        || parameters.isLogFailedTokens()) {
                    auditLog.error("Bearer validation failed: {}\nToken:{}", 
                            ExceptionUtils.getRootCauseMessage(e), tokenValue);
                }
                throw new InvalidTokenException(SecurityErrorCode.SEC_SSO_007, MessageFormat.format("Token verification failure: {0}", e.getLocalizedMessage()));
            }
        }
     
        // Example: realm "demo", client "portal" and audience check on give the key
        // "demo-portal-true".
        KeycloakDeployment deployment = deployments.get(buildDeploymentKey(realmName, clientId, parameters.isVerifyAudience()));
        if (null == deployment) {
            // The configuration is loaded from the classpath, for example
            // "/keycloak-demo$portal.json"; with no such file the call fails with
            // AccessDeniedException and nothing is cached.
            final InputStream resource = getClass().getResourceAsStream("/keycloak-" + realmName + "$" + clientId + ".json");
            if (resource == null) {
                throw new AccessDeniedException("Not able to find the file /keycloak-" + realmName + "$" + clientId + ".json");
            }
            // The audience flag is applied after building so that deployments differing only in
            // this flag are kept apart, matching the third part of the key.
            deployment = KeycloakDeploymentBuilder.build(resource);
            deployment.setVerifyTokenAudience(parameters.isVerifyAudience());
            deployments.put(buildDeploymentKey(realmName, clientId, parameters.isVerifyAudience()), deployment);
        }
       
        try {      
            // Verification is done locally against the deployment; no user or security provider is
            // consulted and no authentication is set.
            AdapterTokenVerifier.verifyToken(tokenValue, deployment);
        } catch (VerificationException e) {
            if (System.getProperty("evtelor.mule.sso.token.logging") != null 
                    || parameters.isLogFailedTokens()) {
                auditLog.error("Bearer validation failed: {}\nToken:{}", 
                        ExceptionUtils.getRootCauseMessage(e), tokenValue);
            }
            throw new InvalidTokenException(SecurityErrorCode.SEC_SSO_007, MessageFormat.format("Token verification failure: {0}", e.getLocalizedMessage()));
        }
    }
    
    /**
     * Rejoins everything after the user name with colons, so ["alice", "pa", "ss"] gives "pa:ss";
     * with fewer than two parts credentials[1] throws ArrayIndexOutOfBoundsException.
     */
    private String extractPassword(final String[] credentials) {
        if (credentials.length > 2) {
            return String.join(":", Arrays.copyOfRange(credentials, 1, credentials.length));
        }
        return credentials[1];
    }

    /**
     * Runs the Keycloak filter on the wrapped request, installs the Spring result in the Mule
     * handler and returns what the handler now holds; any exception, including an empty Optional
     * from get(), is wrapped as UnauthorizedException.
     */
    private Authentication authenticateRequest(final HttpServletRequest request,
            final HttpServletResponse response, AuthenticationHandler authenticationHandler) throws UnauthorizedException {
        try {
            final org.springframework.security.core.Authentication authenticationRequest = keycloakFilter.attemptAuthentication(request, response);
            authenticationHandler.setAuthentication(getProviderNames(), new SpringAuthenticationAdapter(authenticationRequest));
            return authenticationHandler.getAuthentication().get();
        } catch (Exception e) { //wrap all
            throw new UnauthorizedException(SecurityErrorCode.SEC_ANY_001, "Failed to authorize the request.", e, null);
        }
    }

    /**
     * Builds a fresh list of the names of all providers registered in the security manager on each
     * call.
     */
    private List<String> getProviderNames() {
        List<String> providerNames = new ArrayList<>();
        
        securityManager.getProviders().forEach(provider -> providerNames.add(provider.getName()));
        return providerNames;
    }

    /**
     * Writes the success audit record, then enriches the authentication with token properties for
     * later use in the flow; when neither a token response nor a Keycloak security context is
     * available it stays as installed by authenticateRequest.
     */
    private void handleAuthenticationSuccess(final Authentication authentication, final HttpServletRequest request,
                                             final HttpRequestAttributes attributes, final AccessTokenResponse tokenResponse, 
                                             AuthenticationHandler authenticationHandler) 
                                                     throws UnknownAuthenticationTypeException {
        auditLog.info("Authentication success for request {}: user {} remote {}", 
                request == null ? "N/A" : request.getRequestURI(), 
                authentication.getPrincipal(), SecurityUtils.getRemoteAddress(attributes));
        
        // Basic path: both tokens come from the token response; the Bearer path passes null and
        // uses the else branch.
        if (tokenResponse != null) {
            Map<String, Object> properties = authentication.getProperties();
            if (properties == null) {
                properties = new HashMap<>();
            }
            // add keycloak access and refresh token taken from basic auth
            properties.put("keycloak.access.token", tokenResponse.getToken());
            properties.put("keycloak.refresh.token", tokenResponse.getRefreshToken());  
            properties.put("principal", authentication.getPrincipal());
            
            updateAuthentication(authenticationHandler, authentication, properties);
        } else {
            // Bearer path: the access token string is taken from the Keycloak security context
            // held as the credentials.
            if (authentication.getCredentials() instanceof KeycloakSecurityContext) {
                KeycloakSecurityContext context = (KeycloakSecurityContext) authentication.getCredentials();
                Map<String, Object> properties = authentication.getProperties();
                if (properties == null) {
                    properties = new HashMap<>();
                }
                // add keycloak access token taken from the security context
                properties.put("keycloak.access.token", context.getTokenString());
                properties.put("principal", authentication.getPrincipal());
                
                updateAuthentication(authenticationHandler, authentication, properties);
            }
        }
    }

    /**
     * setProperties returns the authentication to install, which replaces the one set earlier; on
     * failure only a warning is logged and the earlier authentication stays in place.
     */
    private void updateAuthentication(AuthenticationHandler authenticationHandler, final Authentication authentication, 
            Map<String, Object> properties) {
        try {
            Authentication updatedAuth = authentication.setProperties(properties);
            
            authenticationHandler.setAuthentication(getProviderNames(), updatedAuth);
        } catch (SecurityProviderNotFoundException | org.mule.runtime.api.security.SecurityException | UnknownAuthenticationTypeException e) {
            log.warn("Error while updating authentication object with properties.", e);
        } 
        
    }

    /**
     * Logs the failure with the root cause and any Keycloak error the filter left as a request
     * attribute, then either installs an anonymous authentication or throws UnauthorizedException
     * with a 401 response message.
     */
    private void handleAuthenticationFailure(final AuthenticationConfig config, final AuthenticationParameters parameters,
                                             final HttpServletRequest request, final HttpRequestAttributes attributes,
                                             final Exception e, final boolean isHeaderMissing, 
                                             AuthenticationHandler authenticationHandler) throws UnknownAuthenticationTypeException {
        auditLog.error("Authentication failure for request {} from {}: {} | Keycloak detailed error: {}", request == null ? "N/A" : request.getRequestURI(),
                request == null ? "N/A" : SecurityUtils.getRemoteAddress(attributes),
                e == null ? "N/A" : ExceptionUtils.getRootCauseMessage(e), 
                request.getAttribute(AuthenticationError.class.getName()) == null ? "N/A" : request.getAttribute(AuthenticationError.class.getName()));
        // The anonymous fallback applies only to a missing header; a bad or rejected token always
        // throws.
        if (isHeaderMissing && parameters.isUseAnonymousFallback()) {
            log.warn("Falling back to anonymous token. Please be careful when using anonymous fallback.");
            final Authentication authentication = createAnonymousAuthentication(parameters);
            try {
                authenticationHandler.setAuthentication(getProviderNames(), authentication);
            } catch (SecurityProviderNotFoundException | org.mule.runtime.api.security.SecurityException e2) {
                throw new UnauthorizedException(SecurityErrorCode.SEC_ANY_001, MessageFormat.format("Authentication failure for request {0}", request.getRequestURI()), e2, buildUnauthorizedResponse(config.getRealmName(), request.getAttribute(AuthenticationError.class.getName()) == null ? null : (AuthenticationError) request.getAttribute(AuthenticationError.class.getName())));
            }
        } else {
            // The cause may be null, for example for an unsupported scheme.
            throw new UnauthorizedException(SecurityErrorCode.SEC_ANY_001, MessageFormat.format("Authentication failure for request {0}", request.getRequestURI()), e, buildUnauthorizedResponse(config.getRealmName(), request.getAttribute(AuthenticationError.class.getName()) == null ? null : (AuthenticationError) request.getAttribute(AuthenticationError.class.getName())));
        }
    }

    /**
     * Builds an empty-payload message with status 401 and a WWW-Authenticate challenge; details
     * are added only when the Keycloak error is an OIDC error.
     */
    private Message buildUnauthorizedResponse(final String realmName, AuthenticationError cause) {
        OIDCAuthenticationError authError = cause != null && cause instanceof OIDCAuthenticationError ? (OIDCAuthenticationError) cause : null;
        
        // With realm "demo" the header reads Basic realm="demo"; with a null realm it stays Basic
        // realm= with no value.
        String headerValue = "Basic realm=";
        if (realmName != null) {
            headerValue = headerValue + "\"" + realmName + "\"";
        }
        final MultiMap<String, String> headers = new MultiMap<>();
        headers.put("WWW-Authenticate", headerValue);
        if (authError != null) {
            headers.put("X-OIDC-FAILURE-DETAILS", MessageFormat.format("Reason={0} Description={1}", 
                    authError.getReason(), authError.getDescription()));
        }
        // The payload is null; the response attributes carry the status, the reason phrase and the
        // headers.
        return Message.builder()
                .nullValue()
                .attributesValue(new HttpListenerResponseAttributes(HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode(), HttpConstants.HttpStatus.UNAUTHORIZED.getReasonPhrase(), headers))
                .build();
    }

    /**
     * Builds a Spring anonymous token from the configured key, principal and authorities and
     * adapts it for Mule without credentials.
     */
    private Authentication createAnonymousAuthentication(final AuthenticationParameters parameters) {
        List<GrantedAuthority> authorities = parseAuthorities(parameters.getAuthorities());
        final AnonymousAuthenticationToken authenticationRequest = new AnonymousAuthenticationToken(parameters.getKey(), 
                parameters.getPrincipal(), authorities);
               
        return new SpringAuthenticationAdapter(authenticationRequest, null);
    }

    private List<GrantedAuthority> parseAuthorities(final String authoritiesString) {
        if (StringUtils.isBlank(authoritiesString)) {
            return new ArrayList<>();
        }
        // Split on commas only, with no trimming: "ROLE_A,ROLE_B" gives two authorities, while
        // "ROLE_A, ROLE_B" keeps the leading space in the second.
        final String[] authorities = authoritiesString.split(",");
        return AuthorityUtils.createAuthorityList(authorities);
    }
    
    /**
     * Includes the audience flag so the same realm and client can hold two deployments that differ
     * only in audience checking.
     */
    private String buildDeploymentKey(final String realm, final String client, final boolean verifyAudience) {
        return realm + '-' + client + '-' + verifyAudience;
    }

    /**
     * Get Keycloak Servlet filter.
     * 
     * @return keycloak filter
     */
    public KeycloakAuthenticationProcessingFilter getKeycloakFilter() {
        return keycloakFilter;
    }

    /**
     * Set Keycloak filter.
     * 
     * @param keycloakFilter
     *            keycloak filter
     */
    public void setKeycloakFilter(KeycloakAuthenticationProcessingFilter keycloakFilter) {
        this.keycloakFilter = keycloakFilter;
    }

    /**
     * Get deployment context.
     * 
     * @return deployment context
     */
    public AdapterDeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    /**
     * Set deployment context
     * 
     * @param deploymentContext
     *            deployment context
     */
    public void setDeploymentContext(AdapterDeploymentContext deploymentContext) {
        this.deploymentContext = deploymentContext;
    }

    /**
     * Get security manager.
     * 
     * @return security manager
     */
    public org.mule.runtime.core.api.security.SecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Set security manager.
     * 
     * @param securityManager
     *            security manager
     */
    public void setSecurityManager(org.mule.runtime.core.api.security.SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Set token cache manager.
     * 
     * @param tokenCacheManager
     *            token cache manager
     */
    public void setTokenCacheManager(TokenCacheManager tokenCacheManager) {
        this.tokenCacheManager = tokenCacheManager;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists the filter, deployment context and security manager.
        StringBuilder builder = new StringBuilder();
        builder.append("KeycloakAuthenticationDelegate [keycloakFilter=");
        builder.append(keycloakFilter);
        builder.append(", deploymentContext=");
        builder.append(deploymentContext);
        builder.append(", securityManager=");
        builder.append(securityManager);
        builder.append("]");
        return builder.toString();
    }
}
