/*
 * Stand-in for the Keycloak identity server (a sign-in service is not rebuilt here): a JDK HTTP
 * server on 127.0.0.1 serving just the endpoints the security module calls, for users kept in a
 * small file. Tokens are signed RS256 with a key pair made at start.
 */
package cz.evtelor.stubs.keycloak;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.keycloak.common.util.Time;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.crypto.RSAProvider;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.RefreshToken;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.util.JsonSerialization;

/**
 * Serves, for any realm r:
 * <ul>
 * <li>GET /realms/r/.well-known/openid-configuration and GET /realms/r/protocol/openid-connect/certs</li>
 * <li>POST /realms/r/protocol/openid-connect/token: grant_type password (username as in the file)
 * and refresh_token</li>
 * <li>POST /realms/r/usersource/s/protocol/openid-connect/token: grant_type password for the user
 * whose principal_username is the given login and whose user_source attribute (default "default")
 * is s; 404 when there is none</li>
 * <li>GET /admin/realms/r/users?search=x and GET /admin/realms/r/users/{id}, with a bearer token it
 * issued</li>
 * </ul>
 * The users file has one user a line: {@code username=password|role,role|attribute=value,attribute=value}.
 */
public class KeycloakServer implements AutoCloseable {

  private static final Pattern TOKEN = Pattern.compile("/realms/([^/]+)(?:/usersource/([^/]+))?/protocol/openid-connect/token");
  private static final Pattern USERS = Pattern.compile("/admin/realms/([^/]+)/users(?:/([^/]+))?");

  private final HttpServer server;
  private final KeyPair keys;
  private final String kid = UUID.randomUUID().toString();
  private final Map<String, User> users = new LinkedHashMap<>();
  private final int accessLifespan;
  private final int refreshLifespan;

