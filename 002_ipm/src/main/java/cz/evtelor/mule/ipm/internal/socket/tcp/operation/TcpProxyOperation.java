/*
 * Mule operation "tcp-outbound-endpoint" that proxies an already accepted inbound socket to a
 * remote TCP address. sendTcpRequest checks that the address uses the tcp scheme, opens and
 * connects an outbound socket (TLS when the configuration has a TLS context), and submits
 * SocketRelay tasks to the configuration's scheduler: one copying inbound to outbound and, unless
 * one-way is set, one copying back. It then blocks on a watcher task that polls the inbound socket
 * once a second until it is closed, closes the outbound socket and ends, after which the operation
 * returns the outbound socket wrapper and its attributes. Failures are wrapped in
 * ConnectionException or ProcessingException carrying a ProxyErrorCode.
 */
package cz.evtelor.mule.ipm.internal.socket.tcp.operation;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.ConnectionException;
import cz.evtelor.mule.ipm.api.exception.MaxConnectionsExhaustedException;
import cz.evtelor.mule.ipm.api.exception.ProcessingException;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.api.tcp.OutboundSocketWrapper;
import cz.evtelor.mule.ipm.internal.AbstractOperation;
import cz.evtelor.mule.ipm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.ipm.internal.factory.SocketFactory;
import cz.evtelor.mule.ipm.internal.factory.SslSocketFactory;
import cz.evtelor.mule.ipm.internal.factory.TcpSocketFactory;
import cz.evtelor.mule.ipm.internal.socket.SocketProtocol;
import cz.evtelor.mule.ipm.internal.socket.SocketUtils;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpProxyConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.parameter.TcpSocketRequestParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.concurrent.RejectedExecutionException;

import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sending Component implementation for TCP protocol.
 *
 */
public class TcpProxyOperation extends AbstractOperation {

	/**
	 * Interval at which the watcher checks whether the inbound socket has been closed.
	 */
	private static final int POLL_INTERVAL_MILLIS = 1_000;

	/**
	 * Its name, compared case-insensitively with the URI scheme, is the only scheme accepted.
	 */
	private static final SocketProtocol TCP_PROTOCOL = SocketProtocol.tcp;

	private static final Logger LOGGER = LoggerFactory.getLogger(TcpProxyOperation.class);

