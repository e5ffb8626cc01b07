package cz.evtelor.mule.security.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.evtelor.mule.security.api.RetryStrategy;
import cz.evtelor.mule.security.api.SecurityConstants;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.UserSource;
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
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.OAuth2Constants;
import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.OidcKeycloakAccount;
import org.keycloak.adapters.authentication.ClientCredentialsProviderUtils;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.adapters.springsecurity.facade.SimpleHttpFacade;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.common.util.Base64Url;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.constants.ServiceUrlConstants;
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
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Static helpers for bearer headers, JWT payload parsing, Keycloak user lookup and token calls.
 * The class cannot be instantiated.
 */
public final class SecurityUtils {
	
	/**
	 * Passed to the retry strategy by every token and refresh call in this class.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * LOG
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);
	
	private static final String CLASSPATH_PREFIX = "classpath:";
	
    public static final Algorithm JWS_ALGORITHM = Algorithm.RS256;
    
    public static final String JWT = "JWT";
	
	/**
	 * Constructor
	 */
	private SecurityUtils() {
		
	}
	
	/**
	 * Check if authorization header is present
	 * @param authHeader - authorization header
	 * @return true/false
	 */
	public static boolean isBearerTokenRequest(String authHeader) {
		// The prefix test is case-sensitive, so "bearer abc" is not treated as a bearer request.
		return (authHeader != null && authHeader.startsWith("Bearer"));
	}

	/**
	 * Get bearer token from authorization header
	 * @param authHeader - authorization header
	 * @return token or null if the header is null
	 */
	public static String getBearerToken(String authHeader) {
		if (authHeader == null)
			return null;
		
        // Runs of whitespace separate the parts, so "Bearer   abc" gives ["Bearer", "abc"].
        // Anything other than exactly two parts is rejected.
        String[] split = authHeader.trim().split("\\s+");
        if (split == null || split.length != 2 || !split[0].contains("Bearer"))
        	throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_001, 
        			"Header value is not valid bearer authentication");

