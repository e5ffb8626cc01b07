/*
 * Runs the security module end to end. A MuleHost is started once with keycloak-security.xml, a
 * mocked licence helper and an ordered URL-to-role mapping bean, and every test shares the configs
 * and operations it creates. A request is built from header pairs and passed to authenticate,
 * which fills an AuthenticationHandlerRecorder; getPrincipal, getAccessToken and authorize then
 * read that recorder, so authentication has to run first. Tokens come from the test Keycloak
 * server through SecurityUtils.getToken. Keycloak's Time offset is moved forward to age them and
 * is reset in a finally block, because the offset is global to the process. Failures are checked
 * by error type and code through fails.
 */
package cz.evtelor.mule.security;

import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_ANY_001;
import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_ANY_002;
import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_ANY_003;
import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_SSO_002;
import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_SSO_005;
import static cz.evtelor.mule.security.api.SecurityErrorCode.SEC_SSO_007;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.ACCOUNT_NOT_FOUND;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.GENERIC_SECURITY;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.INVALID_TOKEN;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.MAX_CALLS_REACHED;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.NOT_PERMITTED;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.UNAUTHORIZED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.security.api.OrderedProperties;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.SecurityUtils;
import cz.evtelor.mule.security.api.UserSource;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.UnauthorizedException;
import cz.evtelor.mule.security.internal.IsmLicenseHelper;
import cz.evtelor.mule.security.internal.KeycloakAuthenticationDelegate;
import cz.evtelor.mule.security.internal.component.KeycloakAuthenticationRetryStrategy;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.config.AuthorizationConfig;
import cz.evtelor.mule.security.internal.operation.AuthenticationOperations;
import cz.evtelor.mule.security.internal.operation.AuthorizationOperations;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.mule.security.internal.parameter.AuthorizationParameters;
import cz.evtelor.mule.security.internal.parameter.TokenValidationParameters;
import cz.evtelor.stubs.host.AuthenticationHandlerRecorder;
import cz.evtelor.stubs.host.MuleHost;
import cz.evtelor.stubs.keycloak.KeycloakServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.common.util.Time;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;

/**
 * The module's jobs as the host joins them (registry bootstrap, keycloak-security.xml, configs and
 * operations), against the Keycloak stand-in, behind a passing licence helper.
 */
class SecurityModuleTest {

  /**
   * Registered under ism.licenseHelper and shared by all tests, so a test that counts incCall or
   * stubs it calls reset before counting or when it finishes.
   */
  static final IsmLicenseHelper LICENCE = mock(IsmLicenseHelper.class);
  static KeycloakServer keycloak;
  static MuleHost host;
  /**
   * All four are created once by the host in start and then reused. The authentication config
   * turns on the token cache for realm demo, and the Basic caching test depends on that cache.
   */
  static AuthenticationConfig authentication;
  static AuthorizationConfig authorization;
  static AuthenticationOperations operations;
  static AuthorizationOperations authorize;

  @BeforeAll
  static void start() throws Exception {
    keycloak = new KeycloakServer(Path.of("src/test/resources/users.txt"), 60, 600);
    // Published as a system property before the host is built and started, so the host can find
    // the server's address.
    System.setProperty("keycloak.url", keycloak.getUrl());
    host = new MuleHost("security-test", "classpath:keycloak-security.xml");
    // The bean must be registered before start; withoutLicenceTheModuleStartIsRefused shows that a
    // host without it refuses to start.
    host.register("ism.licenseHelper", LICENCE);
    OrderedProperties mappings = new OrderedProperties();
    mappings.setProperty("/admin/**", "admin");
    mappings.setProperty("/ops/**", "operator, auditor");
    // The authorization config finds this bean by the name given in url-mappings-bean-name.
    host.register("testMappings", mappings);
    host.start();
    authentication = host.create(AuthenticationConfig.class, Map.of("enable-token-cache", true, "security-realm-name", "demo"));
    authorization = host.create(AuthorizationConfig.class, Map.of("url-mappings-bean-name", "testMappings"));
    operations = host.create(AuthenticationOperations.class, Map.of());
    authorize = host.create(AuthorizationOperations.class, Map.of());
  }

  @AfterAll
  static void stop() {
    host.close();
    keycloak.close();
  }

