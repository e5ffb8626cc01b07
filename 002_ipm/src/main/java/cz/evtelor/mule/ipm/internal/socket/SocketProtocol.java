package cz.evtelor.mule.ipm.internal.socket;

/**
 * Enumeration of protocol name used.
 *
 */
public enum SocketProtocol {
	/**
	 * The constants are lowercase, so name() yields "tcp" and "udp" exactly as written.
	 */
	tcp, udp
}
