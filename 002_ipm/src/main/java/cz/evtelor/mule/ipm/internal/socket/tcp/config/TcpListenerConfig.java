/*
 * Mule configuration "tcp-proxy-listener-config" that registers the TcpSocketListener source and
 * carries its listening settings: server socket properties, an optional TLS context, local address
 * settings, and a host and port. getInetSocketAddress derives the listening address from host and
 * port, filling in port 0 when no port is set and the wildcard address when the host is blank.
 */
package cz.evtelor.mule.ipm.internal.socket.tcp.config;

import cz.evtelor.mule.ipm.api.tcp.TcpServerSocketProperties;
import cz.evtelor.mule.ipm.internal.socket.tcp.source.TcpSocketListener;

import java.net.InetSocketAddress;

import org.mule.extension.socket.api.SocketConnectionSettings;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * 
 * Extension for TCP Server Socket listener.
 *
 */
@Configuration(name = "tcp-proxy-listener-config")
@Sources({ TcpSocketListener.class })
public class TcpListenerConfig {

	// Port handed to InetSocketAddress when no port is configured.
	private static final int SYSTEM_CHOSEN_PORT = 0;

	// @NullSafe makes the runtime supply a default instance when this element is omitted, so
	// callers get an object rather than null.
	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias("tcp-server-socket-properties")
	private TcpServerSocketProperties tcpServerSocketProperties;

	@Parameter
	@Optional
	@Placement(tab = "TLS")
	@DisplayName("TLS Configuration")
	private TlsContextFactory tlsContext;

	// Created eagerly so the getter returns settings even when no local-address element is
	// configured.
	@Parameter
	@Optional
	@Placement(tab = "Local Address Settings")
	@Alias("local-address")
	private final SocketConnectionSettings localAddressSettings = new SocketConnectionSettings();

	@Parameter
	@Placement(order = 2)
	private Integer port;

	@Parameter
	@Placement(order = 1)
	private String host;

	public TcpServerSocketProperties getTcpServerSocketProperties() {
		return tcpServerSocketProperties;
	}

	/**
	 * @return TLS context factory.
	 */
	public TlsContextFactory getTlsContext() {
		return tlsContext;
	}

	/**
	 * @return port on which a socket should listen.
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * @return host on which a socket should listen.
	 */
	public String getHost() {
		return host;
	}

	public SocketConnectionSettings getLocalAddressSettings() {
		return localAddressSettings;
	}

	// Examples: no host and no port gives wildcard:0; host "localhost" without port gives
	// localhost:0; port 8080 with a blank host gives wildcard:8080; both set gives host:port.
	public InetSocketAddress getInetSocketAddress() {
		if (isEmpty()) {
			return new InetSocketAddress(SYSTEM_CHOSEN_PORT);
		} else {
			if (port == null && !StringUtils.isBlank(host)) {
				return new InetSocketAddress(host, SYSTEM_CHOSEN_PORT);
			} else {
				if (port != null && StringUtils.isBlank(host)) {
					return new InetSocketAddress(port);
				} else {
					return new InetSocketAddress(host, port);
				}
			}
		}
	}

	@Override
	public String toString() {
		// A null port prints as an empty string instead of "null".
		return String.format("Host %s Port %s", host, (port != null ? port.toString() : ""));
	}

	// True only when the host is blank and the port is unset, the case that falls back to
	// wildcard:0.
	private boolean isEmpty() {
		return StringUtils.isBlank(host) && port == null;
	}
}