  /**
   * Reads the header varargs as name/value pairs, so ("Authorization", "Bearer x") adds one
   * header. An odd count fails on the last name with ArrayIndexOutOfBoundsException. The path
   * fills two constructor arguments, and the remote address is fixed.
   */
  static HttpRequestAttributes request(String method, String path, String... headers) {
    MultiMap<String, String> map = new MultiMap<>();
    for (int i = 0; i < headers.length; i += 2) {
      map.put(headers[i], headers[i + 1]);
    }
    return new HttpRequestAttributes(map, method, path, path, "127.0.0.1");
  }

  static String basic(String user, String password) {
    // Joins user and password with a colon, encodes the bytes in the platform charset and adds the
    // "Basic " prefix; substring(6) later strips that six-character prefix again.
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
  }

  /**
   * Each call gets a fresh recorder, so one request's authentication never carries over into the
   * next. The host turns the map into AuthenticationParameters, and an empty map gives the
   * defaults.
   */
  static AuthenticationHandlerRecorder authenticate(Object attributes, Map<String, Object> parameters) {
    AuthenticationHandlerRecorder handler = new AuthenticationHandlerRecorder(host);
    operations.authenticate(authentication, host.create(AuthenticationParameters.class, parameters), "test", null,
        new HashMap<>(), attributes, handler, null);
    return handler;
  }

  static String token(String realm, String user, String password) throws Exception {
    // Returns only the access token string of the response, fetched for the "default" user source
    // in the given realm.
    return SecurityUtils.getToken(user, password, "default", deployment(realm), null, "test").getToken();
  }

  /** The adapter deployment of the test client in a realm of the stand-in. */
  static KeycloakDeployment deployment(String realm) {
    // Builds a public client named mule-app with sslRequired none, so the plain-HTTP server URL is
    // accepted.
    AdapterConfig config = new AdapterConfig();
    config.setRealm(realm);
    config.setAuthServerUrl(keycloak.getUrl());
    config.setResource("mule-app");
    config.setPublicClient(true);
    config.setSslRequired("none");
    return KeycloakDeploymentBuilder.build(config);
  }

  /**
   * assertThrows also accepts subclasses, so callers can cast the result to UnauthorizedException.
   * Type and code must both match exactly.
   */
  static GenericSecurityException fails(SecurityModuleError type, SecurityErrorCode code, Executable executable) {
    GenericSecurityException e = assertThrows(GenericSecurityException.class, executable);
    assertEquals(type, e.getType());
    assertEquals(code, e.getErrorCode());
    return e;
  }

  static String session(String token) throws Exception {
    // Two tokens with equal session state come from the same login session, which is how a refresh
    // is told apart from a new login.
    return SecurityUtils.parseToken(token, AccessToken.class).getSessionState();
  }

  @Test
  void bearerTokenSetsPrincipalAndAuthorities() throws Exception {
    // After the reset the count covers only this test: one authenticate plus one authorize gives
    // two incCall calls. The token fetch, getPrincipal and getAccessToken add none.
    reset(LICENCE);
    String token = token("demo", "jdoe", "secret");
    AuthenticationHandlerRecorder handler = authenticate(request("GET", "/api", "Authorization", "Bearer " + token), Map.of());
    Authentication result = handler.getAuthentication().get();
    assertEquals("jdoe", operations.getPrincipal(handler).toString());
    assertEquals(token, operations.getAccessToken(handler));
    // A bearer request brings no refresh token, so none is recorded.
    assertNull(operations.getRefreshToken(handler));
    authorize.authorize(authorization, new AuthorizationParameters(), request("GET", "/admin/users"), handler);
    verify(LICENCE, times(2)).incCall();
    assertEquals("jdoe", ((java.security.Principal) result.getPrincipal()).getName());
  }

  @Test
  void basicCredentialsAreExchangedCachedAndRefreshed() throws Exception {
    HttpRequestAttributes request = request("GET", "/api", "Authorization", basic("jdoe", "secret"));
    AuthenticationHandlerRecorder first = authenticate(request, Map.of());
    String access = operations.getAccessToken(first);
    assertEquals("jdoe", operations.getPrincipal(first).toString());
    // A second identical Basic request gets the same access token back, so the credential exchange
    // was served from the cache.
    assertEquals(access, operations.getAccessToken(authenticate(request, Map.of())));
    // With the clock 120 seconds ahead the cached token counts as stale. The next request must
    // then get a new token in the same session, that is a refresh and not a fresh login.
    Time.setOffset(120);
    try {
      AuthenticationHandlerRecorder refreshed = authenticate(request, Map.of());
      assertNotEquals(access, operations.getAccessToken(refreshed));
      assertEquals(session(access), session(operations.getAccessToken(refreshed)));
    } finally {
      Time.setOffset(0);
    }
    // The TENANT_USER_SOURCE header selects the medea source. The principal comes back as
    // medea_jnovak, and a refresh token is recorded.
    AuthenticationHandlerRecorder medea = authenticate(request("GET", "/api", "Authorization", basic("jnovak", "heslo"),
        "TENANT_USER_SOURCE", "medea"), Map.of());
    assertEquals("medea_jnovak", operations.getPrincipal(medea).toString());
    assertTrue(operations.getRefreshToken(medea) != null);
  }