	/**
	 * Simple Socket component for sending / receiving data via TCP protocol.
	 * 
	 * @param configuration
	 *            configuration
	 * @param parameters
	 *            parameters
	 * @param defaultEncoding
	 *            default encoding
	 * @param inboundSocketWrapper
	 *            inbound socket container to relay data from
	 * @return result with outbound socket wrapper and socket attributes.
	 */
	@Throws(GenericErrorTypeProvider.class)
	@Alias("tcp-outbound-endpoint")
	@MediaType(value = ANY, strict = false)
	public Result<OutboundSocketWrapper, ImmutableSocketAttributes> sendTcpRequest(
			@Config final TcpProxyConfig configuration,
			@ParameterGroup(name = "TCP request parameters") final TcpSocketRequestParameter parameters,
			@DefaultEncoding final String defaultEncoding, @Content final InboundSocketWrapper inboundSocketWrapper) {
		LOGGER.debug("in TCP Proxy component: outboundUrl={}", parameters.getAddress());
		beforeOperation();
		try {
			// A URISyntaxException here reaches the final catch and becomes IPM_SND_003.
			URI uri = new URI(parameters.getAddress());
			if (!TCP_PROTOCOL.name().equalsIgnoreCase(uri.getScheme())) {
				throw new ProcessingException(ProxyErrorCode.IPM_ANY_006,
						"Wrong protocol specified! The operation accepts only TCP protocol, check address.");
			}

			final Socket outboundSocket = this.createOutboundSocket(configuration, parameters, uri);
			LOGGER.debug("Created a new outbound connection: {}", outboundSocket);
			final OutboundSocketWrapper outboundSocketWrapper = new OutboundSocketWrapper(outboundSocket);
			final ImmutableSocketAttributes socketAttributes = new ImmutableSocketAttributes(outboundSocket);
			final Socket inboundSocket = inboundSocketWrapper.getInboundSocket();
			LOGGER.debug("Fetched inbound connection: {}", inboundSocket);
			// proxy in parallel:
			try {
				// Forward relay: reads from the client socket and writes to the remote host; when
				// it ends it closes the client socket, which the watcher below then sees.
				configuration.getScheduler()
						.execute(new SocketRelay(inboundSocket, outboundSocket, parameters.getReadBufferSize()));
				// The reverse relay is skipped in one-way mode, so the remote host's replies are
				// not copied back to the client.
				if (!parameters.isOneWay()) {
					configuration.getScheduler()
							.execute(new SocketRelay(outboundSocket, inboundSocket, parameters.getReadBufferSize()));
				}
			} catch (RejectedExecutionException e) {
				// A full scheduler rejects the task; the connection just opened is closed before
				// the rejection propagates to the catch below.
				closeOutboundSocket(outboundSocket);
				throw e;
			}
			// wait until opened sockets can persist:
			configuration.getScheduler().submit(new Runnable() {
				// Runs on the scheduler and ends only when the client socket is closed or the
				// thread is interrupted; the get() on the returned Future keeps this operation
				// blocked until then.
				@Override
				public void run() {
					// isClosed reflects a local close, such as the forward relay's finally block,
					// not a remote disconnect on its own.
					while (true) {
						// wait until client is disconnected:
						if (inboundSocket.isClosed()) {
							LOGGER.info("Client socket ({}:{}) has been closed", //
									inboundSocket.getInetAddress().getHostName(), inboundSocket.getPort());
							// Closing the remote connection also ends the reverse relay, whose
							// blocked read then fails with a SocketException.
							closeOutboundSocket(outboundSocket);
							break;
						}
						try {
							// Sleeps for the poll interval between checks.
							Thread.sleep(POLL_INTERVAL_MILLIS);
						} catch (InterruptedException e) {
							// a cancelled or stopped watcher releases the outbound connection and ends
							Thread.currentThread().interrupt();
							// Restoring the interrupt flag before closing lets the scheduler see
							// that the task was interrupted.
							closeOutboundSocket(outboundSocket);
							break;
						}
					}
				}
			}).get();
			// Built only after the watcher has finished.
			return Result.<OutboundSocketWrapper, ImmutableSocketAttributes>builder().output(outboundSocketWrapper)
					.attributes(socketAttributes).build();
		} catch (MaxConnectionsExhaustedException e) {
			// Any other throwable, including the rejection rethrown above, is wrapped in the next
			// catch as IPM_SND_003.
			throw new ConnectionException(ProxyErrorCode.IPM_SND_004, "Maximum free connection reached"
					+ " while sending tcp request to " + parameters.getAddress() + ": " + e.getLocalizedMessage(), e);
		} catch (Throwable e) {
			throw new ProcessingException(ProxyErrorCode.IPM_SND_003,
					"Error occurred while sending tcp request to " + parameters.getAddress() + ": "
							+ e.getLocalizedMessage(),
					e);
		}
	}

