/*
 * Handles one accepted TCP connection. doWork hands the socket to the superclass dispatch, along
 * with the source callback given at construction, both wrapped for the flow and described by its
 * attributes. Completion is logged at debug level and errors at error level. dispose shuts down
 * the socket's output and then closes it, logging any failure rather than throwing it.
 */
package cz.evtelor.mule.ipm.internal.socket.tcp.worker;

import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;

import java.io.IOException;
import java.net.Socket;

import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**

 * {@link Runnable} class that handles a single TCP client connection.
 *
 */
public final class TcpWorker extends SocketWorker {

    private static final Logger logger = LoggerFactory.getLogger(TcpWorker.class);
    private final Socket socket;

    public TcpWorker(final Socket inboundSocket, final SourceCallback<InboundSocketWrapper, ImmutableSocketAttributes> callback)
            throws IOException {
        super(callback);
        this.socket = inboundSocket;
    }

    @Override
    public void doWork() {
        // The wrapper and the attributes are both built from the same socket, which this method
        // leaves open; only dispose closes it.
        dispatch(new InboundSocketWrapper(socket), new ImmutableSocketAttributes(socket));
    }

    @Override
    public void onSuccess(final SourceCallbackContext context) {
        logger.debug("onComplete {}", context);
    }

    @Override
    public void onError(final Throwable e) {
        logger.error("TCP worker received an error", e);
    }


    @Override
    public void dispose() {
        closeSocket();
    }


    /**
     * Shuts down the socket's output stream
     *
     * @throws IOException if an IO error occurs
     */
    private void shutdownSocketOutput() throws IOException {
        try {
            // An UnsupportedOperationException is swallowed so closing can still go ahead, while
            // an IOException propagates to closeSocket.
            socket.shutdownOutput();
        } catch (UnsupportedOperationException e) {
            // This implementation does not support the operation. Just ignore.
        }
    }

    private void closeSocket() {
        // A null or already closed socket is skipped. The finally block makes close run even when
        // shutting down output failed, and both failures are logged as warnings, never rethrown.
        if (socket != null && !socket.isClosed()) {
            try {
                shutdownSocketOutput();
            } catch (IOException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("TCP Worker shutting down output stream failed", e);
                }
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("TCP Worker socket close failed", e);
                    }
                }
            }
        }
    }
}
