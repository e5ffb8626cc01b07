/*
 * Carries the HTTP client's socket options as Mule parameters with getters. The primitive fields
 * repeat their default in both the annotation and the field initializer, so an instance built
 * without injection has the same values. The Integer fields stay null when nothing is configured.
 */
package cz.evtelor.mule.ilm.api.http.tcp;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Socket settings of the HTTP client. An instance made without parameters holds the defaults.
 */
public class TcpSocketProperties {

	/** Connect timeout in milliseconds */
	@Parameter
	@Optional(defaultValue = "30000")
	@Alias("connection-timeout")
	private int connectionTimeout = 30000;

	/** Read (SO_TIMEOUT) timeout in milliseconds */
	@Parameter
	@Optional
	@Alias("client-timeout")
	private Integer clientTimeout;

	/**
	 * Null when not configured, as are the two buffer sizes below, so a caller can tell an unset
	 * option from a set one.
	 */
	@Parameter
	@Optional
	@Alias("linger")
	private Integer linger;

	@Parameter
	@Optional
	@Alias("receive-buffer-size")
	private Integer receiveBufferSize;

	@Parameter
	@Optional
	@Alias("send-buffer-size")
	private Integer sendBufferSize;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("reuse-address")
	private boolean reuseAddress = true;

	/**
	 * False through the field's default, which matches the annotation's default.
	 */
	@Parameter
	@Optional(defaultValue = "false")
	@Alias("keep-alive")
	private boolean keepAlive;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("send-tcp-no-delay")
	private boolean sendTcpNoDelay = true;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public Integer getClientTimeout() {
		return clientTimeout;
	}

	public Integer getLinger() {
		return linger;
	}

	public Integer getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public Integer getSendBufferSize() {
		return sendBufferSize;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public boolean isSendTcpNoDelay() {
		return sendTcpNoDelay;
	}

	/**
	 * Leaves out linger and the two buffer sizes.
	 */
	@Override
	public String toString() {
		return "TcpSocketProperties [connectionTimeout=" + connectionTimeout + ", clientTimeout=" + clientTimeout
				+ ", reuseAddress=" + reuseAddress + ", keepAlive=" + keepAlive + ", sendTcpNoDelay=" + sendTcpNoDelay + "]";
	}
}
