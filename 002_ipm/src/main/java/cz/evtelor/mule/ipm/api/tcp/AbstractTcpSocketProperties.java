/*
 * Holds the socket options that the client and server property groups inherit. The boxed Integer
 * options are null when the element omits them, so a caller can tell "not set" apart from a value.
 * The two booleans always hold a value: keep-alive defaults to false and tcp-no-delay to true.
 */
package cz.evtelor.mule.ipm.api.tcp;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Socket options shared by client and server sockets; an unset option keeps the socket's own value.
 */
public abstract class AbstractTcpSocketProperties {

	/**
	 * Null when omitted; any value given is passed on without a range check here.
	 */
	@Parameter
	@Optional
	@Alias("send-buffer-size")
	private Integer sendBufferSize;

	@Parameter
	@Optional
	@Alias("receive-buffer-size")
	private Integer receiveBufferSize;

	@Parameter
	@Optional
	@Alias("so-timeout")
	@Summary("Read timeout in milliseconds (SO_TIMEOUT); 0 waits for ever")
	private Integer soTimeout;

	@Parameter
	@Optional(defaultValue = "false")
	@Alias("keep-alive")
	private boolean keepAlive;

	@Parameter
	@Optional
	@Alias("so-linger")
	@Summary("SO_LINGER in seconds")
	private Integer soLinger;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("tcp-no-delay")
	private boolean tcpNoDelay;

	public Integer getSendBufferSize() {
		return sendBufferSize;
	}

	public Integer getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public Integer getSoTimeout() {
		return soTimeout;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public Integer getSoLinger() {
		return soLinger;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}
}
