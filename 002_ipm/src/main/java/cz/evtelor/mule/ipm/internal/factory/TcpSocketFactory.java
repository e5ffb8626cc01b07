/*
 * Creates a plain, unconnected Socket; the caller must connect it.
 */
package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.Socket;

/**
 * Non-TLS SocketFactory.
 */
public class TcpSocketFactory implements SocketFactory {

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }
}
