package cz.evtelor.examples;

import cz.evtelor.mule.ipm.api.http.ProxyHttpResponseAttributes;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.api.tcp.TcpServerSocketProperties;
import cz.evtelor.mule.ipm.internal.http.config.HttpProxyConfig;
import cz.evtelor.mule.ipm.internal.http.operation.HttpProxyOperation;
import cz.evtelor.mule.ipm.internal.http.parameter.ExclusiveHttpHeaders;
import cz.evtelor.mule.ipm.internal.http.parameter.HttpRequestParameter;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpListenerConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpProxyConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.operation.TcpProxyOperation;
import cz.evtelor.mule.ipm.internal.socket.tcp.parameter.TcpSocketRequestParameter;
import cz.evtelor.mule.ipm.internal.socket.tcp.source.TcpSocketListener;
import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.stubs.host.HostSourceCallback;
import cz.evtelor.stubs.host.MuleHost;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

/**
 * The proxy module's example: starts the module through the host stand-in, builds a
 * tcp-proxy-listener-config with its tcp-listener source and a tcp-proxy-config with the
 * tcp-outbound-endpoint operation, and relays each connection to the local port to the backend
 * given on the command line until Enter is pressed; or, with {@code http}, builds an
 * http-proxy-config and the http-proxy operation and forwards one request (a GET, or a POST of the
 * body given) to the backend address, printing the backend's answer. The module's start borrows a
 * licence first; without the vendor's licence it is refused, and the example ends there.
 * <p>
 * Arguments: {@code <local port> <backend host:port>}, or {@code http <backend address> [body]}.
 */
public final class IpmExample {

    private IpmExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: IpmExample <local port> <backend host:port> | http <backend address> [body]");
            return;
        }
        System.setProperty(MuleHost.MODULES, "ipm");
        try (MuleHost host = new MuleHost("ipm-example")) {
            host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
            if (!LicensedStart.start(host)) {
                return;
            }
            if ("http".equals(args[0])) {
                forward(host, args[1], args.length > 2 ? args[2] : "");
                return;
            }
            TcpListenerConfig listenerConfig = host.create(TcpListenerConfig.class, Map.of("host", "127.0.0.1",
                    "port", Integer.parseInt(args[0]),
                    "tcp-server-socket-properties", host.create(TcpServerSocketProperties.class, Map.of())));
            TcpSocketListener listener = host.create(TcpSocketListener.class, Map.of("config", listenerConfig));
            TcpProxyConfig proxyConfig = host.create(TcpProxyConfig.class,
                    Map.of("tcp-client-socket-properties", host.create(TcpClientSocketProperties.class, Map.of())));
            TcpProxyOperation proxy = host.create(TcpProxyOperation.class, Map.of());
            TcpSocketRequestParameter parameters = host.create(TcpSocketRequestParameter.class, Map.of("address", "tcp://" + args[1]));
            listener.onStart(new HostSourceCallback<InboundSocketWrapper, ImmutableSocketAttributes>(listener,
                    result -> proxy.sendTcpRequest(proxyConfig, parameters, "UTF-8", result.getOutput())));
            System.out.println("Relaying 127.0.0.1:" + args[0] + " to " + args[1] + "; press Enter to stop.");
            System.in.read();
            listener.onStop();
        }
    }

    /** The http-proxy operation as a flow runs it for an incoming request to the same path. */
    private static void forward(final MuleHost host, final String address, final String body) throws Exception {
        HttpProxyConfig config = host.create(HttpProxyConfig.class,
                Map.of("tcp-client-socket-properties", host.create(TcpClientSocketProperties.class, Map.of())));
        HttpProxyOperation proxy = host.create(HttpProxyOperation.class, Map.of());
        String path = URI.create(address).getPath();
        CompletableFuture<Result<InputStream, ProxyHttpResponseAttributes>> answer = new CompletableFuture<>();
        proxy.httpProxy(config, host.create(HttpRequestParameter.class, Map.of("address", address)),
                host.create(ExclusiveHttpHeaders.class, Map.of()), null,
                new HttpRequestAttributes(new MultiMap<>(), body.isEmpty() ? "GET" : "POST", path, path, "127.0.0.1"),
                new TypedValue<>(body, DataType.STRING), null, new CompletionCallback<InputStream, ProxyHttpResponseAttributes>() {
                    @Override
                    public void success(final Result<InputStream, ProxyHttpResponseAttributes> result) {
                        answer.complete(result);
                    }

                    @Override
                    public void error(final Throwable e) {
                        answer.completeExceptionally(e);
                    }
                });
        Result<InputStream, ProxyHttpResponseAttributes> result = answer.get();
        ProxyHttpResponseAttributes attributes = result.getAttributes().get();
        System.out.println(attributes.getStatusCode() + " " + attributes.getReasonPhrase() + " " + attributes.getHeaders());
        if (result.getOutput() != null) {
            System.out.println(new String(result.getOutput().readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
