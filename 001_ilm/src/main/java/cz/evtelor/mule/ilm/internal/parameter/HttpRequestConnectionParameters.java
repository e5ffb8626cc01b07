/*
 * Collects the settings of an HTTP request connection: protocol, host and port, pool limits and
 * timeouts, socket properties, cookie and redirect handling, and whether connection errors are
 * ignored. The runtime populates the fields from configuration, and the class exposes them only
 * through getters. Every field except host and port is marked as not supporting expressions, so
 * those values are fixed at configuration time; host and port carry no such restriction.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import cz.evtelor.mule.ilm.api.http.tcp.TcpSocketProperties;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.HttpConstants;

/**
 * Http parameter
 *
 */
public class HttpRequestConnectionParameters extends AbstractConnectionParameters {

  public static final String DEFAULT_MAX_CONNECTIONS = "100";
  public static final String DEFAULT_MAX_CONNECTIONS_PER_ROUTE = "10";
  /**
   * Default value applied when connection-idle-timeout is omitted.
   */
  public static final String DEFAULT_CONNECTION_IDLE_TIMEOUT = "30000";
  /**
   * Protocol
   */
  @Parameter
  @Optional(defaultValue = "HTTP")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Protocol to use for communication. Valid values are HTTP and HTTPS")
  @Placement(order = 1)
  @Alias("protocol")
  private HttpConstants.Protocol protocol;
  /**
   * Host
   */
  @Parameter
  @Optional
  @Placement(order = 2)
  @Alias("host")
  private String host;
  /**
   * Port is optional with no default, so getPort returns null when it is unset.
   */
  @Parameter
  @Optional
  @Placement(order = 3)
  @Alias("port")
  private Integer port;
  /**
   * Max open connections
   */
  @Parameter
  @Optional(defaultValue = DEFAULT_MAX_CONNECTIONS)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 1)
  @Alias("max-connections")
  private Integer maxConnections;
  /**
   * Max open connections per route
   */
  @Parameter
  @Optional(defaultValue = DEFAULT_MAX_CONNECTIONS_PER_ROUTE)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 2)
  @Alias("max-connections-per-route")
  private Integer maxConnectionsPerRoute;
  /**
   * Connection idle timeout
   */
  @Parameter
  @Optional(defaultValue = DEFAULT_CONNECTION_IDLE_TIMEOUT)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 3)
  @Alias("connection-idle-timeout")
  private Integer connectionIdleTimeout;
  /**
   * Connection time to live
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 4)
  @Alias("connection-ttl")
  private Integer connectionTimeToLive;
  /**
   * Client socket properties
   */
  @Parameter
  @Optional
  @NullSafe
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 5)
  @Alias("socket-properties")
  private TcpSocketProperties clientSocketProperties;
  /**
   * Boolean to determine if cookie management should be enabled
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Advanced", order = 6)
  @Alias("enable-cookies")
  private boolean enableCookies;
  /**
   * When true, Mule follows redirections
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Connection")
  @Alias("follow-redirects")
  private boolean followRedirects;
	/*
	 * Ignore connection errors. This may result in messages not logged. Better use reconnection strategy.
	 */
	@Parameter
	@Optional(defaultValue = "false")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "ignore-connection-errors", description = "Ignore connection errors. This may result in not connected resource. Better use reconnection strategy.")
	@Placement(tab = "Connection")
	private boolean ignoreConnectionErrors;

  /**
   * Defaults to HTTP. The summary allows HTTP and HTTPS.
   */
  public HttpConstants.Protocol getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  /**
   * Defaults to 100 when max-connections is omitted.
   */
  public Integer getMaxConnections() {
    return maxConnections;
  }

  /**
   * Defaults to the DEFAULT_CONNECTION_IDLE_TIMEOUT value when not configured.
   */
  public Integer getConnectionIdleTimeout() {
    return connectionIdleTimeout;
  }

  public TcpSocketProperties getClientSocketProperties() {
    return clientSocketProperties;
  }

  public boolean isIgnoreConnectionErrors() {
	  return ignoreConnectionErrors;
  }

  /**
   * Defaults to 10 when max-connections-per-route is omitted.
   */
  public Integer getMaxConnectionsPerRoute() {
    return maxConnectionsPerRoute;
  }

  /**
   * connection-ttl has no default, so this may return null.
   */
  public Integer getConnectionTimeToLive() {
    return connectionTimeToLive;
  }

  /**
   * Defaults to true when enable-cookies is omitted.
   */
  public boolean isEnableCookies() {
    return enableCookies;
  }

  /**
   * Defaults to true, so redirects are followed unless turned off.
   */
  public boolean isFollowRedirects() {
    return followRedirects;
  }

	/**
	 * Builds a one-line description of the configuration. Each value is appended through
	 * String.valueOf, so nested socket properties print through their own toString, and unset
	 * values print as 'null'.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpRequestConnectionParameters [protocol=");
		builder.append(protocol);
		builder.append(", host=");
		builder.append(host);
		builder.append(", port=");
		builder.append(port);
		builder.append(", maxConnections=");
		builder.append(maxConnections);
		builder.append(", maxConnectionsPerRoute=");
		builder.append(maxConnectionsPerRoute);
		builder.append(", connectionIdleTimeout=");
		builder.append(connectionIdleTimeout);
		builder.append(", connectionTimeToLive=");
		builder.append(connectionTimeToLive);
		builder.append(", clientSocketProperties=");
		builder.append(clientSocketProperties);
		builder.append(", followRedirects=");
		builder.append(followRedirects);
		builder.append(", ignoreConnectionErrors=");
		builder.append(ignoreConnectionErrors);
		builder.append("]");
		return builder.toString();
	}
}