        return split[1];
	}
	
	/**
	 * Get bearer token from authorization header or default token (e.g.JWT) if not exists
	 * @param authHeader - authorization header
	 * @param defaultToken - token returned when the header is not valid bearer authentication
	 * @return bearer token
	 */
	public static String getBearerToken(String authHeader, String defaultToken) {
		try {
			// A null header returns null here, not defaultToken, because the single-argument
			// method returns null without throwing.
			return getBearerToken(authHeader);
		} catch (Exception e) {
			// Any parsing failure is only logged, and the default token is used instead.
			LOG.warn("Could not get bearer token.", e);
		}
		
		return defaultToken;
	}
	
	/**
	 * If the header contains Basic
	 * @param authHeader - authorization header
	 * @return true/false
	 */
	public static boolean isBasicAuthRequest(String authHeader) {
		return authHeader != null && authHeader.startsWith("Basic");
	}

	/**
	 * Parse the payload of the token into the given representation
	 * @param token	- the token to parse
	 * @param clazz	- target representation class
	 * @return	- parsed payload or null if the token is null
	 * @throws IOException - if the payload cannot be read
	 */
	public static <T> T parseToken(String token, Class<T> clazz) throws IOException {
		if (token == null)
			return null;
		
        // A compact JWT is header.payload[.signature]. Two or three parts are accepted, so a token
        // without a signature part also parses. Only the payload part is decoded; the signature is
        // not checked here. String.split drops trailing empty strings, so "h.p." yields two parts.
        String[] parts = token.split("\\.");

        if (parts.length < 2 || parts.length > 3)
        	throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_001, "Parsing error");

        byte[] tokenBytes = Base64Url.decode(parts[1]);
        return JsonSerialization.readValue(tokenBytes, clazz);
	}
	
	/**
	 * Parse the bearer token from the request authorization header
	 * @return parsed access token value or null if there is no valid bearer header
	 * @throws IOException
	 */
	public static AccessToken parseToken(HttpFacade.Request request) throws IOException {
		final String header = request.getHeader("Authorization");
		if(!isBearerTokenRequest(header))
			return null;
		
        // The header is known to start with "Bearer" at this point. Unlike getBearerToken, a
        // malformed value yields null instead of an exception.
        final String[] split = header.trim().split("\\s+");
        if (split == null || split.length != 2) {
        	LOG.warn("Found invalid Bearer header.");
        	return null;
        }
        
        return parseToken(split[1], AccessToken.class);
	}
	
	/**
	 * Find Keycloak user
	 * @param keycloak	- Keycloak client
	 * @param realm		- Keycloak realm
	 * @param userName	- user name
	 * @param us		- user source
	 * @return user resource
	 * @throws NotFoundException if no matching user exists
	 */
	public static UserResource findUser(Keycloak keycloak, String realm, String userName, UserSource us) 
			throws NotFoundException, DuplicateAccountsFoundException {
		// The name is lower-cased once and used both for the search and for matching, because the
		// matching compares against lower-cased principal_username values.
		String uNameLower = userName.toLowerCase();
		final var keycloakApi = keycloak.realm(realm);
        var usersKC = keycloakApi.users().search(usernameWithPrefix(uNameLower, us));
        var match = filterUsers(usersKC, uNameLower, us);
		
        if(match == null) {
			throw new NotFoundException(SecurityErrorCode.SEC_SSO_002, 
				MessageFormat.format("User {0} not found in realm {1}!", uNameLower, realm));
        }
		
		// The user is fetched again by the id of the chosen representation, so the returned
		// resource is bound to that exact account.
		return keycloak.realm(realm).users().get(match.getId());
	}
	
	private static String usernameWithPrefix(final String uname, final UserSource userSource) {
		// Non-convertible sources are searched with their prefix. A null or convertible source is
		// searched with the bare name.
		if(userSource != null && !userSource.isCovertable()) {
			return userSource.getUsernamePrefix() + uname;
		} else {
			return uname;
		}
	}
	
	/**
	 * Filter the provided list of users, return matching user.
	 * 
	 * A user matches when its lower-cased principal_username attribute equals uname and its Keycloak
	 * user name equals the principal name prefixed by one of the user sources (or without prefix
	 * for convertible user sources). When more users match, the provided user source is used to pick one.
	 * 
	 * @return matching user if exists or null otherwise
	 * @throws DuplicateAccountsFoundException if no single matching user can be chosen
	 */
	public static UserRepresentation filterUsers(
			final List<UserRepresentation> users, final String uname, final UserSource userSource)
			throws DuplicateAccountsFoundException {
		
		LOG.debug("Filtering {} accounts matching {} with user source {} ...", 
					users == null ? 0 : users.size(), uname, userSource == null ? "N/A" : userSource.name());

		// Each user is tested against every UserSource, so one account matching several sources
		// appears several times. distinct() and a TreeSet keyed by id leave each Keycloak id once,
		// ordered by id. Two representations with the same id count as one even if their other
		// fields differ.
		List<UserRepresentation> uniqueUsers = Stream.of(UserSource.values())
		.flatMap(us -> users.stream()
        		.filter(ur -> uname.equals(StringUtils.lowerCase(getFirstUserAttribute("principal_username", ur))) 
        				&& matchesUsernameForSource(ur, us))
        	)
        .distinct()
        .collect(Collectors.collectingAndThen(
    		Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(UserRepresentation::getId))),
            ArrayList::new));
		
		// No match in any source gives null. findUser turns this into NotFoundException.
		if(uniqueUsers == null || uniqueUsers.isEmpty()) {
			return null;
		} else if(uniqueUsers.size() > 1) {
			if(userSource == null) {
				// reportDuplicateAccounts always throws, so this branch never falls through to the
				// return below.
				reportDuplicateAccounts(uniqueUsers, uname);
			} else {
				List<UserRepresentation> filteredUsers = uniqueUsers.stream().filter(ur -> matchesUserSource(ur, userSource)).collect(Collectors.toList());
				// Exactly one account must carry the requested user source. Zero or several both
				// end in a duplicate report, so get(0) below is only reached when the list has one
				// element.
				if(filteredUsers.size() != 1) {
					reportDuplicateAccounts(uniqueUsers, uname);
				}
				return filteredUsers.get(0);
			}
		}
		
		// Reached only when exactly one distinct account matched.
		return uniqueUsers.get(0);
	}
	
	
	private static void reportDuplicateAccounts(final List<UserRepresentation> dupKeycloakAccounts, 
			final String uname) {
		StringBuilder sb = new StringBuilder();
		for(UserRepresentation r : dupKeycloakAccounts) {
			sb.append(r.getId()).append('(').append(r.getUsername()).append(')').append(',');
		}
		// Removes the trailing comma, e.g. "id1(u1),id2(u2)". The list is never empty here,
		// because it is only called with more than one account.
		String kcIds = sb.toString().substring(0, sb.length() - 1);
		LOG.debug("Found duplicate accounts: count {} for user name {} \nDuplicate KC IDs: {}", 
			dupKeycloakAccounts.size(), uname, kcIds);
		throw new DuplicateAccountsFoundException(SecurityErrorCode.SEC_SSO_001, 
			MessageFormat.format("Duplicate accounts found for username {0}", uname));
	}
	
	
	private static boolean matchesUserSource(UserRepresentation ur, UserSource us) {
    	String userSourceFromKC = getFirstUserAttribute("user_source", ur);
			
    	// An account without a user_source attribute counts as UserSource.DEFAULT. Any other
    	// stored value is resolved through getOrThrow.
    	return (us.equals(userSourceFromKC == null ? UserSource.DEFAULT : UserSource.getOrThrow(userSourceFromKC)));
	}
	
	
	private static boolean matchesUsernameForSource(UserRepresentation ur, UserSource us) {
        // The Keycloak user name must equal the source prefix plus the lower-cased
        // principal_username. For example, prefix "x_" and principal_username "Alice" match user
        // name "x_alice". Convertible sources also accept the bare lower-cased name.
        return (ur.getUsername().equals(us.getUsernamePrefix() + getFirstUserAttribute("principal_username", ur).toLowerCase())) 
           			|| (us.isCovertable() && ur.getUsername().equals(getFirstUserAttribute("principal_username", ur).toLowerCase()));
	}
	
	public static boolean isValidUUID(String str) { 
		String regex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
        
        // Pattern.matches requires the whole string to match, and either hex case is accepted. For
        // example, "123e4567-e89b-12d3-a456-426614174000" passes, but the same value with
        // surrounding spaces does not.
        if (!Pattern.matches(regex, str)) { 
            return false; 
        } else { 
            return true; 
        } 
    } 
	
	/**
	 * Get current principal name. 
	 * 
	 * IMPORTANT! This works only for applications with Spring Security configured!
	 * Otherwise use getPrincipalName(AuthenticationHandler) method
	 * 
	 * @return principal name or N/A if not present
	 * @deprecated NOTE: if you dont have spring security, this wont work!!!
	 */
	@Deprecated
	public static String getPrincipalName() {
		if(SecurityContextHolder.getContext() != null &&
				SecurityContextHolder.getContext().getAuthentication() != null) {
			return SecurityContextHolder.getContext().getAuthentication().getName();
		}
		
		return "N/A";
	}
	
	/**
	 * Try get current principal name from Spring Security or from the authentication handler. 
	 * 
	 * @return current principal name or N/A if not present
	 */
	public static String getPrincipalName(AuthenticationHandler authenticationHandler) {
		// The Spring Security context takes precedence over the Mule authentication handler.
		if(SecurityContextHolder.getContext() != null &&
				SecurityContextHolder.getContext().getAuthentication() != null) {
			return SecurityContextHolder.getContext().getAuthentication().getName();
		}
		if(authenticationHandler != null) {
			// The principal must implement java.security.Principal. Any other type fails the cast.
			if(authenticationHandler.getAuthentication().isPresent()) {
				return ((Principal)authenticationHandler.getAuthentication().get().getPrincipal()).getName();
			}
		}

		return "N/A";
	}
	
	/**
	 * Try get current principal name from Spring Security or from the authentication handler. 
	 * 
	 * @return current principal name or provided default name if no authentication available
	 */
	public static String getPrincipalName(AuthenticationHandler authenticationHandler, final String defaultName) {
		if(SecurityContextHolder.getContext() != null &&
				SecurityContextHolder.getContext().getAuthentication() != null) {
			return SecurityContextHolder.getContext().getAuthentication().getName();
		}
		if(authenticationHandler != null) {
			if(authenticationHandler.getAuthentication().isPresent()) {
				return ((Principal)authenticationHandler.getAuthentication().get().getPrincipal()).getName();
			}
		}

		return defaultName;
	}
	
	/**
	 * Try to get current keycloak security context 
	 * @return context
	 */
	public static KeycloakSecurityContext getCurrentKeycloakContext() {
		// Only an authenticated Spring authentication whose details are an OidcKeycloakAccount
		// yields a context. In every other case the result is null.
		if(SecurityContextHolder.getContext() != null &&
				SecurityContextHolder.getContext().getAuthentication() != null &&
				SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
			final Object detailsObject = SecurityContextHolder.getContext().getAuthentication().getDetails();
			if(detailsObject != null && detailsObject instanceof OidcKeycloakAccount) {
				return ((OidcKeycloakAccount)detailsObject).getKeycloakSecurityContext();
			}
		}
		
		return null;
	}
	
	/**
	 * Check if token is expired 
	 * @param token - token to be checked
	 * @return true/false
	 */
	public static boolean isTokenExpired(String token) {
		// A token whose payload cannot be read is reported as expired.
		try {
			final AccessToken t = parseToken(token, AccessToken.class);
			return t.isExpired();
		} catch (IOException e) {
			LOG.error("Error while parsing token.");
		}
		
		return true;
	}
	
	/**
	 * Read the first user attribute from Keycloak.
	 * 
	 * @param attributeName - attribute name to read
	 * @param ur			- user which the attribute belongs to
	 * 
	 * @return first found attribute value or null if it is not set
	 */
	public static String getFirstUserAttribute(final String attributeName, final UserRepresentation ur) {
		if(attributeName == null || ur == null)
			return null;
		
		final Map<String, List<String>> attributes = ur.getAttributes();
		if(attributes == null || attributes.isEmpty())
			return null;
		
		final var attr = attributes.get(attributeName);
		// Only the first value of a multi-valued attribute is returned.
		return (attr == null || attr.isEmpty()) ? null : attr.get(0);
	}
	
	
	/**
	 * Get token from Keycloak deployment
	 * @param username - user name
	 * @param password - user password
	 * @param kcDeployment - Keycloak deployment
	 * @param us - user source, default user source is used if null
	 * @return AccessToken representation
	 * @throws IOException 
	 */
	public static AccessTokenResponse getToken(String username, String password, KeycloakDeployment kcDeployment, UserSource us) 
			throws IOException, GenericSecurityException {
		return getToken(username, password, kcDeployment, us, new KeycloakAuthenticationRetryStrategy());
	}
	
	/**
	 * Get token from Keycloak deployment
	 * @param username - user name
	 * @param password - user password
	 * @param kcDeployment - Keycloak deployment
	 * @param us - user source, default user source is used if null
	 * @param retryStrategy - how to retry calling keycloak if failing
	 * @return AccessToken representation
	 * @throws IOException 
	 */
	public static AccessTokenResponse getToken(String username, String password, KeycloakDeployment kcDeployment, 
			UserSource us, RetryStrategy retryStrategy) 
			throws IOException, GenericSecurityException {
		// The enum name is lower-cased because it becomes a path segment of the token endpoint.
		final String userSource = us == null ? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase() : us.name().toLowerCase();
		
		if(retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		
		// The supplier cannot throw checked exceptions, so IOException is wrapped in
		// UncheckedIOException. KeycloakAuthenticationRetryException and MAX_RETRIES are handed to
		// the strategy to control retrying.
		return retryStrategy.retry(
				() -> {
					try {
						 return requestToken(kcDeployment, username, password, userSource);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					} 
				}, 
				SecurityUtils.MAX_RETRIES, 
				KeycloakAuthenticationRetryException.class);
	}
	
	/**
	 * Get token using the deployment resolved from request context
	 * @param username - user name
	 * @param password - user password
	 * @param request - HTTP request, TENANT_USER_SOURCE header selects the user source
	 * @param response - HTTP response
	 * @param deploymentContext - Keycloak deployment context
	 * @return AccessToken representation
	 * @throws IOException 
	 */
	public static AccessTokenResponse getToken(String username, String password, HttpServletRequest request, 
			HttpServletResponse response, AdapterDeploymentContext deploymentContext) 
			throws IOException, GenericSecurityException {
		return getToken(username, password, request, response, deploymentContext, new KeycloakAuthenticationRetryStrategy());
	}
	
	/**
	 * Get token using the deployment resolved from request context
	 * @param username - user name
	 * @param password - user password
	 * @param request - HTTP request, TENANT_USER_SOURCE header selects the user source
	 * @param response - HTTP response
	 * @param deploymentContext - Keycloak deployment context
	 * @param retryStrategy - how to retry calling keycloak if failing
	 * @return AccessToken representation
	 * @throws IOException 
	 */
	public static AccessTokenResponse getToken(String username, String password, HttpServletRequest request, 
			HttpServletResponse response, AdapterDeploymentContext deploymentContext, RetryStrategy retryStrategy) 
			throws IOException, GenericSecurityException {
		final KeycloakDeployment kcDeployment = deploymentContext.resolveDeployment(new SimpleHttpFacade(request, response));
		// The header value is used exactly as sent. Only the fallback is lower-cased, unlike the
		// overloads that take a UserSource.
		final String userSource = request.getHeader("TENANT_USER_SOURCE") == null ? 
				SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase() :  
					request.getHeader("TENANT_USER_SOURCE");
		
		if(retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		
		return retryStrategy.retry(
				() -> {
					try {
						 return requestToken(kcDeployment, username, password, userSource);
					} catch (IOException e) {
							throw new UncheckedIOException(e);
					} 
				}, 
				SecurityUtils.MAX_RETRIES, 
				KeycloakAuthenticationRetryException.class);
	}
	
	/**
	 * Get token from Keycloak deployment for the given user source
	 * @param username - user name
	 * @param password - user password
	 * @param userSource - user source name used in the token endpoint path
	 * @param kcDeployment - Keycloak deployment
	 * @param retryStrategy - how to retry calling keycloak if failing
	 * @return AccessToken representation
	 * @throws IOException 
	 */
	public static AccessTokenResponse getToken(String username, String password, String userSource, KeycloakDeployment kcDeployment, RetryStrategy retryStrategy) 
			throws IOException, GenericSecurityException {
		// This overload passes userSource into the endpoint path unchanged, with no default
		// applied.
		if(retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		
		return retryStrategy.retry(
				() -> {
					try {
						 return requestToken(kcDeployment, username, password, userSource);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					} 
				}, 
				SecurityUtils.MAX_RETRIES, 
				KeycloakAuthenticationRetryException.class);
	}

	
	/**
	 * Encode a token with a random key
	 * @param token - to encode
	 * @return encoded token
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	public static String encodeToken(AccessToken token) throws IOException, NoSuchAlgorithmException {
		// A new 2048-bit RSA key is generated for every call, and its public half is not kept. The
		// result has a valid JWS shape, but nothing produced here can verify its signature later.
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		final PrivateKey privateKey = keyGen.generateKeyPair().getPrivate();
		
		return new JWSBuilder()
		          .type(JWT)
		          .kid(UUID.randomUUID().toString())
		          .jsonContent(token)
		          .sign(JWS_ALGORITHM, privateKey);
	}
	
	/**
	 * Do token request from Keycloack
	 * @param kcDeployment - Keycload deployment
	 * @param username 
	 * @param password
	 * @param userSource
	 * @return AccessToken representation received from Keycloak
	 * @throws IOException
	 * @throws GenericSecurityException
	 * @throws NotFoundException
	 * @throws KeycloakAuthenticationRetryException
	 */
	private static AccessTokenResponse requestToken(final KeycloakDeployment kcDeployment,
			final String username, final String password, final String userSource) 
			throws IOException, GenericSecurityException, NotFoundException, KeycloakAuthenticationRetryException {
		// The trimmed user name is used in the form, the log line and the not-found message. The
		// password is sent unchanged.
		final String unameTrimmed = username == null ? null : username.trim(); 
	    // This endpoint path carries a usersource segment. build() fills the placeholders in
	    // order: realm first, then user source.
	    final HttpPost post = 
	    	new HttpPost(KeycloakUriBuilder.fromUri(kcDeployment.getAuthServerBaseUrl())
	    			.path("/realms/{realm-name}/usersource/{user-source}/protocol/openid-connect/token")
	    			.build(kcDeployment.getRealm(), userSource));
	    
	    LOG.debug("Keycloak call prepare: authenticator url={}, username={}, user source={}", 
	    		post.getURI().toString(), unameTrimmed, userSource);

        List<NameValuePair> formparams = new ArrayList<>();
        formparams.add(new BasicNameValuePair(OAuth2Constants.GRANT_TYPE, OAuth2Constants.PASSWORD));
        formparams.add(new BasicNameValuePair(OAuth2Constants.USERNAME, unameTrimmed));
        formparams.add(new BasicNameValuePair(OAuth2Constants.PASSWORD, password));

        // Client credentials may be added to the headers or to formparams, depending on the
        // deployment. This must run before the form entity is built, or any added form fields
        // would be lost.
        ClientCredentialsProviderUtils.setClientCredentials(kcDeployment, post, formparams);

        UrlEncodedFormEntity form;
        form = new UrlEncodedFormEntity(formparams, "UTF-8");

        post.setEntity(form);
        final HttpClient client = kcDeployment.getClient();
        final HttpResponse response = client.execute(post);
        final int status = response.getStatusLine().getStatusCode();
        final HttpEntity entity = response.getEntity();
        
        // The body is consumed so the connection can be released before throwing.
        if (status == HttpConstants.HttpStatus.NOT_FOUND.getStatusCode()) {
            EntityUtils.consumeQuietly(entity);
            throw new NotFoundException(SecurityErrorCode.SEC_SSO_002, 
            	MessageFormat.format("User {0} not found in realm {1}!", unameTrimmed, kcDeployment.getRealm()));
        }
        
        if (status != HttpConstants.HttpStatus.OK.getStatusCode()) {
        	// The whole body is read first so it can go into the error message whether or not it
        	// is JSON.
        	final String content = EntityUtils.toString(entity);
        	final Header contTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        	
        	boolean supportedResponse = true;
        	// Only the MIME type is compared, so "application/json; charset=UTF-8" still counts as
        	// JSON.
        	if(contTypeHeader == null || 
        			!ContentType.APPLICATION_JSON.getMimeType()
        				.equalsIgnoreCase(ContentType.create(contTypeHeader.getValue()).getMimeType())) {
        		supportedResponse = false;
        	}
        	
           	if(supportedResponse) {
				ObjectMapper mapper = new ObjectMapper();
				//JSON from String to Object
				KeycloakErrorResponseVO message;
				try {
					message = mapper.readValue(content, KeycloakErrorResponseVO.class);
					LOG.debug("Got response from Keycloak: {}", message);
					// Only this error code makes the call retryable. The retry exception is not a
					// JsonProcessingException, so the catch below does not swallow it.
					if("SSO_ERR_001".equalsIgnoreCase(message.getErrorCode())) {
						throw new KeycloakAuthenticationRetryException(
								MessageFormat.format("Must retry Keycloak authentication since we got error {0}:{1}", 
										message.getErrorCode(), message.getErrorMessage()));
					}
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_005,
						MessageFormat.format("[{0}] {1}", 
							(StringUtils.isBlank(message.getErrorCode()) ? "N/A" : message.getErrorCode()), 
							message.getErrorMessage() + " http status=" + status));
				} catch (JsonProcessingException e) {
					LOG.debug("Keycloak returned unparsable response: {}", content);
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004, 
	        				"Bad status: " + status + " Message: " + content);
				}
			} else {
    			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004, 
    				"Bad status: " + status + " Message: " + content);
			}
        }
        
        // Checked only after a 200 status. Error statuses have already thrown above.
        if (entity == null) {
            throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_003, "No Entity");
        }
        
        InputStream is = entity.getContent();
        // The stream is closed in finally and close failures are ignored, so the parse result or
        // parse error is what reaches the caller.
        try {
        	return JsonSerialization.readValue(is, AccessTokenResponse.class);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
	}
	

	/**
	 * Get refreshed token from Keycloack
	 * @param refreshToken - refresh token to request new token from
	 * @param kcDeployment - Keycloack deployment descriptor
	 * @param us - user source
	 * @return refreshed access token utilising provided refresh token
	 * @throws IOException
	 * @throws GenericSecurityException
	 */
	public static AccessTokenResponse refreshToken(String refreshToken, KeycloakDeployment kcDeployment, UserSource us) 
			throws IOException, GenericSecurityException {
		
		return refreshToken(refreshToken, kcDeployment, us, new KeycloakAuthenticationRetryStrategy());
	}
	
	/**
	 * Get refreshed token from Keycloack
	 * @param refreshToken - refresh token to request new token from
	 * @param kcDeployment - Keycload deployment descriptor
	 * @param us - user source
	 * @param retryStrategy - how to retry calling keycloak if failing
	 * @return refreshed access token utilising provided refresh token
	 * @throws IOException
	 * @throws GenericSecurityException
	 */
	public static AccessTokenResponse refreshToken(String refreshToken, KeycloakDeployment kcDeployment, UserSource us, RetryStrategy retryStrategy) 
			throws IOException, GenericSecurityException {
		
		final String userSource = us == null ? SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase() : us.name().toLowerCase();
		if(retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
	
		return retryStrategy.retry(
				() -> {
					try {
						return requestRefreshedToken(kcDeployment, refreshToken, userSource);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					} 
				}, 
				SecurityUtils.MAX_RETRIES, 
				KeycloakAuthenticationRetryException.class);
	}
	
	/**
	 * Get refreshed token from Keycloack
	 * @param refreshToken - refresh token to request new token from
	 * @param request - HTTP request
	 * @param response - HTTP response
	 * @param deploymentContext - Keycloak deployment context
	 * @return refreshed access token utilising provided refresh token
	 * @throws IOException
	 * @throws GenericSecurityException
	 */
	public static AccessTokenResponse refreshToken(String refreshToken, HttpServletRequest request, HttpServletResponse response,
			AdapterDeploymentContext deploymentContext) 
			throws IOException, GenericSecurityException {
		return refreshToken(refreshToken, request, response, deploymentContext, new KeycloakAuthenticationRetryStrategy());
	}
	
	/**
	 * Get refreshed token from Keycloack
	 * @param refreshToken - refresh token to request new token from
	 * @param request - HTTP request
	 * @param response - HTTP response
	 * @param deploymentContext - Keycloak deployment context
	 * @param retryStrategy - how to retry calling keycloak if failing
	 * @return refreshed access token utilising provided refresh token
	 * @throws IOException
	 * @throws GenericSecurityException
	 */
	public static AccessTokenResponse refreshToken(String refreshToken, HttpServletRequest request, HttpServletResponse response,
			AdapterDeploymentContext deploymentContext, RetryStrategy retryStrategy) 
			throws IOException, GenericSecurityException {
		
		final KeycloakDeployment kcDeployment = deploymentContext.resolveDeployment(new SimpleHttpFacade(request, response));
		final String userSource = request.getHeader("TENANT_USER_SOURCE") == null ? 
			SecurityConstants.DEFAULT_USER_SOURCE.name().toLowerCase() :  
				request.getHeader("TENANT_USER_SOURCE");

		if(retryStrategy == null) {
			retryStrategy = new KeycloakAuthenticationRetryStrategy();
		}
		
		return retryStrategy.retry(
				() -> {
					try {
						 return requestRefreshedToken(kcDeployment, refreshToken, userSource);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					} 
				}, 
				SecurityUtils.MAX_RETRIES, 
				KeycloakAuthenticationRetryException.class);
	}


	/**
	 * Do refresh token request from Keycloack
	 * @param kcDeployment - Keycload deployment
	 * @param refreshToken - refresh token
	 * @param userSource - user source (not used by the refresh request)
	 * @return AccessToken representation received from Keycloak
	 * @throws IOException
	 * @throws GenericSecurityException
	 * @throws NotFoundException
	 * @throws KeycloakAuthenticationRetryException
	 */
	private static AccessTokenResponse requestRefreshedToken(final KeycloakDeployment kcDeployment, 
			final String refreshToken, final String userSource) throws IOException, GenericSecurityException, 
			NotFoundException, KeycloakAuthenticationRetryException {
		
        HttpClient client = kcDeployment.getClient();
        // Refresh uses the standard realm token path, with no user source segment. The userSource
        // argument is not used here.
        HttpPost post = new HttpPost(KeycloakUriBuilder.fromUri(kcDeployment.getAuthServerBaseUrl()).path(ServiceUrlConstants.TOKEN_SERVICE_PATH).build(kcDeployment.getRealm()));

        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair(OAuth2Constants.GRANT_TYPE, OAuth2Constants.REFRESH_TOKEN));
        formparams.add(new BasicNameValuePair(OAuth2Constants.REFRESH_TOKEN, refreshToken));

        // Must come before the form entity is built, for the same reason as in requestToken.
        ClientCredentialsProviderUtils.setClientCredentials(kcDeployment, post, formparams);

        UrlEncodedFormEntity form;
        form = new UrlEncodedFormEntity(formparams, "UTF-8");

        post.setEntity(form);

        LOG.debug("Refreshing token...");
        final HttpResponse response = client.execute(post);
        final int status = response.getStatusLine().getStatusCode();
        final HttpEntity entity = response.getEntity();
        
        // A 400 is read as an OAuth2 error body before the generic non-200 handling below.
        if (status == HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode()) {
            OAuth2ErrorRepresentation error = JsonSerialization.readValue(entity.getContent(), OAuth2ErrorRepresentation.class);
            throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004, "Bad request: " + status + " Message: " + error.getErrorDescription());
        }
        
        if (status != HttpConstants.HttpStatus.OK.getStatusCode()) {
        	final String content = EntityUtils.toString(entity);
        	final Header contTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        	
        	boolean supportedResponse = true;
        	if(contTypeHeader == null || 
        			!ContentType.APPLICATION_JSON.getMimeType()
        				.equalsIgnoreCase(ContentType.create(contTypeHeader.getValue()).getMimeType())) {
        		supportedResponse = false;
        	}
        	
           	if(supportedResponse) {
				ObjectMapper mapper = new ObjectMapper();
				//JSON from String to Object
				KeycloakErrorResponseVO message;
				try {
					message = mapper.readValue(content, KeycloakErrorResponseVO.class);
					LOG.debug("Got response from Keycloak: {}", message);
					// Same retry rule as in requestToken: only SSO_ERR_001 produces the retry
					// exception.
					if("SSO_ERR_001".equalsIgnoreCase(message.getErrorCode())) {
						throw new KeycloakAuthenticationRetryException(
								MessageFormat.format("Must retry Keycloak authentication since we got error {0}:{1}", 
										message.getErrorCode(), message.getErrorMessage()));
					}
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_005,
						MessageFormat.format("[{0}] {1}", 
							(StringUtils.isBlank(message.getErrorCode()) ? "N/A" : message.getErrorCode()), 
							message.getErrorMessage() + " http status=" + status));
				} catch (JsonProcessingException e) {
					LOG.debug("Keycloak returned unparsable response: {}", content);
					throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004, 
	        				"Bad status: " + status + " Message: " + content);
				}
			} else {
    			throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_004, 
    				"Bad status: " + status + " Message: " + content);
			}
        }

        if (entity == null) {
            throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_SSO_003, "No Entity");
        }
        InputStream is = entity.getContent();
        try {
        	return JsonSerialization.readValue(is, AccessTokenResponse.class);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) { }
        }
	}
	
	
	/**
	 * Check whether resource location is class path symbolic one 
	 * @param locationPath
	 * @return
	 */
	public static boolean isClasspathResource(String locationPath) {
		// The prefix test is case-sensitive, so "CLASSPATH:x" is treated as a file path.
		if(locationPath == null || !locationPath.startsWith(CLASSPATH_PREFIX))
			return false;
		
		return true;
	}
	
	
	/**
	 * Get resource from provided location path 
	 * @param locationPath
	 * @return
	 */
	public static Resource getResource(String locationPath) {
		if(isClasspathResource(locationPath)) {
			// Only the text between the first and second colon is kept. "classpath:conf/a.json"
			// becomes "conf/a.json".
			return new ClassPathResource(locationPath.split(":")[1]);
		}
		
		// Any location without the classpath prefix, including null, is handed to PathResource as
		// a file system path.
		return new PathResource(locationPath);
	}
	
	/**
	 * Get remote address of the caller from the request attributes.
	 * 
	 * @param request
	 * @return remote address or N/A if it is blank
	 */
	public static String getRemoteAddress(final HttpRequestAttributes request) {
		final String remoteAddr = request.getRemoteAddress();
		if(StringUtils.isNotBlank(remoteAddr)) {
			return remoteAddr;
		}
		
		final String requestUrl = request.getRemoteAddress();
		if(StringUtils.isNotBlank(requestUrl)) {
			return requestUrl;
		}
		
		// Returned when no remote address is available, so callers always get a non-null value.
		return "N/A";
	}
	
	
	/**
	 * Get default text encoding, if system property mule.encoding is set, use it
	 * @return mule.encoding Charset or the platform default Charset
	 */
	public static Charset getDefaultEncoding() {
		// An unknown or invalid mule.encoding value makes Charset.forName throw instead of falling
		// back.
		if(System.getProperty("mule.encoding") != null) {
			return Charset.forName(System.getProperty("mule.encoding"));
		}
		return Charset.defaultCharset();
	}
	
	

	
	/**
	 * Get header from Mule operation request context. 
	 */
	public static String getHeaderIgnoreCase(final HttpAttributes httpAttributes, final String headerName) {
		if(headerName == null || httpAttributes == null) 
			return null;
		
		// The header name is matched case-insensitively. If several keys differ only in case,
		// which one is returned depends on the map's iteration order.
		Optional<Map.Entry<String, String>> optHeader = 
			httpAttributes.getHeaders().entrySet().parallelStream()
				.filter(entry -> headerName.equalsIgnoreCase(entry.getKey()))
				.findFirst();
		if(optHeader.isPresent()) {
			return optHeader.get().getValue();
		}
		
		return null;
	}
	
	
	/**
	 * Create Mule Authentication from Spring Security Authentication and add additional info from Keycloak context
	 * 
	 * @param springAuth
	 * @return new Authantication context
	 */
	public static Authentication toMuleAuthentication(
			final org.springframework.security.core.Authentication springAuth, 
			final Map<String, Object> keyCloakAccessTokenRepresentation) {
		// The Keycloak token map is passed along with the Spring authentication so both are
		// available through the Mule Authentication.
		return new SpringAuthenticationAdapter(springAuth, keyCloakAccessTokenRepresentation);
	}
}
