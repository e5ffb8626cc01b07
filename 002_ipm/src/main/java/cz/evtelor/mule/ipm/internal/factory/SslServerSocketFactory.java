/*
 * Produces TLS server sockets from a Mule TLS context. The context's server socket factory is
 * built once in the constructor and reused for every socket, and each socket demands a client
 * certificate when a trust store is configured.
 */
package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.mule.runtime.api.tls.TlsContextFactory;

/**
 * TLS ServerSocketFactory - client authentication is required when a trust store is configured.
 */
public class SslServerSocketFactory implements ServerSocketFactory {

    /**
     * Kept so that each new socket can check whether a trust store is configured.
     */
    private final TlsContextFactory tlsContextFactory;
    private final SSLServerSocketFactory sslServerSocketFactory;

    public SslServerSocketFactory(final TlsContextFactory tlsContextFactory)
            throws NoSuchAlgorithmException, KeyManagementException {
        this.tlsContextFactory = tlsContextFactory;
        this.sslServerSocketFactory = tlsContextFactory.createServerSocketFactory();
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        SSLServerSocket socket = (SSLServerSocket) sslServerSocketFactory.createServerSocket();
        // Without a trust store, client authentication is set to not required.
        socket.setNeedClientAuth(tlsContextFactory.isTrustStoreConfigured());
        return socket;
    }
}
