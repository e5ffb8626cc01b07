// Stand-in for the Mule Sockets connector's socket attributes (the connector is not served): the
// peer of a connected socket, taken when the attributes are made.
package org.mule.extension.socket.api;

import java.io.Serializable;
import java.net.Socket;

public class ImmutableSocketAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hostAddress;

    private final int port;

    public ImmutableSocketAttributes(final Socket socket) {
        this.hostAddress = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();
    }

    @Override
    public String toString() {
        return hostAddress + ":" + port;
    }
}
