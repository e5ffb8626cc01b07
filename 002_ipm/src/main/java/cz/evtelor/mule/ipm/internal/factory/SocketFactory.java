package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.Socket;

/**
 * Common interface for classes used for Socket creation. Implemented by TcpSocketFactory and SslSocketFactory.
 */
public interface SocketFactory {

    /**
     * Creates Socket
     *
     * @return new instance of Socket
     * @throws IOException if the socket cannot be created
     */
    public Socket createSocket() throws IOException;
}
