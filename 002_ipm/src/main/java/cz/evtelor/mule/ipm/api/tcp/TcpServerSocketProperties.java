/*
 * Adds the listening socket's own options. TcpSocketListener passes receive-backlog, default 50,
 * to ServerSocket.bind, and sets reuse-address, default true, on the server socket before binding.
 */
package cz.evtelor.mule.ipm.api.tcp;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Options of the listening socket; the shared options apply to each accepted connection.
 */
@Alias("tcp-server-socket-properties")
public class TcpServerSocketProperties extends AbstractTcpSocketProperties {

	@Parameter
	@Optional(defaultValue = "50")
	@Alias("receive-backlog")
	private int receiveBacklog;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("reuse-address")
	private boolean reuseAddress;

	public int getReceiveBacklog() {
		return receiveBacklog;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}
}
