/*
 * Holds the outbound settings of a socket request: a remote address string, a one-way flag and a
 * read buffer size. getInetSocketAddress parses the address as a URI and turns its host and port
 * into an InetSocketAddress, using port 0 when the URI has no port and the wildcard address when
 * it has no host.
 */
package cz.evtelor.mule.ipm.internal.socket.parameter;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Abstract socket request parameter implementation.
 *
 */
public abstract class AbstractSocketRequestParameter {

	/**
	 * Port used when the URI carries no port (URI.getPort() returns -1).
	 */
	private static final int SYSTEM_CHOSEN_PORT = 0;

	/**
	 * URL address refers to remote host
	 */
	@Parameter
	@Expression(ExpressionSupport.SUPPORTED)
	@Summary("Outbound address, e.g. tcp://host:port")
	@Alias(value = "address", description = "Outbound address. Can be expression.")
	private String address;

	@Parameter
	@Optional(defaultValue = "false")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Summary("Enables one-way (just) send data if true. Default is false.")
	@Alias(value = "one-way", description = "Boolean value")
	private boolean oneWay;

	@Parameter
	@Optional(defaultValue = "8192")
	@Summary("Reading buffer size. Default is 8192 bytes.")
	@Alias("read-buffer-size")
	private int readBufferSize;

	public String getAddress() {
		return address;
	}

	public boolean isOneWay() {
		return oneWay;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public InetSocketAddress getInetSocketAddress() {
		URI uri;
		try {
			uri = new URI(address);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		int port = uri.getPort();
		String host = uri.getHost();
		// Neither a host nor a port: wildcard address with port 0.
		if (StringUtils.isBlank(host) && port == -1) {
			return new InetSocketAddress(SYSTEM_CHOSEN_PORT);
		} else {
			if (port == -1 && !StringUtils.isBlank(host)) {
				return new InetSocketAddress(host, SYSTEM_CHOSEN_PORT);
			} else {
				// Only a port: wildcard address on that port.
				if (port > 0 && StringUtils.isBlank(host)) {
					return new InetSocketAddress(port);
				} else {
					// Host and port both present; a hostname is resolved here, and if lookup fails
					// the result is marked unresolved rather than throwing.
					return new InetSocketAddress(host, port);
				}
			}
		}
	}

	/**
	 * Prints all three fields.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractSocketRequestParameter [address=");
		builder.append(address);
		builder.append(", oneWay=");
		builder.append(oneWay);
		builder.append(", readBufferSize=");
		builder.append(readBufferSize);
		builder.append("]");
		return builder.toString();
	}

}