  @Test
  void failedCredentialsAndTokensAreUnauthorized() throws Exception {
    UnauthorizedException wrong = (UnauthorizedException) fails(UNAUTHORIZED, SEC_ANY_001,
        () -> authenticate(request("GET", "/api", "Authorization", basic("jdoe", "wrong")), Map.of()));
    // A wrong password gives an error message whose attributes hold a 401 listener response with a
    // Basic challenge for realm demo.
    HttpListenerResponseAttributes response = (HttpListenerResponseAttributes) wrong.getErrorMessage().getAttributes().getValue();
    assertEquals(401, response.getStatusCode());
    assertEquals("Basic realm=\"demo\"", response.getHeaders().get("WWW-Authenticate"));
    // System.err is swapped to capture the output of log-failed-tokens and restored in finally, so
    // later tests still print normally.
    PrintStream err = System.err;
    ByteArrayOutputStream audit = new ByteArrayOutputStream();
    System.setErr(new PrintStream(audit, true));
    try {
      fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api", "Authorization", basic("jdoe", "wrong")),
          Map.of("log-failed-tokens", true)));
    } finally {
      System.setErr(err);
    }
    assertTrue(audit.toString().contains("Basic authentication failed"), audit.toString());
    // The log must name the failure but must not contain the encoded credentials.
    assertFalse(audit.toString().contains(basic("jdoe", "wrong").substring(6)), audit.toString());
    fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api", "Authorization", basic("nobody", "x")), Map.of()));
    // With disable-basic-auth, even valid credentials are refused with the same code.
    fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api", "Authorization", basic("jdoe", "secret")),
        Map.of("disable-basic-auth", true)));
    String token = token("demo", "jdoe", "secret");
    // An hour later the bearer token has expired and is refused.
    Time.setOffset(3600);
    try {
      fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api", "Authorization", "Bearer " + token), Map.of()));
    } finally {
      Time.setOffset(0);
    }
    // A token with valid claims but the wrong signature is refused, and so is a genuine token from
    // realm other.
    fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api", "Authorization", "Bearer " + forged()), Map.of()));
    fails(UNAUTHORIZED, SEC_ANY_001,
        () -> authenticate(request("GET", "/api", "Authorization", "Bearer " + token("other", "jdoe", "secret")), Map.of()));
  }

  @Test
  void realmOverrideAuthenticatesInTheOtherRealm() throws Exception {
    Map<String, Object> other = Map.of("realm-name-override", "other");
    HttpRequestAttributes bearer = request("GET", "/api", "Authorization", "Bearer " + token("other", "jdoe", "secret"));
    assertEquals("jdoe", operations.getPrincipal(authenticate(bearer, other)).toString());
    String access = operations.getAccessToken(authenticate(request("GET", "/api", "Authorization", basic("jdoe", "secret")), other));
    // The issuer of the exchanged token shows that the Basic login took place in realm other.
    assertEquals(keycloak.getUrl() + "/realms/other", SecurityUtils.parseToken(access, AccessToken.class).getIssuer());
    // An override to realm none refuses the token that realm other accepted.
    fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(bearer, Map.of("realm-name-override", "none")));
  }

  @Test
  void missingHeaderOptionsAndAnonymousFallback() {
    UnauthorizedException missing = (UnauthorizedException) fails(UNAUTHORIZED, SEC_ANY_001,
        () -> authenticate(request("GET", "/api"), Map.of()));
    assertTrue(missing.getMessage().contains("Missing security header."));
    // Turning off fail-on-missing-header alone still fails with the same code. Only with
    // use-anonymous-fallback added is the anonymous principal set, and OPTIONS passes without
    // recording any authentication.
    fails(UNAUTHORIZED, SEC_ANY_001, () -> authenticate(request("GET", "/api"), Map.of("fail-on-missing-header", false)));
    assertFalse(authenticate(request("OPTIONS", "/api"), Map.of()).getAuthentication().isPresent());
    AuthenticationHandlerRecorder anonymous = authenticate(request("GET", "/api"),
        Map.of("fail-on-missing-header", false, "use-anonymous-fallback", true));
    assertEquals("anonymousUser", anonymous.getAuthentication().get().getPrincipal());
    // The anonymous principal is still refused on an admin path.
    fails(NOT_PERMITTED, SEC_ANY_003,
        () -> authorize.authorize(authorization, new AuthorizationParameters(), request("GET", "/admin/x"), anonymous));
  }

  @Test
  void requestAttributesMustBeHttp() {
    // Null input and wrong-typed input give different codes. Null attributes to authenticate give
    // SEC_ANY_002 and a String gives SEC_ANY_003; a null token to validate gives SEC_ANY_002, and
    // null attributes to authorize give SEC_ANY_003.
    fails(GENERIC_SECURITY, SEC_ANY_002, () -> authenticate(null, Map.of()));
    fails(GENERIC_SECURITY, SEC_ANY_003, () -> authenticate("not http", Map.of()));
    fails(GENERIC_SECURITY, SEC_ANY_002, () -> operations.validate(authentication, new TokenValidationParameters(), null));
    fails(GENERIC_SECURITY, SEC_ANY_003, () -> authorize.authorize(authorization, new AuthorizationParameters(), null,
        new AuthenticationHandlerRecorder(host)));
  }

  @Test
  void tokenValidation() throws Exception {
    String token = token("demo", "jdoe", "secret");
    // Default parameters accept the token. Naming realm demo and client mule-app still accepts it
    // but refuses a token from realm other.
    operations.validate(authentication, new TokenValidationParameters(), token);
    TokenValidationParameters demo = host.create(TokenValidationParameters.class, Map.of("realm-name", "demo", "client-id", "mule-app"));
    operations.validate(authentication, demo, token);
    fails(INVALID_TOKEN, SEC_SSO_007, () -> operations.validate(authentication, demo, token("other", "jdoe", "secret")));
    // the stand-in's tokens name no audience, so a delegate asked for the audience check refuses them
    KeycloakAuthenticationDelegate delegate = new KeycloakAuthenticationDelegate();
    // A delegate built directly, outside the host, accepts the token while verify-audience is off,
    // so turning on that flag is the only change behind the refusal below.
    delegate.validate(authentication, demo, token);
    TokenValidationParameters audience = host.create(TokenValidationParameters.class,
        Map.of("realm-name", "demo", "client-id", "mule-app", "verify-audience", true));
    fails(INVALID_TOKEN, SEC_SSO_007, () -> delegate.validate(authentication, audience, token));
    fails(INVALID_TOKEN, SEC_SSO_007, () -> operations.validate(authentication, demo, forged()));
    // Blank and malformed strings get the same INVALID_TOKEN code as a bad signature.
    fails(INVALID_TOKEN, SEC_SSO_007, () -> operations.validate(authentication, demo, " "));
    fails(INVALID_TOKEN, SEC_SSO_007, () -> operations.validate(authentication, new TokenValidationParameters(), "not.a-token"));
  }

  @Test
  void authorizationByUrlMappingsAndRequiredAuthorities() throws Exception {
    // jdoe holds admin; the medea user medea_jnovak does not.
    AuthenticationHandlerRecorder admin = authenticate(request("GET", "/api", "Authorization", basic("jdoe", "secret")), Map.of());
    AuthenticationHandlerRecorder user = authenticate(request("GET", "/api", "Authorization", basic("jnovak", "heslo"),
        "TENANT_USER_SOURCE", "medea"), Map.of());
    AuthorizationParameters none = new AuthorizationParameters();
    authorize.authorize(authorization, none, request("GET", "/admin/users"), admin);
    authorize.authorize(authorization, none, request("GET", "/public"), user);
    fails(NOT_PERMITTED, SEC_ANY_003, () -> authorize.authorize(authorization, none, request("GET", "/admin/users"), user));
    // jdoe is refused on /ops/x because the mapping asks for operator or auditor there.
    fails(NOT_PERMITTED, SEC_ANY_003, () -> authorize.authorize(authorization, none, request("GET", "/ops/x"), admin));
    // With required-authorities operator,user the medea user is admitted to /ops/x. With operator
    // alone, jdoe is refused on /public, a path the mapping leaves open, so the parameter can
    // refuse on its own.
    authorize.authorize(authorization, host.create(AuthorizationParameters.class, Map.of("required-authorities", "operator,user")),
        request("GET", "/ops/x"), user);
    fails(NOT_PERMITTED, SEC_ANY_003, () -> authorize.authorize(authorization,
        host.create(AuthorizationParameters.class, Map.of("required-authorities", "operator")), request("GET", "/public"), admin));
    // OPTIONS is admitted with an empty recorder, but the same empty recorder is refused on
    // /public.
    authorize.authorize(authorization, none, request("OPTIONS", "/admin/users"), new AuthenticationHandlerRecorder(host));
    fails(NOT_PERMITTED, SEC_ANY_003, () -> authorize.authorize(authorization, none, request("GET", "/public"),
        new AuthenticationHandlerRecorder(host)));
  }

  @Test
  void securityUtilsTokensAndUsers() throws Exception {
    KeycloakDeployment demo = deployment("demo");
    // The refresh keeps the session of the original medea login.
    AccessTokenResponse medea = SecurityUtils.getToken("jnovak", "heslo", demo, UserSource.MEDEA, "c");
    AccessTokenResponse refreshed = SecurityUtils.refreshToken(medea.getRefreshToken(), demo, UserSource.MEDEA, "c");
    assertEquals(session(medea.getToken()), session(refreshed.getToken()));
    // jnovak exists only under the medea source, so the DEFAULT source finds no account. A wrong
    // password with no source gives SEC_SSO_005, and the message carries the server's
    // invalid_grant error.
    fails(ACCOUNT_NOT_FOUND, SEC_SSO_002, () -> SecurityUtils.getToken("jnovak", "heslo", demo, UserSource.DEFAULT, "c"));
    assertTrue(fails(GENERIC_SECURITY, SEC_SSO_005, () -> SecurityUtils.getToken("jdoe", "x", demo, null, "c"))
        .getMessage().contains("invalid_grant"));
    // The admin client is used for user lookups and is closed at the end of the test.
    Keycloak admin = Keycloak.getInstance(keycloak.getUrl(), "demo", "jdoe", "secret", "admin-cli");
    // Searching for JNovak with the medea source finds medea_jnovak, so the lookup does not depend
    // on letter case.
    assertEquals("medea_jnovak", SecurityUtils.findUser(admin, "demo", "JNovak", UserSource.MEDEA).toRepresentation().getUsername());
    // the search for jdoe also finds jdoe_svc, an account without principal_username
    assertEquals("jdoe", SecurityUtils.findUser(admin, "demo", "jdoe", null).toRepresentation().getUsername());
    // An unknown name gives ACCOUNT_NOT_FOUND with SEC_SSO_002.
    fails(ACCOUNT_NOT_FOUND, SEC_SSO_002, () -> SecurityUtils.findUser(admin, "demo", "nobody", null));
    admin.close();
  }

  @Test
  void everyOperationCountsALicenceCall() throws Exception {
    // Every incCall now throws. Even OPTIONS, which otherwise passes without a header, fails with
    // MAX_CALLS_REACHED, and validate fails on the licence before it judges the token "x".
    doThrow(new MaxCallsReachedException("limit")).when(LICENCE).incCall();
    try {
      fails(MAX_CALLS_REACHED, SEC_ANY_001, () -> authenticate(request("OPTIONS", "/api"), Map.of()));
      fails(MAX_CALLS_REACHED, SEC_ANY_001, () -> operations.validate(authentication, new TokenValidationParameters(), "x"));
      fails(MAX_CALLS_REACHED, SEC_ANY_001, () -> authorize.authorize(authorization, new AuthorizationParameters(),
          request("OPTIONS", "/api"), new AuthenticationHandlerRecorder(host)));
    } finally {
      // Reset in finally so that later tests do not inherit the throwing stub.
      reset(LICENCE);
    }
  }

  @Test
  void withoutLicenceTheModuleStartIsRefused() {
    // The host is built without the configuration file or the licence bean, and try-with-resources
    // closes it after the failed start.
    try (MuleHost unlicensed = new MuleHost("unlicensed")) {
      Exception e = assertThrows(RuntimeException.class, unlicensed::start);
      assertTrue(e.getMessage().contains("ism.licenseHelper"), e.getMessage());
    }
  }

  /** A token like the stand-in's, signed with another key. */
  static String forged() throws Exception {
    // Copies the claims of a genuine token and signs them with a new 2048-bit RSA key, so only the
    // signature differs from a real token.
    AccessToken token = SecurityUtils.parseToken(token("demo", "jdoe", "secret"), AccessToken.class);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return new JWSBuilder().type("JWT").jsonContent(token).rsa256(generator.generateKeyPair().getPrivate());
  }
}