  /**
   * @param usersFile the users
   * @param accessLifespan seconds an access token lives
   * @param refreshLifespan seconds a refresh token lives
   */
  public KeycloakServer(Path usersFile, int accessLifespan, int refreshLifespan) throws IOException {
    this.accessLifespan = accessLifespan;
    this.refreshLifespan = refreshLifespan;
    for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.trim().startsWith("#")) {
        User user = new User(line.trim());
        users.put(user.username, user);
      }
    }
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keys = generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL, e.g. http://127.0.0.1:41234 (the adapter's auth-server-url). */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Matcher token = TOKEN.matcher(path);
      Matcher admin = USERS.matcher(path);
      if (path.matches("/realms/[^/]+/\\.well-known/openid-configuration")) {
        // Only the well-known document and the certs answer here; the auth, userinfo and logout
        // endpoints it names fall through to the 404 below, unlike Keycloak, which serves them and
        // lists many more fields in this document.
        send(exchange, 200, wellKnown(realmUrl(path.split("/")[2])));
      } else if (path.matches("/realms/[^/]+/protocol/openid-connect/certs")) {
        JSONWebKeySet set = new JSONWebKeySet();
        set.setKeys(new JWK[] {JWKBuilder.create().kid(kid).algorithm("RS256").rsa(keys.getPublic())});
        send(exchange, 200, set);
      } else if (token.matches() && "POST".equals(exchange.getRequestMethod())) {
        token(exchange, token.group(1), token.group(2), form(exchange.getRequestBody()));
      } else if (admin.matches() && "GET".equals(exchange.getRequestMethod())) {
        admin(exchange, admin.group(2));
      } else {
        send(exchange, 404, error("not_found", path));
      }
    } catch (RuntimeException e) {
      send(exchange, 500, error("server_error", String.valueOf(e.getMessage())));
    } finally {
      exchange.close();
    }
  }

  private Map<String, Object> wellKnown(String realmUrl) {
    Map<String, Object> config = new LinkedHashMap<>();
    String oidc = realmUrl + "/protocol/openid-connect";
    config.put("issuer", realmUrl);
    config.put("authorization_endpoint", oidc + "/auth");
    config.put("token_endpoint", oidc + "/token");
    config.put("userinfo_endpoint", oidc + "/userinfo");
    config.put("end_session_endpoint", oidc + "/logout");
    config.put("jwks_uri", oidc + "/certs");
    config.put("grant_types_supported", List.of("password", "refresh_token"));
    config.put("id_token_signing_alg_values_supported", List.of("RS256"));
    return config;
  }

  private void token(HttpExchange exchange, String realm, String userSource, Map<String, String> form) throws IOException {
    // The client id is only read, to fill the token's azp; neither the client nor its secret is
    // checked, whereas Keycloak answers an unknown client or a wrong secret with invalid_client.
    String clientId = clientId(exchange, form);
    String grant = form.get("grant_type");
    if ("password".equals(grant)) {
      String login = Objects.toString(form.get("username"), "").toLowerCase(Locale.ROOT);
      Optional<User> user = userSource == null ? Optional.ofNullable(users.get(login))
          : users.values().stream().filter(u -> login.equals(u.principal()) && userSource.equalsIgnoreCase(u.source())).findFirst();
      if (user.isEmpty()) {
        send(exchange, userSource == null ? 401 : 404, error("invalid_grant", "Invalid user credentials"));
      } else if (!user.get().password.equals(form.get("password"))) {
        send(exchange, 401, error("invalid_grant", "Invalid user credentials"));
      } else {
        send(exchange, 200, issue(realm, clientId, user.get(), UUID.randomUUID().toString()));
      }
    } else if ("refresh_token".equals(grant)) {
      RefreshToken refresh = verify(form.get("refresh_token"), RefreshToken.class);
      User user = refresh == null ? null : users.values().stream().filter(u -> u.id.equals(refresh.getSubject())).findFirst().orElse(null);
      // A refresh token counts if this server signed it, is of type Refresh, has this realm's
      // issuer and names a known user; its exp is not checked here, while Keycloak refuses an
      // expired refresh token.
      if (user == null || !"Refresh".equals(refresh.getType()) || !realmUrl(realm).equals(refresh.getIssuer())) {
        send(exchange, 400, error("invalid_grant", "Invalid refresh token"));
      } else {
        send(exchange, 200, issue(realm, clientId, user, refresh.getSessionState()));
      }
    } else {
      send(exchange, 400, error("unsupported_grant_type", "Unsupported grant_type"));
    }
  }

  private AccessTokenResponse issue(String realm, String clientId, User user, String session) {
    AccessToken access = new AccessToken();
    access.id(UUID.randomUUID().toString());
    access.issuer(realmUrl(realm));
    access.subject(user.id);
    access.type("Bearer");
    access.issuedFor(clientId);
    access.issuedNow();
    access.exp((long) Time.currentTime() + accessLifespan);
    access.setSessionState(session);
    access.setPreferredUsername(user.username);
    access.setRealmAccess(new AccessToken.Access().roles(new HashSet<>(user.roles)));
    RefreshToken refresh = new RefreshToken(access);
    refresh.id(UUID.randomUUID().toString());
    refresh.exp((long) Time.currentTime() + refreshLifespan);
    AccessTokenResponse response = new AccessTokenResponse();
    response.setToken(sign(access));
    response.setExpiresIn(accessLifespan);
    response.setRefreshToken(sign(refresh));
    response.setRefreshExpiresIn(refreshLifespan);
    response.setTokenType("Bearer");
    response.setSessionState(session);
    return response;
  }

  private void admin(HttpExchange exchange, String id) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    AccessToken caller = authorization == null || !authorization.startsWith("Bearer ") ? null
        : verify(authorization.substring(7).trim(), AccessToken.class);
    // Any unexpired access token this server signed is enough, whatever its roles; Keycloak also
    // requires the caller to hold a user-viewing admin role and otherwise answers 403.
    if (caller == null || !caller.isActive()) {
      send(exchange, 401, error("unauthorized", "HTTP 401 Unauthorized"));
      return;
    }
    if (id != null) {
      Optional<User> user = users.values().stream().filter(u -> u.id.equals(id)).findFirst();
      if (user.isPresent()) {
        send(exchange, 200, user.get().representation());
      } else {
        send(exchange, 404, error("error", "User not found"));
      }
      return;
    }
    String search = Objects.toString(query(exchange).get("search"), "").toLowerCase(Locale.ROOT);
    // The search is a substring of the username or of any attribute value, so a user is found by
    // e.g. principal_username; Keycloak searches username, email and first and last name instead
    // of attributes.
    send(exchange, 200, users.values().stream()
        .filter(u -> u.username.contains(search) || u.attributes.values().stream().flatMap(List::stream)
            .anyMatch(v -> v.toLowerCase(Locale.ROOT).contains(search)))
        .map(User::representation).collect(Collectors.toList()));
  }

  private String realmUrl(String realm) {
    return getUrl() + "/realms/" + realm;
  }

  private String sign(Object token) {
    return new JWSBuilder().type("JWT").kid(kid).jsonContent(token).rsa256(keys.getPrivate());
  }

  /** The token if it is one this server signed, else null. */
  private <T> T verify(String token, Class<T> type) {
    try {
      JWSInput input = new JWSInput(token);
      return RSAProvider.verify(input, keys.getPublic()) ? input.readJsonContent(type) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** The client from Basic client credentials or the client_id form field. */
  private static String clientId(HttpExchange exchange, Map<String, String> form) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Basic ")) {
      String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      return URLDecoder.decode(credentials.split(":", 2)[0], StandardCharsets.UTF_8);
    }
    return form.get("client_id");
  }

  private static Map<String, String> form(InputStream body) throws IOException {
    return decode(new String(body.readAllBytes(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> query(HttpExchange exchange) {
    return decode(exchange.getRequestURI().getRawQuery());
  }

  private static Map<String, String> decode(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        String[] nameValue = pair.split("=", 2);
        if (!nameValue[0].isEmpty()) {
          values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
              nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
      }
    }
    return values;
  }

  private static Map<String, String> error(String error, String description) {
    Map<String, String> body = new LinkedHashMap<>();
    body.put("error", error);
    body.put("error_description", description);
    return body;
  }

  private static void send(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = JsonSerialization.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A user of the file. */
  private static final class User {
    final String id;
    final String username;
    final String password;
    final List<String> roles = new ArrayList<>();
    final Map<String, List<String>> attributes = new LinkedHashMap<>();

    User(String line) {
      String[] nameRest = line.split("=", 2);
      String[] parts = nameRest[1].split("\\|", -1);
      username = nameRest[0].trim().toLowerCase(Locale.ROOT);
      // The id is a name-based UUID of the lowercased username, so the same user keeps the same id
      // across restarts, where Keycloak gives each new user a random one.
      id = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
      password = parts[0].trim();
      if (parts.length > 1) {
        Arrays.stream(parts[1].split(",")).map(String::trim).filter(r -> !r.isEmpty()).forEach(roles::add);
      }
      if (parts.length > 2) {
        for (String attribute : parts[2].split(",")) {
          String[] nameValue = attribute.split("=", 2);
          if (nameValue.length == 2) {
            attributes.computeIfAbsent(nameValue[0].trim(), n -> new ArrayList<>()).add(nameValue[1].trim());
          }
        }
      }
    }

    String principal() {
      return attributes.containsKey("principal_username") ? attributes.get("principal_username").get(0).toLowerCase(Locale.ROOT) : username;
    }

    String source() {
      return attributes.containsKey("user_source") ? attributes.get("user_source").get(0) : "default";
    }

    UserRepresentation representation() {
      UserRepresentation representation = new UserRepresentation();
      representation.setId(id);
      representation.setUsername(username);
      representation.setEnabled(true);
      representation.setAttributes(attributes);
      representation.setRealmRoles(roles);
      return representation;
    }
  }
}
