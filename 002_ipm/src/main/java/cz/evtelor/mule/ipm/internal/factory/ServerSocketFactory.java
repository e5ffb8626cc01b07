package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Common interface for classes used for ServerSocket creation. Implemented by TcpServerSocketFactory and
 * SslServerSocketFactory.
 */
public interface ServerSocketFactory {

    /**
     * Creates ServerSocket
     *
     * @return new instance of ServerSocket
     * @throws IOException if the server socket cannot be created
     */
    public ServerSocket createServerSocket() throws IOException;
}
