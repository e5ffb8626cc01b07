package cz.evtelor.mule.ipm.api.tcp;

import java.net.Socket;

/**
 * Carries the outbound socket of a proxied connection as a message payload.
 */
public class OutboundSocketWrapper {

	private final Socket socket;

	public OutboundSocketWrapper(final Socket socket) {
		this.socket = socket;
	}

	public Socket getOutboundSocket() {
		return socket;
	}

	@Override
	public String toString() {
		return "OutboundSocketWrapper [" + socket + "]";
	}
}
