// Stand-in for the Mule Sockets connector's connection settings (the connector is not served): the
// local host and port a client socket binds to; unset parts give the wildcard address and a port the
// system chooses.
package org.mule.extension.socket.api;

import java.net.InetSocketAddress;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class SocketConnectionSettings {

    @Parameter
    @Optional
    private String host;

    @Parameter
    @Optional
    private Integer port;

    public InetSocketAddress getInetSocketAddress() {
        final int localPort = port == null ? 0 : port;
        return host == null || host.trim().isEmpty() ? new InetSocketAddress(localPort) : new InetSocketAddress(host, localPort);
    }

    @Override
    public String toString() {
        return "Host " + host + " Port " + port;
    }
}
