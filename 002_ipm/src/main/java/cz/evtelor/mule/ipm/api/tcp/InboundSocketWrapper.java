package cz.evtelor.mule.ipm.api.tcp;

import java.net.Socket;

/**
 * Carries the inbound socket of a proxied connection as a message payload.
 */
public class InboundSocketWrapper {

	private final Socket socket;

	public InboundSocketWrapper(final Socket socket) {
		this.socket = socket;
	}

	public Socket getInboundSocket() {
		return socket;
	}

	@Override
	public String toString() {
		return "InboundSocketWrapper [" + socket + "]";
	}
}