	/**
	 * Picks an SSL factory when a TLS context is configured, otherwise a plain TCP one, then
	 * configures, binds and connects the socket; a factory construction error becomes
	 * MuleRuntimeException.
	 */
	private Socket createOutboundSocket(final TcpProxyConfig configuration, final TcpSocketRequestParameter parameters,
			final URI address) {
		Socket socket = null;
		SocketFactory factory = null;
		try {
			factory = configuration.getTlsContext() != null
					? new SslSocketFactory(configuration.getTlsContext())
					: new TcpSocketFactory();
		} catch (final Exception e) {
			throw new MuleRuntimeException(e);
		}

		try {
			socket = factory.createSocket();
			// Socket options are applied before bind and connect, while they can still take
			// effect.
			SocketUtils.configureSocket(socket, configuration.getTcpClientSocketProperties());
			// Binds to the configured local address first; with default settings this is
			// presumably wildcard:0.
			socket.bind(configuration.getLocalAddressSettings().getInetSocketAddress());
			// The connection timeout comes from the client socket properties, which @NullSafe
			// keeps non-null.
			socket.connect(
					this.resolveAddress(parameters, configuration.getTcpClientSocketProperties().getFailOnUnresolvedHost()),
					configuration.getTcpClientSocketProperties().getConnectionTimeout());
			return socket;
		} catch (final Exception e) {
			// The half-built socket is closed so a failed connect does not leak it; a close
			// failure is attached as a suppressed exception.
			if (socket != null) {
				try {
					socket.close();
				} catch (final IOException closeError) {
					e.addSuppressed(closeError);
				}
			}
			throw new ConnectionException(ProxyErrorCode.IPM_SND_005, "Connection problem occurred while sending tcp "
					+ "request to " + parameters.getAddress() + ": " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the address from the request parameters; an unresolved host fails early with
	 * IPM_SND_006 only when failOnUnresolvedHost is set, otherwise connect receives it and throws
	 * UnknownHostException, reported as IPM_SND_005.
	 */
	private InetSocketAddress resolveAddress(final TcpSocketRequestParameter parameters, boolean failOnUnresolvedHost)
			throws ConnectionException {
		final InetSocketAddress inetSocketAddress = parameters.getInetSocketAddress();
		if (inetSocketAddress.isUnresolved() && failOnUnresolvedHost) {
			throw new ConnectionException(ProxyErrorCode.IPM_SND_006,
					MessageFormat.format("Failed to resolve host from address {0}!", parameters.getAddress()));
		}
		return inetSocketAddress;
	}

	/**
	 * Safe to call more than once: both the rejection path and the watcher call it, and an already
	 * closed socket is skipped.
	 */
	private void closeOutboundSocket(final Socket outboundSocket) {
		if (outboundSocket != null && !outboundSocket.isClosed()) {
			try {
				LOGGER.info("Closing remote host connection {}:{}", outboundSocket.getInetAddress().getHostName(),
						outboundSocket.getPort());
				outboundSocket.close();
			} catch (final IOException e) {
				LOGGER.warn("Failed to close outbound connection", e);
			}
		}
	}

	/**
	 * 
	 * Socket relay implementation. Relays directly socket input stream to approriate output stream.
	 *
	 */
	private static class SocketRelay implements Runnable {

		private static final Logger LOGGER = LoggerFactory.getLogger(SocketRelay.class);

		/**
		 * Source socket of this relay, closed when the relay ends.
		 */
		private final Socket inboundSocket;

		/**
		 * Destination socket; its output stream is written to but never closed here.
		 */
		private final Socket outboundSocket;

		/**
		 * Size of the copy buffer; each read moves at most this many bytes.
		 */
		private final int readBufferSize;

		SocketRelay(final Socket inbound, final Socket outbound, final int readBufferSize) {
			this.inboundSocket = inbound;
			this.outboundSocket = outbound;
			this.readBufferSize = readBufferSize;
		}

		@Override
		public void run() {
			// The log uses getInetAddress, which returns null for an unconnected socket.
			LOGGER.info("Proxy {}:{} --> {}:{}", this.inboundSocket.getInetAddress().getHostName(),
					this.inboundSocket.getPort(), this.outboundSocket.getInetAddress().getHostName(),
					this.outboundSocket.getPort());
			try {
				final InputStream inputStream = this.openInputStream();
				final OutputStream outputStream = this.openOutputStream();
				LOGGER.debug("Input stream {} --> Output stream {}", inputStream, outputStream);
				// If either stream could not be opened, nothing is copied, but the finally block
				// still closes the source socket.
				if (inputStream != null && outputStream != null) {
					final byte[] buf = new byte[this.readBufferSize];
					int read = 0;
					// read blocks until data arrives and returns -1 at end of stream; e.g. with an
					// 8192-byte buffer, 20000 bytes arrive in chunks of at most 8192.
					while (-1 != (read = inputStream.read(buf))) {
						// Flushing after every chunk keeps the buffered stream from holding data
						// back from the peer.
						outputStream.write(buf, 0, read);
						LOGGER.debug("Wrote {} bytes", read);
						outputStream.flush();
					}
					LOGGER.debug("The channel {} has finished.", this);
				}
			} catch (final SocketException e) {
				// closed socket from remote host
			} catch (final Exception e) {
				// This runs on a scheduler thread, so the exception goes to the scheduler rather
				// than to the sendTcpRequest caller.
				throw new ProcessingException(ProxyErrorCode.IPM_SND_003,
						"Error occurred while sending tcp data from " + (this.inboundSocket.getInetAddress().getHostName()
								+ ":" + this.inboundSocket.getPort()) + " to "
								+ (this.outboundSocket.getInetAddress().getHostName() + ":" + this.outboundSocket.getPort())
								+ " failed: " + e.getLocalizedMessage(),
								e);
			} finally {
				// make sure that socket will be closed finally
				try {
					// For the forward relay this closes the client socket, which the watcher polls
					// before closing the remote connection.
					this.inboundSocket.close();
				} catch (IOException e) {
					LOGGER.warn("Failed to close inbound connection.", e);
				}
			}

		}

		/**
		 * Returns null on failure, which makes run skip the copy loop.
		 */
		private InputStream openInputStream() {
			try {
				return new BufferedInputStream(this.inboundSocket.getInputStream());
			} catch (IOException e) {
				LOGGER.warn("Failed to obtain stream from " + this.inboundSocket.toString(), e);
			}
			return null;
		}

		/**
		 * Returns null on failure, which makes run skip the copy loop.
		 */
		private OutputStream openOutputStream() {
			try {
				return new BufferedOutputStream(this.outboundSocket.getOutputStream());
			} catch (IOException e) {
				LOGGER.warn("Failed to obtain stream from " + this.outboundSocket.toString(), e);
			}
			return null;
		}

	};

}
