/*
 * Adds two client-only options to the shared socket options: connection-timeout, defaulting to
 * 30000, and fail-on-unresolved-host, defaulting to true. Both are primitives, so an omitted value
 * takes its default rather than null.
 */
package cz.evtelor.mule.ipm.api.tcp;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Options of the sockets the module opens to remote hosts.
 */
@Alias("tcp-client-socket-properties")
public class TcpClientSocketProperties extends AbstractTcpSocketProperties {

	@Parameter
	@Optional(defaultValue = "30000")
	@Alias("connection-timeout")
	private int connectionTimeout;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("fail-on-unresolved-host")
	private boolean failOnUnresolvedHost;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public boolean getFailOnUnresolvedHost() {
		return failOnUnresolvedHost;
	}
}
