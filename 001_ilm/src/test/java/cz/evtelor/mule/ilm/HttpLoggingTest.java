/*
 * Exercises HTTP logging against an in-process JDK HttpServer bound to a free loopback port. The
 * handler records each authorized request as a pipe-joined string in requests, and answers with
 * the status field, so tests set status before sending to choose success or failure. A request
 * without credentials gets a 401 carrying both a Digest and a Basic challenge; Digest answers are
 * checked against fixed credentials. The HTTPS test starts its own server, with keystores
 * generated by keytool into a temporary directory.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.ResponseValidatorException;
import cz.evtelor.mule.ilm.api.http.HttpHeader;
import cz.evtelor.mule.ilm.api.http.HttpLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.http.QueryParam;
import cz.evtelor.mule.ilm.api.http.tcp.TcpSocketProperties;
import cz.evtelor.mule.ilm.internal.config.HttpLoggingConfig;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.http.HttpClientProvider;
import cz.evtelor.mule.ipm.api.http.authentication.BasicAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.DigestAuthentication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.HttpConstants;

class HttpLoggingTest {

	private static final String PASSWORD = "changeit";

	private final IlmHost ilm = new IlmHost();
	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();
	/**
	 * The default answer is 202, which logsToHttpEndpoint lists as a success code.
	 */
	private int status = 202;

	HttpLoggingTest() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		// connect reads the chosen port back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@AfterEach
	void close() {
		server.stop(0);
		ilm.close();
	}

	/** Records "METHOD uri|header values|body" and answers with the status, or 401 without the right credentials. */
	private void handle(HttpExchange exchange) throws java.io.IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		InputStream in = exchange.getRequestBody();
		// A gzip body is inflated so the recorded text is the plain message whether or not the
		// client compressed it.
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		int answer = status;
		// A missing Authorization header always draws a 401 with both challenges. Nothing is
		// recorded, so clients that do not send credentials up front must retry for a request to
		// appear.
		if (authorization == null) {
			answer = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"logs\", nonce=\"n0nce\", qop=\"auth\"");
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"logs\"");
		} else if (authorization.startsWith("Digest") && !digestValid(authorization, exchange.getRequestMethod())) {
			answer = 401;
		} else {
			// The record format is method, URI with query, X-App header, Content-Encoding header,
			// auth scheme and body. Absent headers become the text "null".
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("X-App")
					+ "|" + exchange.getRequestHeaders().getFirst("Content-Encoding") + "|" + authorization.split(" ")[0] + "|" + body);
		}
		// A length of -1 sends the response with no body.
		exchange.sendResponseHeaders(answer, -1);
		exchange.close();
	}

	/** RFC 2617 digest of user u, password p. */
	private static boolean digestValid(String header, String method) {
		// substring(7) skips "Digest " and the regex collects key=value pairs, quoted or not. The
		// response expected is MD5 of HA1:nonce:nc:cnonce:auth:HA2, where HA1 covers the fixed
		// user, realm and password and HA2 the method and URI. A missing field becomes "null" in
		// the string and so fails the match.
		Map<String, String> f = new java.util.HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header.substring(7));
		while (m.find()) {
			f.put(m.group(1), m.group(2));
		}
		String ha1 = md5("u:logs:p");
		String ha2 = md5(method + ":" + f.get("uri"));
		return md5(ha1 + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2).equals(f.get("response"));
	}

	private static String md5(String s) {
		// Yields lowercase hex. The checked exceptions of getInstance are wrapped unchecked so the
		// helper can be used in expressions.
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private LoggingConnection<?, ?> connect(Object authentication) throws Exception {
		// Plain HTTP on the local server's port; the authentication object is passed through
		// unchanged, so each test chooses Basic or Digest.
		return ilm.create(HttpClientProvider.class, "host", "127.0.0.1", "port", server.getAddress().getPort(),
				"socket-properties", new TcpSocketProperties(), "authentication", authentication).connect();
	}

	@Test
	void logsToHttpEndpoint() throws Exception {
		// PUT with gzip allowed, 200 and 202 counted as success, and one header and one query
		// parameter. All of these must show up in the recorded request line.
		HttpLoggingConfig config = ilm.config(HttpLoggingConfig.class, "template-file", "templates/msg.tpl", "path", "/logs",
				"method", "PUT", "allow-gzip", "true", "success-http-status-codes", "200,202",
				"http-headers", List.of(ilm.create(HttpHeader.class, "key", "X-App", "value", "shop")),
				"query-params", List.of(ilm.create(QueryParam.class, "key", "source", "value", "ilm")));
		BasicAuthentication basic = ilm.create(BasicAuthentication.class, "username", "u", "password", "p");

		HttpLoggingModuleAttributes attributes = (HttpLoggingModuleAttributes) ilm.send(config, connect(basic), "h1", "hello");

		assertEquals(List.of("PUT /logs?source=ilm|shop|gzip|Basic|hello"), requests);
		assertEquals(202, attributes.getStatusCode());
		// The written length is the uncompressed body, "hello" being five characters, even though
		// the request went out gzipped.
		assertEquals(5, attributes.getWrittenLength());
	}

	@Test
	void responseWithoutBodyIsSuccess() throws Exception {
		// A 204 with no response body must not be treated as an error, even with exceptions not
		// ignored.
		status = 204;
		HttpLoggingConfig config = ilm.config(HttpLoggingConfig.class, "template-file", "templates/msg.tpl", "ignore-exceptions", "false");
		BasicAuthentication basic = ilm.create(BasicAuthentication.class, "username", "u", "password", "p");

		HttpLoggingModuleAttributes attributes = (HttpLoggingModuleAttributes) ilm.send(config, connect(basic), "h4", "x");

		assertEquals(204, attributes.getStatusCode());
	}

	@Test
	void trustAllYieldsToTheTrustStoreOfTheTlsContext(@TempDir Path dir) throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The server presents the key pair from the "server" keystore. Null trust managers in init
		// leave the default ones, and no client certificate is requested.
		keys.init(KeyStore.getInstance(keystore(dir, "server"), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", this::handle);
		https.start();
		HttpLoggingConfig config = ilm.config(HttpLoggingConfig.class, "template-file", "templates/msg.tpl", "ignore-exceptions", "false");
		BasicAuthentication basic = ilm.create(BasicAuthentication.class, "username", "u", "password", "p");
		// A trust store from the separate "other" keystore does not hold the server's certificate,
		// so the handshake must fail even with trust-all set.
		TlsContextFactory otherTrust = TlsContextFactory.builder().trustStorePath(keystore(dir, "other").getPath())
				.trustStorePassword(PASSWORD).trustStoreType("PKCS12").build();
		try {
			// a trust store that does not hold the server's certificate refuses it, trust-all notwithstanding
			assertThrows(GenericLoggingException.class, () -> ilm.send(config, connectHttps(https, basic, otherTrust), "t1", "x"));
			// The handshake failed before any HTTP exchange, so the handler recorded nothing.
			assertEquals(List.of(), requests);
		} finally {
			https.stop(0);
		}
	}

	private LoggingConnection<?, ?> connectHttps(HttpsServer https, Object authentication, TlsContextFactory tls) throws Exception {
		return ilm.create(HttpClientProvider.class, "protocol", HttpConstants.Protocol.HTTPS, "host", "127.0.0.1", "port",
				https.getAddress().getPort(), "socket-properties", new TcpSocketProperties(), "authentication", authentication,
				"tlsContext", tls, "trust-all", true).connect();
	}

	/** A PKCS12 keystore with one key pair for 127.0.0.1, made by keytool now. */
	private static File keystore(Path dir, String name) throws Exception {
		File file = dir.resolve(name + ".p12").toFile();
		if (!file.exists() && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", name, "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype",
				"PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		return file;
	}

	@Test
	void answersDigestChallenge() throws Exception {
		HttpLoggingConfig config = ilm.config(HttpLoggingConfig.class, "template-file", "templates/msg.tpl", "path", "/digest");
		// With preemptive off, the first request carries no credentials and gets the 401
		// challenge. Only the retried Digest request is recorded, using the default POST without
		// X-App or gzip.
		DigestAuthentication digest = ilm.create(DigestAuthentication.class, "username", "u", "password", "p", "preemptive", "false");

		ilm.send(config, connect(digest), "h2", "secret");

		assertEquals(List.of("POST /digest|null|null|Digest|secret"), requests);
	}

	@Test
	void nonSuccessStatusIsAnError() throws Exception {
		// 500 is outside the success codes. The send fails with ILM_SND_001, wrapping the response
		// validator's ILM_SND_004.
		status = 500;
		HttpLoggingConfig config = ilm.config(HttpLoggingConfig.class, "template-file", "templates/msg.tpl", "ignore-exceptions", "false");
		BasicAuthentication basic = ilm.create(BasicAuthentication.class, "username", "u", "password", "p");

		GenericLoggingException e = assertThrows(GenericLoggingException.class, () -> ilm.send(config, connect(basic), "h3", "x"));

		assertEquals(LoggingErrorCode.ILM_SND_001, e.getErrorCode());
		assertEquals(LoggingErrorCode.ILM_SND_004, assertInstanceOf(ResponseValidatorException.class, e.getCause()).getErrorCode());
	}
}
