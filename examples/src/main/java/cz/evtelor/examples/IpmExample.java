package cz.evtelor.examples;

import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.api.tcp.TcpServerSocketProperties;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpListenerConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpProxyConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.operation.TcpProxyOperation;
import cz.evtelor.mule.ipm.internal.socket.tcp.parameter.TcpSocketRequestParameter;
import cz.evtelor.mule.ipm.internal.socket.tcp.source.TcpSocketListener;
import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.stubs.host.HostSourceCallback;
import cz.evtelor.stubs.host.MuleHost;

import java.util.Map;

import org.mule.extension.socket.api.ImmutableSocketAttributes;

/**
 * The proxy module's example: starts the module through the host stand-in, builds a
 * tcp-proxy-listener-config with its tcp-listener source and a tcp-proxy-config with the
 * tcp-outbound-endpoint operation, and relays each connection to the local port to the backend
 * given on the command line until Enter is pressed. The module's start borrows a licence first;
 * without the vendor's licence it is refused, and the example ends there.
 * <p>
 * Arguments: {@code <local port> <backend host:port>}.
 */
public final class IpmExample {

    private IpmExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: IpmExample <local port> <backend host:port>");
            return;
        }
        try (MuleHost host = new MuleHost("ipm-example")) {
            host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
            try {
                host.start();
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("The module's start was refused (licence): " + e.getMessage().split(";")[0] + ": " + cause);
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
}
