/*
 * Produces client TLS sockets from a Mule TLS context whose socket factory is created once in the
 * constructor; construction fails with the declared exceptions if that factory cannot be built.
 */
package cz.evtelor.mule.ipm.internal.factory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

import org.mule.runtime.api.tls.TlsContextFactory;

/**
 * TLS SocketFactory.
 */
public class SslSocketFactory implements SocketFactory {

    private final SSLSocketFactory sslSocketFactory;

    public SslSocketFactory(final TlsContextFactory tlsContextFactory)
            throws NoSuchAlgorithmException, KeyManagementException {
        this.sslSocketFactory = tlsContextFactory.createSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The no-argument call returns an unconnected socket, which the caller must connect.
        return sslSocketFactory.createSocket();
    }
}
