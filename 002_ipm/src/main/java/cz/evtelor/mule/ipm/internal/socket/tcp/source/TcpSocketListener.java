/*
 * Runs a TCP listener source. onStart creates a plain or TLS server socket, depending on whether
 * the config has a TLS context, and binds it with the configured reuse-address flag and backlog.
 * It then runs an accept loop on an IO scheduler. Each accepted socket gets the server socket
 * properties and its own TcpWorker, which receives the source callback and runs on the same
 * scheduler. The flow's success, error and termination callbacks find that worker in a context
 * variable named by SocketUtils.WORK_NAME and forward to it. onStop sets the stopping flag, closes
 * the server socket and stops the scheduler.
 */
package cz.evtelor.mule.ipm.internal.socket.tcp.source;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.ConnectionException;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.internal.factory.ServerSocketFactory;
import cz.evtelor.mule.ipm.internal.factory.SslServerSocketFactory;
import cz.evtelor.mule.ipm.internal.factory.TcpServerSocketFactory;
import cz.evtelor.mule.ipm.internal.socket.SocketUtils;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpListenerConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.worker.SocketWorker;
import cz.evtelor.mule.ipm.internal.socket.tcp.worker.TcpWorker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;

import javax.inject.Inject;

import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the configured address (TLS when the config has a TLS context) and hands each
 * accepted connection to the flow as an {@link InboundSocketWrapper}; the connection is closed
 * when the flow has finished with it.
 */
@Alias("tcp-listener")
@MediaType(value = ANY, strict = false)
public class TcpSocketListener extends Source<InboundSocketWrapper, ImmutableSocketAttributes> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpSocketListener.class);

    @Config
    private TcpListenerConfig config;

    @Inject
    private SchedulerService schedulerService;

    /**
     * Set in onStart and closed in onStop; the accept loop blocks on it in between.
     */
    private ServerSocket serverSocket;
    private Scheduler scheduler;
    /**
     * Written by onStop on one thread and read by the accept loop on a scheduler thread. volatile
     * makes the stop visible to the loop without locking.
     */
    private volatile boolean stopping;

    @Override
    public void onStart(final SourceCallback<InboundSocketWrapper, ImmutableSocketAttributes> sourceCallback) {
        try {
            ServerSocketFactory factory = config.getTlsContext() != null
                    ? new SslServerSocketFactory(config.getTlsContext())
                    : new TcpServerSocketFactory();
            serverSocket = factory.createServerSocket();
            // Set before bind because SO_REUSEADDR only affects a socket that is not yet bound.
            serverSocket.setReuseAddress(config.getTcpServerSocketProperties().isReuseAddress());
            serverSocket.bind(config.getInetSocketAddress(), config.getTcpServerSocketProperties().getReceiveBacklog());
        } catch (Exception e) {
            // Any failure to create or bind the socket aborts the start with IPM_ANY_008. No
            // scheduler has been taken at this point, so nothing else needs stopping.
            throw new ConnectionException(ProxyErrorCode.IPM_ANY_008, "Cannot listen on " + config + ": " + e.getLocalizedMessage(), e);
        }
        LOGGER.info("Listening on {}", serverSocket.getLocalSocketAddress());
        // Reset on each start, so a source that was stopped can be started again.
        stopping = false;
        scheduler = schedulerService.ioScheduler();
        // The loop runs on a scheduler thread, so onStart returns as soon as the socket is bound.
        scheduler.execute(() -> accept(sourceCallback));
    }

    private void accept(final SourceCallback<InboundSocketWrapper, ImmutableSocketAttributes> sourceCallback) {
        while (!stopping) {
            try {
                // Blocks until a client connects. Closing the server socket in onStop makes this
                // throw, which lets the loop see the stopping flag and end.
                Socket socket = serverSocket.accept();
                SocketUtils.configureSocket(socket, config.getTcpServerSocketProperties());
                TcpWorker worker = new TcpWorker(socket, sourceCallback);
                // When the worker reports a failure, the handler passes the error to the worker's
                // own onError and then disposes the worker.
                worker.setErrorHandler(e -> {
                    worker.onError(e);
                    worker.dispose();
                });
                scheduler.execute(worker);
            } catch (IOException | RuntimeException e) {
                // Once stopping, exceptions come from the closed socket and are dropped silently.
                // Otherwise the failure is logged and the loop goes on accepting, so one bad
                // connection does not end the listener.
                if (!stopping) {
                    LOGGER.warn("Failed to accept a connection on " + config, e);
                }
            }
        }
    }

    @OnSuccess
    public void onSuccess(final SourceCallbackContext context) {
        worker(context).ifPresent(worker -> worker.onSuccess(context));
    }

    @OnError
    public void onError(final Error error, final SourceCallbackContext context) {
        // The worker receives the Throwable behind the Mule error, not the Error itself.
        worker(context).ifPresent(worker -> worker.onError(error.getCause()));
    }

    @OnTerminate
    public void onTerminate(final SourceResult result) {
        // Runs after either success or error, so disposal happens exactly where the flow has
        // finished with the connection.
        worker(result.getSourceCallbackContext()).ifPresent(SocketWorker::dispose);
    }

    /**
     * Empty when no worker was stored under WORK_NAME for this message, in which case the
     * callbacks above do nothing.
     */
    private Optional<SocketWorker> worker(final SourceCallbackContext context) {
        return context.getVariable(SocketUtils.WORK_NAME);
    }

    @Override
    public void onStop() {
        stopping = true;
        try {
            // Both fields can still be null when onStart failed before setting them.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to close the server socket", e);
        }
        if (scheduler != null) {
            // Stopping the scheduler also stops the accept task, and workers still queued on the
            // same scheduler are affected as well.
            scheduler.stop();
        }
    }
}
