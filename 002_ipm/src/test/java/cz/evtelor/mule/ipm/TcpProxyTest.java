/*
 * Tests the TCP proxy end to end. A TcpSocketListener on a free loopback port passes its output
 * through a HostSourceCallback to TcpProxyOperation.sendTcpRequest, which connects to a backend
 * server that the test runs on its own threads. The tests cover echo relaying, TLS on both legs,
 * the max-connections limit, the client so-timeout, and the error-code chains for bad addresses.
 * Every listener and socket created is kept in a list and stopped or closed after each test.
 */
package cz.evtelor.mule.ipm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.GenericProxyException;
import cz.evtelor.mule.ipm.api.exception.ProcessingException;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.api.tcp.TcpServerSocketProperties;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpListenerConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpProxyConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.operation.TcpProxyOperation;
import cz.evtelor.mule.ipm.internal.socket.tcp.parameter.TcpSocketRequestParameter;
import cz.evtelor.mule.ipm.internal.socket.tcp.source.TcpSocketListener;
import cz.evtelor.stubs.host.HostSourceCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.api.tls.TlsContextFactory;

class TcpProxyTest extends IpmTestSupport {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    Path dir;

    /**
     * Servers and sockets to close after the test; backend accept threads also append accepted
     * sockets here.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    private final List<TcpSocketListener> listeners = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        // Listeners are stopped before the backend servers and sockets are closed.
        listeners.forEach(TcpSocketListener::onStop);
        for (AutoCloseable closeable : open) {
            closeable.close();
        }
    }

    private TcpProxyConfig proxyConfig(final TlsContextFactory tls, final Object... clientProperties) {
        // Every proxy config allows one connection; aSecondConnectionPastMaxConnectionsIsRefused
        // depends on that. clientProperties are name/value pairs for the client socket properties,
        // such as ("so-timeout", 1500), and the plain-TCP tests pass null for tls.
        return create(TcpProxyConfig.class, "tlsContext", tls, "max-connections", 1,
                "tcp-client-socket-properties", create(TcpClientSocketProperties.class, clientProperties));
    }

    private TcpSocketRequestParameter address(final String address) {
        return create(TcpSocketRequestParameter.class, "address", address);
    }

    /** A listener on a free port whose flow is the proxy operation to the given address. */
    private HostSourceCallback<InboundSocketWrapper, ImmutableSocketAttributes> listen(final int port, final TlsContextFactory tls,
            final TcpProxyConfig config, final String address) {
        TcpListenerConfig listenerConfig = create(TcpListenerConfig.class, "host", "127.0.0.1", "port", port, "tlsContext", tls,
                "tcp-server-socket-properties", create(TcpServerSocketProperties.class));
        TcpSocketListener listener = create(TcpSocketListener.class, "config", listenerConfig);
        TcpProxyOperation operation = create(TcpProxyOperation.class);
        TcpSocketRequestParameter parameters = address(address);
        // The callback's flow runs the proxy operation with the listener's result output, and
        // records outputs and errors that tests read later as getOutputs() and getErrors().
        HostSourceCallback<InboundSocketWrapper, ImmutableSocketAttributes> callback = new HostSourceCallback<>(listener,
                result -> operation.sendTcpRequest(config, parameters, "UTF-8", result.getOutput()));
        listener.onStart(callback);
        // Kept so closeAll can call onStop even when the test fails.
        listeners.add(listener);
        return callback;
    }

    /** A backend that hands each connection to the handler on its own thread. */
    private int backend(final ServerSocket server, final Consumer<Socket> handler) {
        // Closing this server from closeAll makes accept() throw, which ends the loop and the
        // thread.
        open.add(server);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    // Each connection's handler gets its own thread, so a handler that blocks,
                    // such as echo, does not stop further accepts.
                    new Thread(() -> handler.accept(socket)).start();
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread cannot keep the JVM alive if accept() never returns.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void echo(final Socket socket) {
        try {
            // Copies until the proxy closes its side; an exception when the peer goes away ends
            // the copy quietly.
            socket.getInputStream().transferTo(socket.getOutputStream());
        } catch (Exception e) {
            // peer gone
        }
    }

    private static String roundTrip(final Socket client, final String line) throws Exception {
        // The 5 s timeout makes a missing reply fail with SocketTimeoutException instead of
        // hanging the test.
        client.setSoTimeout(5000);
        // The newline is needed because readLine returns only at a line end: writing "hello\n"
        // through the echo yields "hello".
        client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
        return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }


    @Test
    void relaysBytesBothWaysFromTheListenerToTheBackend() throws Exception {
        int backend = backend(new ServerSocket(0, 50, LOOPBACK), TcpProxyTest::echo);
        int port = freePort();
        // No TLS on either leg: listener and proxy config both get null.
        HostSourceCallback<?, ?> flow = listen(port, null, proxyConfig(null), "tcp://127.0.0.1:" + backend);
        try (Socket client = new Socket(LOOPBACK, port)) {
            assertEquals("hello", roundTrip(client, "hello"));
            // A second round trip on the same socket shows the relay stays open after the first
            // reply.
            assertEquals("again", roundTrip(client, "again"));
        }
        // After the client closes, waits until the callback has recorded exactly one output, then
        // checks that no error was recorded.
        FailoverTest.await(() -> flow.getOutputs().size() == 1);
        assertEquals(List.of(), flow.getErrors());
    }

    @Test
    void relaysOverTlsOnBothSides() throws Exception {
        File keystore = keystore(dir);
        SSLContext ssl = sslContext(keystore);
        // The backend is a TLS server socket using the keystore's key pair, so the proxy's
        // outbound leg must speak TLS too.
        int backend = backend(ssl.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK), TcpProxyTest::echo);
        TlsContextFactory server = TlsContextFactory.builder().keyStorePath(keystore.getPath()).keyStoreType("PKCS12")
                .keyStorePassword(PASSWORD).keyPassword(PASSWORD).build();
        // The outbound factory trusts the same self-signed certificate the backend presents.
        TlsContextFactory client = TlsContextFactory.builder().trustStorePath(keystore.getPath()).trustStoreType("PKCS12")
                .trustStorePassword(PASSWORD).build();
        int port = freePort();
        listen(port, server, proxyConfig(client), "tcp://127.0.0.1:" + backend);
        // The test client uses a context that trusts the listener's certificate, because both come
        // from one keystore.
        try (Socket socket = ssl.getSocketFactory().createSocket(LOOPBACK, port)) {
            assertEquals("secret", roundTrip(socket, "secret"));
        }
    }

