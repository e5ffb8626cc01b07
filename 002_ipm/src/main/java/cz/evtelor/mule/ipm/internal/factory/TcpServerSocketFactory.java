/*
 * Creates a plain, unbound ServerSocket; the caller binds it and sets any options.
 */
package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Non-TLS ServerSocketFactory.
 */
public class TcpServerSocketFactory implements ServerSocketFactory {

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }
}
