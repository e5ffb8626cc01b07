/*
 * Keycloak-backed authentication helpers for a Mule security module. They read bearer headers and
 * JWT payloads, find a Keycloak user account across user sources, request password-grant and
 * refresh-token responses from the Keycloak token endpoint, and read principals from the Spring
 * Security context or a Mule authentication handler. The token calls share one path: each public
 * getToken or refreshToken overload fills in default timeouts and a retry strategy, then hands a
 * lambda around requestPasswordToken or requestRefreshToken to that strategy. Those two methods
 * send a form POST with client credentials added by setClientCredentials and turn non-200 replies
 * into module exceptions, one of which is the retry exception type given to the strategy. User
 * lookup runs findUser, then filterUsers, which relies on matchesUsername, matchesUserSource and
 * throwDuplicateAccounts. All members are static and no mutable state is kept.
 */
package cz.evtelor.mule.security.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.DuplicateAccountsFoundException;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.KeycloakAuthenticationRetryException;
import cz.evtelor.mule.security.api.exception.NotFoundException;
import cz.evtelor.mule.security.internal.component.KeycloakAuthenticationRetryStrategy;
import cz.evtelor.mule.security.internal.spring.SpringAuthenticationAdapter;
import cz.evtelor.mule.security.internal.vo.KeycloakErrorResponseVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.OidcKeycloakAccount;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.adapters.springsecurity.facade.SimpleHttpFacade;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.common.util.Base64Url;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.jose.jws.Algorithm;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.util.JsonSerialization;
import org.mule.extension.http.api.HttpAttributes;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityUtils {

	/**
	 * Passed to every RetryStrategy.retry call in this class as the retry limit, together with
	 * KeycloakAuthenticationRetryException as the exception type.
	 */
	private static final int MAX_RETRIES = 3;
	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);
	private static final String CLASSPATH_PREFIX = "classpath:";

	/**
	 * Connect timeout in milliseconds (15 seconds), used by every overload that does not take
	 * explicit timeouts.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * In Apache HttpClient's RequestConfig, -1 leaves the socket timeout undefined, so the client
	 * or system default applies instead of a fixed read limit.
	 */
	private static final int SOCKET_TIMEOUT = -1;

	/**
	 * Type header value written into the tokens signed by encodeToken.
	 */
	public static final String JWT = "JWT";

	private SecurityUtils() {
		// private cons
	}

	/**
	 * Case-sensitive prefix test only: "Bearer abc" and even "BearerX" give true, while "bearer
	 * abc" and null give false.
	 */
	public static boolean isBearerTokenRequest(String authorizationHeader) {
		if (authorizationHeader == null) {
			return false;
		}
		return authorizationHeader.startsWith("Bearer");
	}

	/**
	 * Splits the trimmed header on runs of whitespace and requires exactly two parts, the first
	 * containing "Bearer". For example "  Bearer   abc " yields "abc", while "Bearer" alone or
	 * "Bearer a b" throws GenericSecurityException with SEC_ANY_001. A null header returns null
	 * instead of throwing.
	 */
	public static String getBearerToken(String authorizationHeader) {
		if (authorizationHeader == null) {
			return null;
		}
		String[] authParts = authorizationHeader.trim().split("\\s+");
		if (authParts == null || authParts.length != 2 || !authParts[0].contains("Bearer")) {
			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_001,
					"Header value " + authorizationHeader + " is not valid bearer authentication");
		}
		return authParts[1];
	}

	/**
	 * Lenient variant that logs any exception from the strict parser at warn level and returns
	 * defaultTokenValue instead. A null header still returns null, not the default, because the
	 * strict method returns null for it without throwing.
	 */
	public static String getBearerToken(String authorizationHeader, String defaultTokenValue) {
		String tokenString = null;
		try {
			tokenString = getBearerToken(authorizationHeader);
		} catch (Exception e) {
			LOGGER.warn("Could not get bearer token.", e);
			return defaultTokenValue;
		}
		return tokenString;
	}

	/**
	 * Same case-sensitive prefix test as isBearerTokenRequest, applied to the "Basic" scheme.
	 */
	public static boolean isBasicAuthRequest(String authorizationHeader) {
		if (authorizationHeader == null) {
			return false;
		}
		return authorizationHeader.startsWith("Basic");
	}

	/**
	 * Reads only the payload of a compact JWT: the second dot-separated part is Base64Url-decoded
	 * and bound to clazz as JSON, and the signature part, if present, is not examined. Fewer than
	 * two or more than three parts throw GenericSecurityException, and null returns null.
	 */
	public static <T> T parseToken(String tokenString, Class<T> clazz) throws IOException {
		if (tokenString == null) {
			return null;
		}
		// String.split drops trailing empty strings, so "h.p." becomes two parts and is accepted,
		// while "h" alone fails the count check.
		String[] parts = tokenString.split("\\.");
		if (parts.length < 2 || parts.length > 3) {
			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_001,
					"Parsing error");
		}
		return JsonSerialization.readValue(Base64Url.decode(parts[1]), clazz);
	}

	/**
	 * Unlike getBearerToken, this returns null rather than throwing when the Authorization header
	 * is missing, lacks the "Bearer" prefix, or does not split into exactly two
	 * whitespace-separated parts.
	 */
	public static AccessToken parseToken(HttpFacade.Request facade) throws IOException {
		String authorizationHeader = facade.getHeader("Authorization");
		if (!isBearerTokenRequest(authorizationHeader)) {
			return null;
		}
		String[] authParts = authorizationHeader.trim().split("\\s+");
		if (authParts == null || authParts.length != 2) {
			// well, bearer specified but no value
			LOGGER.warn("Found invalid Bearer header.");
			return null;
		}
		return parseToken(authParts[1], AccessToken.class);
	}

	/**
	 * Throws exception if no user was found or multiple users were found
	 */
	public static UserResource findUser(Keycloak keycloak, String realm, String username, UserSource userSource)
			throws NotFoundException, DuplicateAccountsFoundException {
		// Lowercased because filterUsers compares the name with the lowercased principal_username
		// attribute. The Keycloak search term gets the source prefix from prefixUsername, then
		// filterUsers narrows the hits to at most one account; its DuplicateAccountsFoundException
		// passes through unchanged.
		username = username.toLowerCase();
		UserRepresentation userModel = filterUsers(
				keycloak.realm(realm).users().search(prefixUsername(username, userSource)), username, userSource);
		// No match at all becomes NotFoundException SEC_SSO_002. The returned UserResource is
		// fetched again from the realm by the matched account id.
		if (userModel == null) {
			throw new NotFoundException(SecurityErrorCode.SEC_SSO_002,
					MessageFormat.format("User {0} not found in realm {1}!", username, realm));
		}
		return keycloak.realm(realm).users().get(userModel.getId());
	}

	/**
	 * Finds the user among the users supplied by the given lookup function
	 * 
	 * @param keycloakResponse returns the users matching the search string
	 */
	public static UserResource findUser(Keycloak keycloak, String realm, String username, UserSource userSource,
			Function<String, List<UserRepresentation>> keycloakResponse)
			throws NotFoundException, DuplicateAccountsFoundException {
		// Same flow as the other findUser, except the candidates come from keycloakResponse
		// applied to the prefixed username. Here realm is used only for the final resource lookup
		// and the error message.
		username = username.toLowerCase();
		UserRepresentation userModel = filterUsers(keycloakResponse.apply(prefixUsername(username, userSource)),
				username, userSource);
		if (userModel == null) {
			throw new NotFoundException(SecurityErrorCode.SEC_SSO_002,
					MessageFormat.format("User {0} not found in realm {1}!", username, realm));
		}
		return keycloak.realm(realm).users().get(userModel.getId());
	}

	/**
	 * Prefixes the username for a given user source
	 * 
	 * @return prefixed username
	 */
	private static String prefixUsername(String username, UserSource source) {
		// A null source, or one whose isCovertable() is true, leaves the name unchanged; otherwise
		// the source's prefix is prepended. With a prefix "p_", the name "alice" is searched as
		// "p_alice".
		return source != null && !source.isCovertable() ? source.getUsernamePrefix() + username : username;
	}

	/**
	 * The first stage ignores userSource: a user qualifies if its lowercased principal_username
	 * attribute equals username and its Keycloak username fits the naming rule of any UserSource
	 * value. userSource only breaks ties among several qualifying accounts, and username is
	 * expected to be lowercase already.
	 */
	public static UserRepresentation filterUsers(List<UserRepresentation> users, String username,
			UserSource userSource) throws DuplicateAccountsFoundException {
		LOGGER.debug("Filtering {} accounts matching {} with user source {} ...", users == null ? 0 : users.size(),
				username, userSource == null ? "N/A" : userSource.name());
		// A user that fits several sources appears several times; the TreeSet keyed by id
		// collapses entries with equal ids and sorts them by id before they are copied into a
		// list. The equality check comes first, so matchesUsername only runs for users whose
		// principal_username attribute is present.
		List<UserRepresentation> matchingUsers = Stream.of(UserSource.values()).flatMap(
				source -> users.stream().filter(user -> username.equals(StringUtils.lowerCase(getFirstUserAttribute("principal_username", user)))
						&& matchesUsername(user, source)))
				.distinct().collect(Collectors.collectingAndThen(
						Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(UserRepresentation::getId))),
						ArrayList::new));
		if (matchingUsers == null || matchingUsers.isEmpty()) {
			return null;
		}
		// Example: two accounts share principal_username "alice". With userSource given, only the
		// one whose user_source attribute resolves to that source is returned, and zero or two
		// such accounts end in DuplicateAccountsFoundException; with userSource null, both
		// accounts cause that exception.
		if (matchingUsers.size() > 1) {
			// more than one account was found, use user source attribute to differentiate,
			// if no user source is specified, fail
			if (userSource != null) {
				List<UserRepresentation> filteredAccounts = matchingUsers
						.stream().filter(user -> matchesUserSource(user, userSource)).collect(Collectors.toList());
				if (filteredAccounts.size() != 1) {
					// throwDuplicateAccounts always throws, so get(0) below runs only when exactly
					// one account passed the source filter.
					throwDuplicateAccounts(matchingUsers, username);
				}
				return filteredAccounts.get(0);
			} else {
				throwDuplicateAccounts(matchingUsers, username);
			}
		}
		// A single match is returned even if its user_source differs from userSource, because the
		// source check runs only for several matches.
		return matchingUsers.get(0);
	}

	/**
	 * Logs the duplicate accounts and throws exception
	 */
	private static void throwDuplicateAccounts(List<UserRepresentation> users, String username) {
		// Builds "id(username)," for each account and cuts the final character, so two accounts
		// give "id1(name1),id2(name2)". That list goes only to the debug log; the exception
		// message carries just the username.
		StringBuilder accountIdList = new StringBuilder();
		for (UserRepresentation userRepresentation : users) {
			accountIdList.append(userRepresentation.getId()).append('(').append(userRepresentation.getUsername())
					.append(')').append(',');
		}
		String accountList = accountIdList.toString().substring(0, accountIdList.length() - 1);
		LOGGER.debug("Found duplicate accounts: count {} for user name {} \nDuplicate KC IDs: {}", users.size(),
				username, accountList);
		throw new DuplicateAccountsFoundException(SecurityErrorCode.SEC_SSO_001,
				MessageFormat.format("Duplicate accounts found for username {0}", username));
	}

	/**
	 * Returns true if the user's user source matches
	 */
	private static boolean matchesUserSource(UserRepresentation user, UserSource userSource) {
		// An account without a user_source attribute counts as UserSource.DEFAULT; any other value
		// is resolved through UserSource.getOrThrow before the comparison.
		String userSourceAttribute = SecurityUtils.getFirstUserAttribute("user_source", user);
		UserSource accountSource = userSourceAttribute == null ? UserSource.DEFAULT
				: UserSource.getOrThrow(userSourceAttribute);

		return userSource.equals(accountSource);
	}

	/**
	 * Returns true if the username matches
	 */
	private static boolean matchesUsername(UserRepresentation user, UserSource userSource) {
		// Matches when the Keycloak username equals the source prefix plus the lowercased
		// principal_username, or, for a source whose isCovertable() is true, the lowercased
		// principal_username without a prefix. With prefix "p_" and attribute "Alice", "p_alice"
		// matches, and "alice" matches only for such a source.
		if (user.getUsername().equals(userSource.getUsernamePrefix()
				+ SecurityUtils.getFirstUserAttribute("principal_username", user).toLowerCase())
				|| userSource.isCovertable()
						&& user.getUsername()
								.equals(SecurityUtils.getFirstUserAttribute("principal_username", user)
										.toLowerCase())) {
			return true;
		}
		return false;
	}

	public static boolean isValidUUID(String uuid) {
		// Pattern.matches requires the whole string to fit the 8-4-4-4-12 hex layout in either
		// case, so braces, missing hyphens or surrounding spaces fail. Version and variant digits
		// are not checked.
		String regex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
		if (Pattern.matches(regex, uuid))
			return true;
		return false;
	}

	@Deprecated
	public static String getPrincipalName() {
		// Reads only Spring Security's context; "N/A" means no authentication was found.
		if (SecurityContextHolder.getContext() == null
				|| SecurityContextHolder.getContext().getAuthentication() == null) {
			return "N/A";
		}
		return SecurityContextHolder.getContext().getAuthentication().getName();
	}

	/**
	 * Try to get auth name from Spring Security context or from
	 * {@link AuthenticationHandler}
	 * 
	 * @param authenticationHandler
	 * @return principal name or N/A
	 */
	public static String getPrincipalName(AuthenticationHandler authenticationHandler) {
		// Spring Security's authentication wins, and the Mule handler is asked only when Spring
		// has none. The handler's principal must be a java.security.Principal for the cast to
		// succeed, and "N/A" is returned when neither side has an authentication.
		if (SecurityContextHolder.getContext() != null
				&& SecurityContextHolder.getContext().getAuthentication() != null) {
			return SecurityContextHolder.getContext().getAuthentication().getName();
		}
		if (authenticationHandler != null && authenticationHandler.getAuthentication().isPresent()) {
			return ((Principal) authenticationHandler.getAuthentication().get().getPrincipal()).getName();
		}
		return "N/A";
	}

	/**
	 * Try to get auth name from Spring Security context or from
	 * {@link AuthenticationHandler}
	 * 
	 * @param authenticationHandler
	 * @param defaultValue          what to return if name could not be determined
	 * @return principal name or the default value
	 */
	public static String getPrincipalName(AuthenticationHandler authenticationHandler, String defaultValue) {
		// Same lookup order as the one-argument overload, with the caller's defaultValue in place
		// of "N/A".
		if (SecurityContextHolder.getContext() != null
				&& SecurityContextHolder.getContext().getAuthentication() != null) {
			return SecurityContextHolder.getContext().getAuthentication().getName();
		}
		if (authenticationHandler != null && authenticationHandler.getAuthentication().isPresent()) {
			return ((Principal) authenticationHandler.getAuthentication().get().getPrincipal()).getName();
		}
		return defaultValue;
	}

	/**
	 * Returns the Keycloak context only for an authenticated Spring authentication whose details
	 * object is an OidcKeycloakAccount. Any other case, including a non-Keycloak authentication,
	 * gives null.
	 */
	public static KeycloakSecurityContext getCurrentKeycloakContext() {
		if (SecurityContextHolder.getContext() == null
				|| SecurityContextHolder.getContext().getAuthentication() == null
				|| !SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
			return null;
		}
		Object details = SecurityContextHolder.getContext().getAuthentication().getDetails();
		if (details == null || !(details instanceof OidcKeycloakAccount)) {
			return null;
		}
		return ((OidcKeycloakAccount) details).getKeycloakSecurityContext();
	}

	/**
	 * An IOException while decoding the payload is logged and counted as expired, so an unreadable
	 * token is treated as expired instead of failing the caller.
	 */
	public static boolean isTokenExpired(String tokenString) {
		try {
			return parseToken(tokenString, AccessToken.class).isExpired();
		} catch (IOException e) {
			LOGGER.error("Error while parsing token.");
			return true;
		}
	}

	/**
	 * Returns the first value of a multi-valued Keycloak attribute. Null comes back when the name,
	 * user, attribute map, attribute or its value list is missing or empty.
	 */
	public static String getFirstUserAttribute(String userAttributeName, UserRepresentation user) {
		if (userAttributeName == null || user == null) {
			return null;
		}
		Map<String, List<String>> attributes = user.getAttributes();
		if (attributes == null || attributes.isEmpty()) {
			return null;
		}
		List<String> values = attributes.get(userAttributeName);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	@Ignore
	public static AccessTokenResponse getToken(String username, String password, KeycloakDeployment deployment,
			UserSource userSource, String correlationId) throws IOException, GenericSecurityException {
		// Supplies a fresh KeycloakAuthenticationRetryStrategy, and the next overload adds the
		// default timeouts.
		return getToken(username, password, deployment, userSource, new KeycloakAuthenticationRetryStrategy(),
				correlationId);
	}

	public static AccessTokenResponse getToken(String username, String password, KeycloakDeployment deployment,
			UserSource userSource, RetryStrategy retryStrategy, String correlationId)
			throws IOException, GenericSecurityException {
		return getToken(username, password, deployment, userSource, retryStrategy, CONNECT_TIMEOUT, SOCKET_TIMEOUT,
				correlationId);
	}

	public static AccessTokenResponse getToken(String username, String password, KeycloakDeployment deployment,
			UserSource userSource, RetryStrategy retryStrategy, int connectTimeout, int socketTimeout,
			String correlationId) throws IOException, GenericSecurityException {
		// The enum name is lowercased to form the user-source path segment of the token URL; a
		// null source falls back to SecurityConstants.DEFAULT_USER_SOURCE.
		final String userSourceStr = userSource == null ? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase()
				: userSource.name().toLowerCase();
		if (retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		// Each IOException is wrapped in UncheckedIOException so it leaves the lambda as a runtime
		// exception. How often the request is repeated is left to the strategy, given MAX_RETRIES
		// and the retry exception type.
		return retryStrategy.retry(() -> {
			try {
				return requestPasswordToken(deployment, username, password, userSourceStr, connectTimeout, socketTimeout,
						correlationId);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, MAX_RETRIES, KeycloakAuthenticationRetryException.class);
	}

	public static AccessTokenResponse getToken(String userName, String password, HttpServletRequest request,
			HttpServletResponse response,
			AdapterDeploymentContext adapterDeploymentContext, String correlationId)
			throws IOException, GenericSecurityException {
		return getToken(userName, password, request, response, adapterDeploymentContext,
				new KeycloakAuthenticationRetryStrategy(), correlationId);
	}

	public static AccessTokenResponse getToken(String userName, String password, HttpServletRequest request,
			HttpServletResponse response,
			AdapterDeploymentContext adapterDeploymentContext, RetryStrategy retryStrategy, String correlationId)
			throws IOException, GenericSecurityException {
		return getToken(userName, password, request, response, adapterDeploymentContext, retryStrategy, CONNECT_TIMEOUT,
				SOCKET_TIMEOUT, correlationId);
	}

	public static AccessTokenResponse getToken(String userName, String password, HttpServletRequest request,
			HttpServletResponse response,
			AdapterDeploymentContext adapterDeploymentContext, RetryStrategy retryStrategy, int connectTimeout,
			int socketTimeout, String correlationId) throws IOException, GenericSecurityException {
		// The deployment is resolved per call from a SimpleHttpFacade over this servlet request
		// and response, through the adapter deployment context.
		final KeycloakDeployment deployment = adapterDeploymentContext
				.resolveDeployment(new SimpleHttpFacade(request, response));
		// The TENANT_USER_SOURCE header is used verbatim, without the lowercasing applied in the
		// enum overloads; when it is absent, the lowercased default user source is used.
		final String userSourceStr = request.getHeader("TENANT_USER_SOURCE") == null
				? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase()
				: request.getHeader("TENANT_USER_SOURCE");
		if (retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		return retryStrategy.retry(() -> {
			try {
				return requestPasswordToken(deployment, userName, password, userSourceStr, connectTimeout, socketTimeout,
						correlationId);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, MAX_RETRIES, KeycloakAuthenticationRetryException.class);
	}

	/**
	 * userSource goes into the URL exactly as given, with no default and no lowercasing.
	 */
	public static AccessTokenResponse getToken(String userName, String password, String userSource,
			KeycloakDeployment deployment, RetryStrategy retryStrategy, String correlationId) throws IOException, GenericSecurityException {
		return getToken(userName, password, userSource, deployment, retryStrategy, CONNECT_TIMEOUT, SOCKET_TIMEOUT, correlationId);
	}

	public static AccessTokenResponse getToken(String userName, String password, String userSource,
			KeycloakDeployment deployment, RetryStrategy retryStrategy, int connectTimeout, int socketTimeout,
			String correlationId) throws IOException, GenericSecurityException {
		if (retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		return retryStrategy.retry(() -> {
			try {
				return requestPasswordToken(deployment, userName, password, userSource, connectTimeout, socketTimeout,
						correlationId);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, MAX_RETRIES, KeycloakAuthenticationRetryException.class);
	}

	/**
	 * Signs the token with RS256 using the private half of a 2048-bit RSA key pair generated anew
	 * on each call, with a random UUID as key id and "JWT" as type. Only the compact JWS string is
	 * returned, not the public key.
	 */
	public static String encodeToken(AccessToken token) throws IOException, NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		KeyPair keyPair = keyGen.generateKeyPair();
		PrivateKey privateKey = keyPair.getPrivate();
		return new JWSBuilder().type(JWT).kid(UUID.randomUUID().toString()).jsonContent(token).sign(Algorithm.RS256,
				privateKey);
	}

	/**
	 * Performs one password-grant request. It throws KeycloakAuthenticationRetryException only for
	 * an SSO_ERR_001 error body, which is the exception type the callers hand to the retry
	 * strategy.
	 */
	private static AccessTokenResponse requestPasswordToken(final KeycloakDeployment deployment, String userName,
			String password, String userSource, int connectTimeout, final int socketTimeout, String correlationId)
					throws IOException, GenericSecurityException, NotFoundException, KeycloakAuthenticationRetryException {
		HttpResponse response = null;
		HttpEntity entity = null;
		// Surrounding whitespace is trimmed from the username before it is logged and sent; a null
		// username stays null.
		String keycloakUserName = userName == null ? null : userName.trim();
		// Unlike the refresh request, this URL carries the user source as an extra path segment
		// between the realm and the OpenID Connect token path, with both placeholders filled by
		// KeycloakUriBuilder.
		HttpPost post = new HttpPost(KeycloakUriBuilder.fromUri(deployment.getAuthServerBaseUrl())
				.path("/realms/{realm-name}/usersource/{user-source}/protocol/openid-connect/token")
				.build(deployment.getRealm(), userSource));
		LOGGER.debug("Keycloak call prepare: authenticator url={}, username={}, user source={}", post.getURI().toString(),
				keycloakUserName, userSource);
		// The correlation header is sent only for a non-blank id.
		if (StringUtils.isNotBlank(correlationId)) {
			post.setHeader("X-Correlation-Id", correlationId);
		}
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("grant_type", "password"));
		formparams.add(new BasicNameValuePair("username", keycloakUserName));
		formparams.add(new BasicNameValuePair("password", password));
		// Client credentials must be added before the form entity is built, because the entity is
		// created from the parameter list at that point and later additions would not be sent.
		setClientCredentials(deployment, post, formparams);

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formparams, "UTF-8");
		post.setEntity(form);

		// Uses the deployment's shared HttpClient; the timeouts apply only to this request through
		// its own HttpClientContext.
		HttpClient client = deployment.getClient();
		HttpClientContext context = HttpClientContext.create();
		final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		requestConfigBuilder.setConnectTimeout(connectTimeout);
		requestConfigBuilder.setSocketTimeout(socketTimeout);

		context.setRequestConfig(requestConfigBuilder.build());
		response = client.execute(post, context);
		int status = response.getStatusLine().getStatusCode();
		entity = response.getEntity();
		// A 404 is read as an unknown user: the entity is consumed so the connection can be
		// reused, and NotFoundException SEC_SSO_002 is thrown.
		if (status == HttpConstants.HttpStatus.NOT_FOUND.getStatusCode()) {
			EntityUtils.consumeQuietly(entity);
			throw new NotFoundException(SecurityErrorCode.SEC_SSO_002,
					MessageFormat.format("User {0} not found in realm {1}!", keycloakUserName, deployment.getRealm()));
		}
		// Any other non-200 status reads the body once as text. Only a JSON Content-Type is parsed
		// into KeycloakErrorResponseVO, compared by MIME type so that "application/json;
		// charset=UTF-8" also counts.
		if (status != HttpConstants.HttpStatus.OK.getStatusCode()) {
			String body = EntityUtils.toString(entity);
			Header responseHeader = response.getFirstHeader("Content-Type");
			if (responseHeader != null && org.apache.http.entity.ContentType.APPLICATION_JSON.getMimeType()
					.equalsIgnoreCase(org.apache.http.entity.ContentType.parse(responseHeader.getValue()).getMimeType())) {
				ObjectMapper objectMapper = new ObjectMapper();
				KeycloakErrorResponseVO errorResponse;
				try {
					errorResponse = objectMapper.readValue(body, KeycloakErrorResponseVO.class);
					LOGGER.debug("Got response from Keycloak: {}", errorResponse);
					// SSO_ERR_001, in any case, becomes the retry exception; other codes give
					// SEC_SSO_005 with "[code] message http status=N", using "N/A" for a blank
					// code. Both are thrown inside the try but are not JsonProcessingException, so
					// they pass the catch unchanged.
					if ("SSO_ERR_001".equalsIgnoreCase(errorResponse.getErrorCode())) {
						throw new KeycloakAuthenticationRetryException(
								MessageFormat.format("Must retry Keycloak authentication since we got error {0}:{1}",
										errorResponse.getErrorCode(), errorResponse.getErrorMessage()));
					} else {
						throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY,
								SecurityErrorCode.SEC_SSO_005,
								MessageFormat.format("[{0}] {1}",
										StringUtils.isBlank(errorResponse.getErrorCode()) ? "N/A"
												: errorResponse.getErrorCode(),
										errorResponse.getErrorMessage() + " http status=" + status));
					}
				} catch (JsonProcessingException e) {
					// A body that does not parse as the error JSON ends as SEC_SSO_004 carrying
					// the raw body, the same outcome as a non-JSON reply.
					LOGGER.debug("Keycloak returned unparsable response: {}", body);
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY,
							SecurityErrorCode.SEC_SSO_004, "Bad status: " + status + " Message: " + body);
				}
			} else {
				throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004,
						"Bad status: " + status + " Message: " + body);
			}
		}
		// A 200 reply without an entity gives SEC_SSO_003.
		if (entity == null) {
			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_003,
					"No Entity");
		}
		// The stream is closed in finally whether parsing succeeds or fails. An error on close is
		// ignored so it cannot replace the result or the parse exception.
		InputStream inputStream = entity.getContent();
		try {
			return JsonSerialization.readValue(inputStream, AccessTokenResponse.class);
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignored) {
				// ignore
			}
		}
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue,
			final KeycloakDeployment deployment, final UserSource userSource, String correlationId)
					throws IOException, GenericSecurityException {
		// Supplies a fresh KeycloakAuthenticationRetryStrategy, and the next overload adds the
		// default timeouts.
		return refreshToken(refreshTokenValue, deployment, userSource, new KeycloakAuthenticationRetryStrategy(),
				correlationId);
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue,
			final KeycloakDeployment deployment, final UserSource userSource, RetryStrategy retryStrategy,
			String correlationId) throws IOException, GenericSecurityException {
		return refreshToken(refreshTokenValue, deployment, userSource, retryStrategy, CONNECT_TIMEOUT, SOCKET_TIMEOUT,
				correlationId);
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue,
			final KeycloakDeployment deployment, final UserSource userSource, RetryStrategy retryStrategy,
			int connectTimeout, int socketTimeout, String correlationId) throws IOException, GenericSecurityException {
		// A null source falls back to the lowercased default user source, as in the enum-based
		// getToken.
		final String userSourceStr = userSource == null ? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase()
				: userSource.name().toLowerCase();
		if (retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		return retryStrategy.retry(() -> {
			try {
				return requestRefreshToken(deployment, refreshTokenValue, userSourceStr, connectTimeout, socketTimeout,
						correlationId);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, MAX_RETRIES, KeycloakAuthenticationRetryException.class);
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, AdapterDeploymentContext adapterDeploymentContext, String correlationId)
					throws IOException, GenericSecurityException {
		return refreshToken(refreshTokenValue, httpRequest, httpResponse, adapterDeploymentContext,
				new KeycloakAuthenticationRetryStrategy(), correlationId);
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, AdapterDeploymentContext adapterDeploymentContext,
			RetryStrategy retryStrategy, String correlationId) throws IOException, GenericSecurityException {

		return refreshToken(refreshTokenValue, httpRequest, httpResponse, adapterDeploymentContext, retryStrategy,
				CONNECT_TIMEOUT, SOCKET_TIMEOUT, correlationId);
	}

	public static AccessTokenResponse refreshToken(final String refreshTokenValue, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, AdapterDeploymentContext adapterDeploymentContext,
			RetryStrategy retryStrategy, int connectTimeout, int socketTimeout, String correlationId)
					throws IOException, GenericSecurityException {
		// Deployment and user source are derived from the servlet request the same way as in the
		// servlet-based getToken.
		final KeycloakDeployment deployment = adapterDeploymentContext
				.resolveDeployment(new SimpleHttpFacade(httpRequest, httpResponse));
		final String userSourceStr = httpRequest.getHeader("TENANT_USER_SOURCE") == null
				? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase()
				: httpRequest.getHeader("TENANT_USER_SOURCE");
		if (retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		return retryStrategy.retry(() -> {
			try {
				return requestRefreshToken(deployment, refreshTokenValue, userSourceStr, connectTimeout, socketTimeout,
						correlationId);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, MAX_RETRIES, KeycloakAuthenticationRetryException.class);
	}

	/**
	 * Performs one refresh_token grant against the realm's token endpoint. Error handling matches
	 * requestPasswordToken apart from the extra 400 branch.
	 */
	private static AccessTokenResponse requestRefreshToken(final KeycloakDeployment deployment,
			final String refreshTokenValue, final String userSource, final int connectTimeout, final int socketTimeout,
			String correlationId)
					throws IOException, GenericSecurityException, NotFoundException, KeycloakAuthenticationRetryException {
		HttpResponse response = null;
		HttpEntity entity = null;
		HttpClient client = deployment.getClient();
		HttpClientContext context = HttpClientContext.create();
		final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		requestConfigBuilder.setConnectTimeout(connectTimeout);
		requestConfigBuilder.setSocketTimeout(socketTimeout);

		context.setRequestConfig(requestConfigBuilder.build());

		URI tokenUrl = KeycloakUriBuilder.fromUri(deployment.getAuthServerBaseUrl()).path("/realms/{realm-name}/protocol/openid-connect/token")
				.build(deployment.getRealm());

		HttpPost post = new HttpPost(tokenUrl);
		if (StringUtils.isNotBlank(correlationId)) {
			post.setHeader("X-Correlation-Id", correlationId);
		}

		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("grant_type", "refresh_token"));
		formparams.add(new BasicNameValuePair("refresh_token", refreshTokenValue));
		setClientCredentials(deployment, post, formparams);
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formparams, "UTF-8");
		post.setEntity(form);
		LOGGER.debug("Refreshing token...");
		response = client.execute(post, context);
		int status = response.getStatusLine().getStatusCode();
		entity = response.getEntity();

		// A 400 reply is parsed as an OAuth2 error and reported as SEC_SSO_004 with its error
		// description. Because this runs before the generic branch, a 400 never reaches the
		// SSO_ERR_001 retry check.
		if (status == HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode()) {
			InputStream errorStream = entity.getContent();
			OAuth2ErrorRepresentation error = JsonSerialization.readValue(errorStream,
					OAuth2ErrorRepresentation.class);
			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004,
					"Bad request: " + status + " Message: " + error.getErrorDescription());
		}
		if (status != HttpConstants.HttpStatus.OK.getStatusCode()) {
			String body = EntityUtils.toString(entity);
			Header responseHeader = response.getFirstHeader("Content-Type");
			if (responseHeader != null && org.apache.http.entity.ContentType.APPLICATION_JSON.getMimeType()
					.equalsIgnoreCase(org.apache.http.entity.ContentType.parse(responseHeader.getValue()).getMimeType())) {
				ObjectMapper objectMapper = new ObjectMapper();
				KeycloakErrorResponseVO errorResponse;
				try {
					errorResponse = objectMapper.readValue(body, KeycloakErrorResponseVO.class);
					LOGGER.debug("Got response from Keycloak: {}", errorResponse);
					if ("SSO_ERR_001".equalsIgnoreCase(errorResponse.getErrorCode())) {
						throw new KeycloakAuthenticationRetryException(
								MessageFormat.format("Must retry Keycloak authentication since we got error {0}:{1}",
										errorResponse.getErrorCode(), errorResponse.getErrorMessage()));
					} else {
						throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY,
								SecurityErrorCode.SEC_SSO_005,
								MessageFormat.format("[{0}] {1}",
										StringUtils.isBlank(errorResponse.getErrorCode()) ? "N/A"
												: errorResponse.getErrorCode(),
										errorResponse.getErrorMessage() + " http status=" + status));
					}
				} catch (JsonProcessingException e) {
					LOGGER.debug("Keycloak returned unparsable response: {}", body);
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY,
							SecurityErrorCode.SEC_SSO_004, "Bad status: " + status + " Message: " + body);
				}
			} else {
				throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004,
						"Bad status: " + status + " Message: " + body);
			}
		}
		if (entity == null) {
			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_003,
					"No Entity");
		}

		// As in requestPasswordToken, the content stream is closed in finally and close errors are
		// dropped.
		InputStream inputStream = entity.getContent();
		try {
			return JsonSerialization.readValue(inputStream, AccessTokenResponse.class);
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Only the exact lowercase "classpath:" prefix counts; null gives false.
	 */
	public static boolean isClasspathResource(final String fileResource) {
		if (fileResource != null && fileResource.startsWith(CLASSPATH_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * For "classpath:config/app.json", the text after the first colon, "config/app.json", becomes
	 * a ClassPathResource; only the second split part is kept, so anything after a further colon
	 * is dropped. Any other string, including an absolute file path, becomes a PathResource.
	 */
	public static Resource getResource(final String fileResource) {
		if (isClasspathResource(fileResource)) {
			return new ClassPathResource(fileResource.split(":")[1]);
		}
		return new PathResource(fileResource);
	}

	/**
	 * Returns the request's remote address when it is not blank, otherwise "N/A".
	 */
	public static String getRemoteAddress(HttpRequestAttributes attributes) {
		String remoteAddress;
		remoteAddress = attributes.getRemoteAddress();
		if (StringUtils.isNotBlank(remoteAddress)) {
			return remoteAddress;
		}
		remoteAddress = attributes.getRemoteAddress();
		if (StringUtils.isNotBlank(remoteAddress)) {
			return remoteAddress;
		}

		return "N/A";
	}

	/**
	 * When the mule.encoding system property is set, it names the charset, and Charset.forName
	 * throws for an unknown or malformed name. Without the property, the JVM default charset is
	 * returned.
	 */
	public static Charset getDefaultEncoding() {
		if (System.getProperty("mule.encoding") != null) {
			return Charset.forName(System.getProperty("mule.encoding"));
		}
		return Charset.defaultCharset();
	}

	/**
	 * Finds a header by case-insensitive name. If several keys differ only in case, this method
	 * does not fix which value is returned. A missing header, null name or null attributes give
	 * null.
	 */
	public static String getHeaderIgnoreCase(HttpAttributes attributes, String headerName) {
		if (headerName == null || attributes == null) {
			return null;
		}
		Optional<Map.Entry<String, String>> headerEntry = attributes.getHeaders().entrySet().parallelStream()
				.filter(e -> headerName.equalsIgnoreCase(e.getKey())).findFirst();
		if (headerEntry.isPresent()) {
			return headerEntry.get().getValue();
		}
		return null;
	}

	/**
	 * Wraps the Spring authentication and extra attributes in SpringAuthenticationAdapter so Mule
	 * code can read them as a Mule Authentication.
	 */
	public static Authentication toMuleAuthentication(
			org.springframework.security.core.Authentication springAuthentication, Map<String, Object> attributes) {
		return new SpringAuthenticationAdapter(springAuthentication, attributes);
	}

	/**
	 * The deployment's client authenticator writes the client's credentials into the supplied
	 * header and form maps.
	 */
	public static void setClientCredentials(KeycloakDeployment deployment, Map<String, String> headers,
			Map<String, String> formParams) {
		deployment.getClientAuthenticator().setClientCredentials(deployment.getAdapterConfig(), headers, formParams);
	}

	/**
	 * Collects credentials into temporary maps, then copies each header onto the POST, replacing
	 * any header of the same name, and appends each form value to formparams. Callers must build
	 * the form entity after this call.
	 */
	public static void setClientCredentials(KeycloakDeployment deployment, HttpPost post, List<NameValuePair> formparams) {
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> creds = new HashMap<String, String>();

		SecurityUtils.setClientCredentials(deployment, headers, creds);

		for (Map.Entry<String, String> h : headers.entrySet()) {
			post.setHeader(h.getKey(), h.getValue());
		}

		for (Map.Entry<String, String> c : creds.entrySet()) {
			formparams.add(new BasicNameValuePair(c.getKey(), c.getValue()));
		}
	}
}
