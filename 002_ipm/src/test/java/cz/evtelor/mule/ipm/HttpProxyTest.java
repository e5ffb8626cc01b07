/*
 * Sends requests through the proxy operation to backends that record every request they receive
 * and answer as each test's handler decides. Each test then checks the request the backend saw and
 * the result or error code the operation produced. send builds the incoming request from a method,
 * payload, headers and parameter pairs, turns the callback into a blocking future and rethrows the
 * operation's error; config adds default socket properties to every configuration. Backends are
 * registered in open so they are stopped after each test, and seen gathers requests from server
 * threads for last and the count checks.
 */
package cz.evtelor.mule.ipm;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.GenericProxyException;
import cz.evtelor.mule.ipm.api.exception.ReadTimeoutException;
import cz.evtelor.mule.ipm.api.http.ProxyHttpResponseAttributes;
import cz.evtelor.mule.ipm.api.http.authentication.BasicAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.DigestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.NtlmAuthentication;
import cz.evtelor.mule.ipm.api.http.parameter.ClientKeystore;
import cz.evtelor.mule.ipm.api.http.parameter.HttpHeader;
import cz.evtelor.mule.ipm.api.http.proxy.ViaHttpProxyConfig;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.internal.http.config.HttpProxyConfig;
import cz.evtelor.mule.ipm.internal.http.operation.HttpProxyOperation;
import cz.evtelor.mule.ipm.internal.http.parameter.ExclusiveHttpHeaders;
import cz.evtelor.mule.ipm.internal.http.parameter.HttpRequestParameter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.InMemoryCursorStreamConfig;
import org.mule.runtime.core.api.streaming.bytes.InMemoryCursorStreamProvider;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

/** The http-proxy operation through the host's HTTP service, against JDK HTTP(S) backends on 127.0.0.1. */
class HttpProxyTest extends IpmTestSupport {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** What a backend saw of one request. */
    record Seen(String method, URI uri, Headers headers, String body) {
    }

    /**
     * JUnit creates this directory for each test and removes it afterwards; it is handed to
     * keystore for the TLS tests.
     */
    @TempDir
    Path dir;

    /**
     * Server handler threads add to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    /**
     * Every server or socket a test starts goes here so closeAll can stop it after the test.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    private HttpProxyOperation operation;
    /** The incoming request's path, which chooses the client keystore. */
    private String requestPath = "/in";