    @Test
    void aSecondConnectionPastMaxConnectionsIsRefused() throws Exception {
        int backend = backend(new ServerSocket(0, 50, LOOPBACK), TcpProxyTest::echo);
        int port = freePort();
        HostSourceCallback<?, ?> flow = listen(port, null, proxyConfig(null), "tcp://127.0.0.1:" + backend);
        try (Socket first = new Socket(LOOPBACK, port)) {
            assertEquals("one", roundTrip(first, "one"));
            // With max-connections 1 and the first connection still open, this connection is
            // accepted at the socket level but is not served.
            Socket second = new Socket(LOOPBACK, port);
            // Not in try-with-resources, so it is registered for closing after the test.
            open.add(second);
            second.setSoTimeout(5000);
            // read() returning -1 within 5 s means the proxy closed this connection instead of
            // relaying it.
            assertEquals(-1, second.getInputStream().read());
            ProcessingException error = assertInstanceOf(ProcessingException.class, flow.getErrors().get(0));
            // The refusal shows up as a ProcessingException in the flow's errors, caused by a
            // RejectedExecutionException.
            assertInstanceOf(RejectedExecutionException.class, error.getCause());
            // The first connection still relays after the refusal.
            assertEquals("two", roundTrip(first, "two"));
        }
    }

    @Test
    void aReadTimeoutClosesTheBackendConnection() throws Exception {
        CompletableFuture<String> backendSaw = new CompletableFuture<>();
        // The backend reads until end of stream, so backendSaw completes only when the proxy
        // closes the backend connection.
        int backend = backend(new ServerSocket(0, 50, LOOPBACK), socket -> {
            try {
                backendSaw.complete(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                backendSaw.completeExceptionally(e);
            }
        });
        int port = freePort();
        // With a 1500 ms so-timeout on the proxy's client socket, a backend that never answers
        // triggers the read timeout.
        listen(port, null, proxyConfig(null, "so-timeout", 1500), "tcp://127.0.0.1:" + backend);
        try (Socket client = new Socket(LOOPBACK, port)) {
            client.getOutputStream().write("unanswered".getBytes(StandardCharsets.UTF_8));
            // The client socket is still open during this wait, so the backend's end of stream
            // must come from the proxy closing its side after the timeout; the wait is capped at 5
            // s.
            assertEquals("unanswered", backendSaw.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void refusedUnresolvedAndWrongAddressesFailTheOperation() throws Exception {
        // The operation is called directly without a listener; a connected socket pair from a
        // local server gives the wrapper a real inbound socket.
        TcpProxyOperation operation = create(TcpProxyOperation.class);
        TcpProxyConfig config = proxyConfig(null);
        try (ServerSocket server = new ServerSocket(0, 50, LOOPBACK); Socket client = new Socket(LOOPBACK, server.getLocalPort());
             Socket inbound = server.accept()) {
            InboundSocketWrapper wrapper = new InboundSocketWrapper(inbound);
            // Three cases, each with its expected innermost code: a freshly freed port refuses the
            // connection, a host under the reserved .invalid domain never resolves, and a udp
            // scheme is not accepted.
            for (String[] expected : new String[][] {{"tcp://127.0.0.1:" + freePort(), "IPM_SND_005"},
                    {"tcp://no-such-host.invalid:7", "IPM_SND_006"}, {"udp://127.0.0.1:7", "IPM_ANY_006"}}) {
                ProcessingException error = assertThrows(ProcessingException.class,
                        () -> operation.sendTcpRequest(config, address(expected[0]), "UTF-8", wrapper));
                List<String> codes = new ArrayList<>();
                // Walks the cause chain for as long as each link is a GenericProxyException. The
                // outermost code must be IPM_SND_003, and the last one must match the case.
                for (Throwable e = error; e instanceof GenericProxyException; e = e.getCause()) {
                    codes.add(((GenericProxyException) e).getErrorCode().name());
                }
                assertEquals(ProxyErrorCode.IPM_SND_003.name(), codes.get(0));
                assertEquals(expected[1], codes.get(codes.size() - 1));
            }
        }
    }
}
