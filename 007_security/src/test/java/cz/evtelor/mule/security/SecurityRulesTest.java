/*
 * Tests TokenVerifier's command-line entry point and the retry of identity server calls. The
 * verifier test writes a self-signed certificate and a properties file into a JUnit temporary
 * directory, signs tokens with the matching private key and reads the verdict from captured
 * System.out. The retry tests call KeycloakAuthenticationRetryStrategy directly, and also go
 * through SecurityUtils.getToken against a local JDK HttpServer that answers 503 with an error
 * body until it decides to serve.
 */
package cz.evtelor.mule.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.SecurityUtils;
import cz.evtelor.mule.security.api.TokenVerifier;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.KeycloakAuthenticationRetryException;
import cz.evtelor.mule.security.internal.component.KeycloakAuthenticationRetryStrategy;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.common.crypto.CryptoIntegration;
import org.keycloak.common.util.CertificateUtils;
import org.keycloak.common.util.PemUtils;
import org.keycloak.common.util.Time;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.adapters.config.AdapterConfig;

/**
 * The token verifier command line and the retry of identity server calls.
 */
class SecurityRulesTest {

  @Test
  void tokenVerifierCommandLine(@TempDir Path dir) throws Exception {
    // Sets up Keycloak's crypto provider, which the certificate, PEM and JWS helpers below use.
    CryptoIntegration.init(getClass().getClassLoader());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    Path certificate = dir.resolve("realm.pem");
    // Wraps the encoded certificate in PEM armour, so the file holds the key pair's public half.
    Files.writeString(certificate, "-----BEGIN CERTIFICATE-----\n"
        + PemUtils.encodeCertificate(CertificateUtils.generateV1SelfSignedCertificate(keys, "demo")) + "\n-----END CERTIFICATE-----\n");
    AccessToken token = new AccessToken();
    token.issuer("http://127.0.0.1/realms/demo");
    token.subject("jdoe");
    token.type("Bearer");
    token.issuedNow();
    // The token is valid for 60 seconds, so it is still current during the first two checks.
    token.exp((long) Time.currentTime() + 60);
    String jwt = new JWSBuilder().type("JWT").jsonContent(token).rsa256(keys.getPrivate());

    assertTrue(verify(dir, jwt, certificate, "http://127.0.0.1/realms/demo").startsWith("Token is valid."));
    // The same valid token is refused when the configured realm URL differs from its issuer.
    assertTrue(verify(dir, jwt, certificate, "http://127.0.0.1/realms/other").startsWith("Token is invalid: Invalid token issuer"));
    // The same claims are signed again with an expiry one second in the past.
    token.exp((long) Time.currentTime() - 1);
    String expired = new JWSBuilder().type("JWT").jsonContent(token).rsa256(keys.getPrivate());
    assertTrue(verify(dir, expired, certificate, "http://127.0.0.1/realms/demo").startsWith("Token is invalid"));
  }

  /**
   * Rewrites the properties file on each call. Backslashes become slashes because a properties
   * file treats a backslash as an escape character.
   */
  private static String verify(Path dir, String jwt, Path certificate, String realmUrl) throws Exception {
    Path properties = dir.resolve("verifier.properties");
    Files.writeString(properties, "public.certificate=" + certificate.toString().replace("\\", "/") + "\nrealm.url=" + realmUrl + "\n");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures System.out as UTF-8 and restores it in finally, so the printed verdict is returned
    // as a string.
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      TokenVerifier.main(new String[] {jwt, properties.toString()});
    } finally {
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  @Test
  void anotherErrorIsNotRetried() {
    // The error thrown is not the retryable class, so it passes out unchanged after a single
    // attempt even though three are allowed.
    KeycloakAuthenticationRetryStrategy strategy = new KeycloakAuthenticationRetryStrategy();
    AtomicInteger calls = new AtomicInteger();
    IllegalStateException other = new IllegalStateException("down");
    assertSame(other, assertThrows(IllegalStateException.class, () -> strategy.retry(() -> {
      calls.incrementAndGet();
      throw other;
    }, 3, KeycloakAuthenticationRetryException.class)));
    assertEquals(1, calls.get());
  }

  @Test
  void tokenRequestRetriesWhileTheServerAsksForIt() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is then read back for the server URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      int call = calls.incrementAndGet();
      // The server is busy for the first two calls, and for any path that contains
      // /usersource/broken/.
      boolean busy = call < 3 || exchange.getRequestURI().getPath().contains("/usersource/broken/");
      byte[] body = (busy ? "{\"error_code\":\"SSO_ERR_001\",\"error_message\":\"LDAP busy\"}" : "{\"access_token\":\"t" + call + "\"}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(busy ? 503 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      AdapterConfig config = new AdapterConfig();
      config.setRealm("demo");
      config.setAuthServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
      config.setResource("mule-app");
      config.setPublicClient(true);
      var deployment = KeycloakDeploymentBuilder.build(config);
      // Calls 1 and 2 get 503 and call 3 returns t3, so the first token needs three attempts.
      assertEquals("t3", SecurityUtils.getToken("jdoe", "secret", "default", deployment, null, "c").getToken());
      // The broken source answers 503 every time, so the retries run out and the retry exception
      // is thrown.
      assertThrows(KeycloakAuthenticationRetryException.class,
          () -> SecurityUtils.getToken("jdoe", "secret", "broken", deployment, null, "c"));
      // Six calls in all: three for the first token plus three for the broken source.
      assertEquals(6, calls.get());
    } finally {
      // Stops at once, with no delay.
      server.stop(0);
    }
  }
}