    @BeforeEach
    void createOperation() {
        // Created from the host before each test, so every test gets its own operation instance.
        operation = create(HttpProxyOperation.class);
    }

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable closeable : open) {
            closeable.close();
        }
    }

    private HttpServer serve(final HttpServer server, final HttpHandler handler) {
        // A single root context catches every path. The request is recorded, with the body read
        // fully as UTF-8, before the handler runs, so handlers cannot read the body again and the
        // record exists even if the handler fails.
        server.createContext("/", exchange -> {
            seen.add(new Seen(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            handler.handle(exchange);
        });
        server.start();
        // stop(0) shuts the server down without waiting for open exchanges.
        open.add(() -> server.stop(0));
        return server;
    }

    private HttpServer backend(final HttpHandler handler) throws Exception {
        // Port 0 on loopback gives a free port, and a backlog of 0 leaves the system default.
        return serve(HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0), handler);
    }

    /** Answers with the status, body and header name-value pairs given. */
    private static HttpHandler answer(final int status, final String body, final String... headers) {
        // Headers come as name-value pairs, so an odd count would fail on the last index.
        return exchange -> {
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(UTF_8);
            // In the JDK server a length of -1 means no body, while 0 would mean chunked, so an
            // empty body is sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private static String url(final HttpServer server, final String pathAndQuery) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    private Seen last() {
        // Returns the most recent request and fails if the backend has seen none.
        return seen.get(seen.size() - 1);
    }

    private HttpProxyConfig config(final Object... parameters) {
        // Grows the array by two slots so the socket-properties pair follows whatever pairs the
        // test gave; for example, ("insecure", true) becomes four entries.
        Object[] all = java.util.Arrays.copyOf(parameters, parameters.length + 2);
        all[parameters.length] = "tcp-client-socket-properties";
        all[parameters.length + 1] = create(TcpClientSocketProperties.class);
        return create(HttpProxyConfig.class, all);
    }

    /** Runs the operation as a flow does for an incoming request and waits for its callback. */
    @SuppressWarnings("unchecked")
    private Result<InputStream, ProxyHttpResponseAttributes> send(final HttpProxyConfig config, final HttpRequestAuthentication authentication,
            final String method, final Object payload, final ExclusiveHttpHeaders headers, final Object... request) throws Throwable {
        // The callback may complete on another thread, and the future lets send block until it
        // does.
        CompletableFuture<Result<InputStream, ProxyHttpResponseAttributes>> done = new CompletableFuture<>();
        // Missing headers become an empty ExclusiveHttpHeaders; a payload that is not already a
        // TypedValue is wrapped with a data type taken from the object, such as a String.
        operation.httpProxy(config, create(HttpRequestParameter.class, request), headers != null ? headers : create(ExclusiveHttpHeaders.class),
                authentication, new HttpRequestAttributes(new MultiMap<>(), method, requestPath, requestPath, "127.0.0.1:50000"),
                payload instanceof TypedValue ? (TypedValue<Object>) payload : new TypedValue<>(payload, DataType.fromObject(payload)), null,
                new CompletionCallback<InputStream, ProxyHttpResponseAttributes>() {
                    @Override
                    public void success(final Result<InputStream, ProxyHttpResponseAttributes> result) {
                        done.complete(result);
                    }

                    @Override
                    public void error(final Throwable e) {
                        done.completeExceptionally(e);
                    }
                });
        try {
            // Waits at most 20 seconds. An error from the callback arrives wrapped in
            // ExecutionException and is unwrapped so that tests see the operation's own exception
            // type.
            return done.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    private static String body(final Result<InputStream, ProxyHttpResponseAttributes> result) throws Exception {
        // A null output counts as an empty body.
        return result.getOutput() == null ? "" : new String(result.getOutput().readAllBytes(), UTF_8);
    }

    private static TypedValue<Object> stream(final String text) {
        // Declared as an input stream, so the operation gets a stream payload rather than a
        // string; the streaming-mode checks rely on this.
        return new TypedValue<>(new ByteArrayInputStream(text.getBytes(UTF_8)), DataType.INPUT_STREAM);
    }

    private ProxyErrorCode failure(final HttpProxyConfig config, final Object... request) {
        // Sends a plain GET with an empty payload and returns the error code of the
        // GenericProxyException it must throw.
        return ((GenericProxyException) assertThrows(GenericProxyException.class,
                () -> send(config, null, "GET", "", null, request))).getErrorCode();
    }

    @Test
    void forwardsTheRequestAndReturnsTheBackendsResponse() throws Throwable {
        HttpServer backend = backend(answer(201, "made", "X-Backend", "b1", "Content-Type", "text/plain"));
        Result<InputStream, ProxyHttpResponseAttributes> result = send(config(), null, "POST", "order 7", null,
                "address", url(backend, "/orders?id=7"));
        // Method, path with query, and body reach the backend unchanged.
        assertEquals("POST /orders?id=7 order 7", last().method() + " " + last().uri() + " " + last().body());
        ProxyHttpResponseAttributes attributes = result.getAttributes().get();
        assertEquals(201, attributes.getStatusCode());
        // The backend sets no reason phrase of its own, so the standard phrase for 201 is
        // expected.
        assertEquals("Created", attributes.getReasonPhrase());
        assertEquals("b1", attributes.getHeaders().get("X-Backend"));
        // The attributes report the outgoing method and the full backend URI.
        assertEquals("POST " + url(backend, "/orders?id=7"), attributes.getRequestMethod() + " " + attributes.getRequestUri());
        // The media type follows the backend's Content-Type.
        assertEquals("text/plain", result.getMediaType().get().toRfcString());
        assertEquals("made", body(result));
    }

    @Test
    void methodOverrideHeadersAndQueryParameters() throws Throwable {
        HttpServer backend = backend(answer(200, "ok"));
        MultiMap<String, String> query = new MultiMap<>();
        query.put("q", "a b");
        ExclusiveHttpHeaders staticHeaders = create(ExclusiveHttpHeaders.class, "http-headers",
                List.of(create(HttpHeader.class, "key", "X-Static", "value", "s1"), create(HttpHeader.class, "key", "X-Blank", "value", " ")));
        // The method parameter replaces the incoming GET. Query parameters are appended to the
        // address's own query with form encoding, so "a b" arrives as "q=a+b" after "id=1".
        send(config(), null, "GET", "", staticHeaders, "address", url(backend, "/items?id=1"), "method", "DELETE",
                "query-parameters", query);
        assertEquals("DELETE /items?id=1&q=a+b", last().method() + " " + last().uri());
        assertEquals("s1", last().headers().getFirst("X-Static"));
        // A header whose value is only blank is not sent.
        assertFalse(last().headers().containsKey("X-Blank"));

        MultiMap<String, String> dynamic = new MultiMap<>();
        dynamic.put("X-Dynamic", "d1");
        // Dynamic headers arrive as a multimap and are sent like the static ones.
        send(config(), null, "GET", "", create(ExclusiveHttpHeaders.class, "dynamic-http-headers", dynamic),
                "address", url(backend, "/items"));
        assertEquals("GET d1", last().method() + " " + last().headers().getFirst("X-Dynamic"));
    }

    private <T extends HttpRequestAuthentication> T authentication(final Class<T> type, final Object... more) {
        // Username and password get defaults, and extra pairs add to or override them; the map is
        // copied into a HashMap because Map.of cannot be changed.
        Map<String, Object> parameters = new HashMap<>(Map.of("username", "ntlm-user", "password", "secret"));
        for (int i = 0; i < more.length; i += 2) {
            parameters.put((String) more[i], more[i + 1]);
        }
        return host.create(type, parameters);
    }

    @Test
    void basicAuthenticationIsSentPreemptively() throws Throwable {
        String expected = "Basic " + Base64.getEncoder().encodeToString("ntlm-user:secret".getBytes(UTF_8));
        // The backend accepts only the exact Basic header for ntlm-user:secret and otherwise
        // answers 401 with a challenge.
        HttpServer backend = backend(exchange -> answer(expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401,
                "", "WWW-Authenticate", "Basic realm=\"ipm\"").handle(exchange));
        assertEquals(200, send(config(), authentication(BasicAuthentication.class), "GET", "", null, "address", url(backend, "/basic"))
                .getAttributes().get().getStatusCode());
        // A single request means the credentials went out with the first request, with no
        // challenge round.
        assertEquals(1, seen.size());
    }

    private static String md5(final String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest
        // starting with byte 0x0a prints as "0a…" rather than "a…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    @Test
    void digestAuthenticationAnswersTheChallenge() throws Throwable {
        HttpServer backend = backend(exchange -> {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> digest = new HashMap<>();
            // Splits the Authorization header into name=value fields, each value either quoted or
            // running up to a comma or space; a missing header gives no fields.
            Matcher field = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header == null ? "" : header);
            while (field.find()) {
                digest.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
            }
            try {
                // This is the qop=auth response: MD5 of HA1, nonce, nc, cnonce, qop and HA2 joined
                // by colons, where HA1 hashes user, realm and password and HA2 hashes method and
                // uri.
                String expected = md5(md5("ntlm-user:ipm:secret") + ":n0nce:" + digest.get("nc") + ":" + digest.get("cnonce") + ":auth:"
                        + md5(exchange.getRequestMethod() + ":" + digest.get("uri")));
                // Any mismatch, including the first unauthenticated request, gets 401 with a
                // challenge for realm ipm, nonce n0nce and qop auth.
                answer(expected.equals(digest.get("response")) ? 200 : 401, "",
                        "WWW-Authenticate", "Digest realm=\"ipm\", nonce=\"n0nce\", qop=\"auth\"").handle(exchange);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(200, send(config(), authentication(DigestAuthentication.class), "PUT", "data", null, "address", url(backend, "/digest"))
                .getAttributes().get().getStatusCode());
        // Two requests are expected, the challenged one and the answered one, and the body is sent
        // again with the second.
        assertEquals(2, seen.size());
        assertEquals("data", last().body());
    }

    /**
     * A JDK HttpServer answers the NTLM handshake: the negotiate message (type 1) gets a challenge
     * (type 2, built here) and the authenticate message (type 3) must name the user and domain.
     */
    @Test
    void ntlmAuthenticationRunsTheHandshake() throws Throwable {
        // The 48 bytes are little-endian, the NTLM wire order. They hold the signature, type 2, an
        // empty target-name buffer pointing at offset 48, a flags value, an eight-byte server
        // challenge, eight zero bytes, and an empty target-info buffer also at 48.
        ByteBuffer challenge = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        challenge.put("NTLMSSP\0".getBytes(UTF_8)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48)
                .putInt(0x00000201).put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).putLong(0).putShort((short) 0).putShort((short) 0).putInt(48);
        HttpServer backend = backend(exchange -> {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            // Drops the five-character "NTLM " prefix and decodes the rest; offset 8 holds the
            // message type, just after the eight-byte signature.
            ByteBuffer message = header == null ? null : ByteBuffer.wrap(Base64.getDecoder().decode(header.substring(5))).order(ByteOrder.LITTLE_ENDIAN);
            // A request without a header gets a bare NTLM challenge and a type 1 message gets the
            // built type 2; anything else is treated as type 3.
            if (message == null || message.getInt(8) == 1) {
                answer(401, "", "WWW-Authenticate", message == null ? "NTLM" : "NTLM " + Base64.getEncoder().encodeToString(challenge.array()))
                        .handle(exchange);
            } else {
                byte[] bytes = message.array();
                // In a type 3 message the domain and user fields each have a 16-bit length (at 28
                // and 36) and a 32-bit offset (at 32 and 40). Both are read as UTF-16LE and joined
                // with a backslash.
                answer(200, new String(bytes, message.getInt(32), message.getShort(28), UTF_16LE) + "\\"
                        + new String(bytes, message.getInt(40), message.getShort(36), UTF_16LE)).handle(exchange);
            }
        });
        Result<InputStream, ProxyHttpResponseAttributes> result = send(config(),
                authentication(NtlmAuthentication.class, "domain", "corp", "workstation", "ws1"), "GET", "", null, "address", url(backend, "/ntlm"));
        // The configured domain "corp" comes back as "CORP", so the client upper-cases the domain
        // it sends.
        assertEquals("CORP\\ntlm-user", body(result));
        // Three requests are expected: unauthenticated, negotiate, then authenticate.
        assertEquals(3, seen.size());
        // The second request must carry the negotiate message, checked by its fixed encoded
        // prefix.
        assertTrue(seen.get(1).headers().getFirst("Authorization").startsWith("NTLM TlRMTVNTUAAB"));
    }

    private HttpsServer httpsBackend(final boolean clientAuth, final HttpHandler handler) throws Exception {
        // The server's key material comes from the test keystore, which other tests also use as
        // the trust store and client keystore.
        SSLContext context = sslContext(keystore(dir));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(final HttpsParameters parameters) {
                // Starts from the context's defaults and only sets whether a client certificate is
                // required.
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(clientAuth);
                parameters.setSSLParameters(ssl);
            }
        });
        return (HttpsServer) serve(server, handler);
    }

    @Test
    void tlsWithTrustStoreOrInsecureAndUntrustedRefused() throws Throwable {
        HttpsServer backend = httpsBackend(false, answer(200, "secure"));
        String trustStore = keystore(dir).getPath();
        // Either trusting the test keystore or turning on insecure lets the TLS handshake succeed.
        assertEquals("secure", body(send(config("trust-store", trustStore, "trust-store-password", PASSWORD), null, "GET", "", null,
                "address", url(backend, "/tls"))));
        assertEquals("secure", body(send(config("insecure", true), null, "GET", "", null, "address", url(backend, "/tls"))));
        // With neither, the untrusted certificate fails as IPM_SND_003; zero SSL retries keep it
        // to a single attempt.
        assertEquals(ProxyErrorCode.IPM_SND_003, failure(config(), "address", url(backend, "/tls"), "ssl-failure-retry-attempts", 0));
    }

    @Test
    void clientKeystoreIsChosenByRequestPath() throws Throwable {
        // Requires a client certificate and answers with the subject name of the certificate the
        // client presented.
        HttpsServer backend = httpsBackend(true, exchange -> answer(200,
                ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName()).handle(exchange));
        String store = keystore(dir).getPath();
        HttpProxyConfig config = config("trust-store", store, "trust-store-password", PASSWORD, "client-keystores", List.of(create(
                ClientKeystore.class, "path", store, "password", PASSWORD, "alias", "ipm", "mapping", "/secure/**")));
        requestPath = "/secure/orders";
        // /secure/orders matches the mapping, so the client presents its certificate, whose
        // subject is CN=127.0.0.1.
        assertEquals("CN=127.0.0.1", body(send(config, null, "GET", "", null, "address", url(backend, "/x"))));
        requestPath = "/open";
        // /open matches no mapping, so no certificate is sent, and the server's required client
        // authentication fails the handshake.
        assertEquals(ProxyErrorCode.IPM_SND_003, failure(config, "address", url(backend, "/x"), "ssl-failure-retry-attempts", 0));
    }

    @Test
    void outboundProxyWithCredentials() throws Throwable {
        String credentials = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes(UTF_8));
        // The JDK server acts as the proxy: it answers 407 with a Basic challenge unless the pu:pp
        // credentials are present, and it echoes the request URI it received.
        HttpServer proxy = backend(exchange -> answer(credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")) ? 200 : 407,
                "via proxy " + exchange.getRequestURI(), "Proxy-Authenticate", "Basic realm=\"proxy\"").handle(exchange));
        HttpProxyConfig config = config("proxy-config", create(ViaHttpProxyConfig.class, "host", "127.0.0.1",
                "port", proxy.getAddress().getPort(), "username", "pu", "password", "pp"));
        // The test opens nothing on this port, so the answer can only come from the proxy, which
        // echoes the absolute target address it was sent.
        String address = "http://127.0.0.1:" + freePort() + "/far";
        assertEquals("via proxy " + address, body(send(config, null, "GET", "", null, "address", address)));
    }

    @Test
    void cookiesAreKeptBetweenCalls() throws Throwable {
        HttpServer backend = backend(answer(200, "", "Set-Cookie", "session=abc; Path=/"));
        HttpProxyConfig config = config("enable-cookies", true);
        send(config, null, "GET", "", null, "address", url(backend, "/login"));
        // The first call carries no cookie; the Set-Cookie it receives is stored and sent back on
        // the next call with the same config.
        assertNull(last().headers().getFirst("Cookie"));
        send(config, null, "GET", "", null, "address", url(backend, "/account"));
        assertEquals("session=abc", last().headers().getFirst("Cookie"));
    }

    @Test
    void redirectsFollowedUnlessTurnedOff() throws Throwable {
        // /old redirects to /new with a relative Location, and every other path answers 200.
        HttpServer backend = backend(exchange -> (exchange.getRequestURI().getPath().equals("/old")
                ? answer(302, "", "Location", "/new") : answer(200, "new place")).handle(exchange));
        assertEquals("new place", body(send(config(), null, "GET", "", null, "address", url(backend, "/old"))));
        // With redirects off, the 302 itself is the result.
        assertEquals(302, send(config("follow-redirects", false), null, "GET", "", null, "address", url(backend, "/old"))
                .getAttributes().get().getStatusCode());
    }

    @Test
    void requestRetriedWhenTheConnectionIsRemotelyClosed() throws Throwable {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        open.add(server);
        // A raw socket server accepts two connections: the first is closed after the request
        // headers with no response, and the second answers 200 with body ok.
        CompletableFuture.runAsync(() -> {
            for (int attempt = 0; attempt < 2; attempt++) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // Reads until the blank line that ends the headers. state counts matched bytes
                    // of CR LF CR LF, so \r\n\r\n moves it through 1, 2, 3, 4, and any other byte
                    // resets it to 0.
                    for (int state = 0; state < 4; ) {
                        int b = in.read();
                        state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
                    }
                    // Only the second attempt answers; the first socket closes unanswered when the
                    // try block ends.
                    if (attempt == 1) {
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(UTF_8));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The operation must retry after the first connection closes and return the second answer.
        assertEquals("ok", body(send(config(), null, "GET", "", null, "address", "http://127.0.0.1:" + server.getLocalPort() + "/flaky")));
    }

    @Test
    void streamingAndSendBodyModes() throws Throwable {
        HttpServer backend = backend(answer(200, "streamed back"));
        String address = url(backend, "/body");
        send(config(), null, "POST", stream("abc"), null, "address", address, "request-streaming-mode", "ALWAYS");
        // ALWAYS sends the body chunked; NEVER, below, sends it with Content-Length 3.
        assertEquals("chunked abc", last().headers().getFirst("Transfer-Encoding") + " " + last().body());
        send(config(), null, "POST", stream("abc"), null, "address", address, "request-streaming-mode", "NEVER");
        assertEquals("3 abc", last().headers().getFirst("Content-Length") + " " + last().body());
        // a repeatable stream of known size that the flow has partly read: the rest is sent, with its own length
        CursorStream partlyRead = new InMemoryCursorStreamProvider(new ByteArrayInputStream("abcde".getBytes(UTF_8)),
                InMemoryCursorStreamConfig.getDefault(), new ByteBufferManager() {
                    @Override
                    public ByteBuffer allocate(final int capacity) {
                        return ByteBuffer.allocate(capacity);
                    }

                    // Buffers are plain heap buffers, so there is nothing to release.
                    @Override
                    public void deallocate(final ByteBuffer byteBuffer) {
                    }
                }).openCursor();
        // The cursor now sits at position 2, so of the declared length 5, the remaining 3 bytes
        // "cde" are what must be sent.
        assertEquals(2, partlyRead.skip(2));
        Result<InputStream, ProxyHttpResponseAttributes> rest = send(config(), null, "POST",
                new TypedValue<>(partlyRead, DataType.INPUT_STREAM, OptionalLong.of(5)), null, "address", address, "request-streaming-mode", "NEVER");
        assertEquals("3 cde", rest.getAttributes().get().getRequestHeaders().get("Content-Length") + " " + last().body());
        // send-body-mode NEVER drops even a POST body.
        send(config(), null, "POST", "abc", null, "address", address, "send-body-mode", "NEVER");
        assertEquals("", last().body());
        // By default a GET sends no body; ALWAYS, below, forces one.
        send(config(), null, "GET", "abc", null, "address", address);
        assertEquals("", last().body());
        send(config(), null, "GET", "abc", null, "address", address, "send-body-mode", "ALWAYS");
        assertEquals("abc", last().body());
        Result<InputStream, ProxyHttpResponseAttributes> streamed = send(config("stream-response", true), null, "GET", "", null, "address", address);
        // With stream-response on, the output is not a ByteArrayInputStream, yet it still reads as
        // the full body.
        assertFalse(streamed.getOutput() instanceof ByteArrayInputStream);
        assertEquals("streamed back", body(streamed));
    }

    @Test
    void readTimeoutAndRefusedConnection() throws Exception {
        // The backend sleeps 1500 ms before answering, well past the response timeout of 300 set
        // below.
        HttpServer slow = backend(exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(200, "late").handle(exchange);
        });
        GenericProxyException timeout = assertThrows(GenericProxyException.class,
                () -> send(config(), null, "GET", "", null, "address", url(slow, "/slow"), "response-timeout", 300));
        // A read timeout surfaces as ReadTimeoutException with IPM_SND_002.
        assertInstanceOf(ReadTimeoutException.class, timeout);
        assertEquals(ProxyErrorCode.IPM_SND_002, timeout.getErrorCode());
        // A port from freePort with no listener gives a failed connection, reported with the same
        // IPM_SND_003 as a TLS failure.
        assertEquals(ProxyErrorCode.IPM_SND_003, failure(config(), "address", "http://127.0.0.1:" + freePort() + "/"));
    }

    @Test
    void clientAndServerErrorsArePassedThrough() throws Throwable {
        // /missing answers 404 and every other path answers 503, both with body "no".
        HttpServer backend = backend(exchange -> answer(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 503, "no").handle(exchange));
        // Error statuses come back as a normal result with status, reason and body, not as a
        // thrown error.
        Result<InputStream, ProxyHttpResponseAttributes> missing = send(config(), null, "GET", "", null, "address", url(backend, "/missing"));
        assertEquals("404 Not Found no", missing.getAttributes().get().getStatusCode() + " " + missing.getAttributes().get().getReasonPhrase()
                + " " + body(missing));
        assertEquals(503, send(config(), null, "GET", "", null, "address", url(backend, "/down")).getAttributes().get().getStatusCode());
    }
}
