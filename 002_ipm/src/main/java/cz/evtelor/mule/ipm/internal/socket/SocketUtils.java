/*
 * Static helpers for the TCP socket code: one wraps an inbound socket and its attributes into an
 * operation Result, the other applies configured options to a socket. The private constructor
 * keeps the class from being instantiated.
 */
package cz.evtelor.mule.ipm.internal.socket;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.ConnectionException;
import cz.evtelor.mule.ipm.api.tcp.AbstractTcpSocketProperties;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;

import java.net.Socket;
import java.net.SocketException;

import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Utility containing socket instance supports.
 *
 */
public final class SocketUtils {
    
    /**
     * Default work name.
     */
    public static final String WORK_NAME = "IPM_WORK";

    private SocketUtils() {
        // private empty constructor
    }

    /**
     * Converts results to value.
     *
     * @param inboundSocketWrapper socket input
     * @param attributes socket state/metadata
     * @return result
     */
    public static Result<InboundSocketWrapper, ImmutableSocketAttributes> toResult(final InboundSocketWrapper inboundSocketWrapper,
                                                                                   final ImmutableSocketAttributes attributes) {
        // No media type is set; the result carries only the output and attributes.
        return Result.<InboundSocketWrapper, ImmutableSocketAttributes>builder().output(inboundSocketWrapper).attributes(attributes).build();
    }

    public static void configureSocket(final Socket socket, final AbstractTcpSocketProperties socketProperties) throws ConnectionException {
        try {
		    // Each option is applied only when configured, so an unset value leaves the socket's
		    // existing setting in place.
		    if (socketProperties.getSendBufferSize() != null) {
		    	socket.setSendBufferSize(socketProperties.getSendBufferSize());
		    }
		    if (socketProperties.getReceiveBufferSize() != null) {
		    	socket.setReceiveBufferSize(socketProperties.getReceiveBufferSize());
		    }
		    if (socketProperties.getSoTimeout() != null) {
		    	socket.setSoTimeout(socketProperties.getSoTimeout());
		    }
		
		    // Only a true value is applied; false leaves keep-alive as the socket already has it.
		    if (socketProperties.isKeepAlive()) {
		    	socket.setKeepAlive(socketProperties.isKeepAlive());
		    }
		
			if (socketProperties.getSoLinger() != null) {
				// Turns lingering on with the given number of seconds; per java.net.Socket, 0
				// makes close reset the connection at once instead of waiting.
				socket.setSoLinger(true, socketProperties.getSoLinger());
			}
        } catch (SocketException e) {
            // Options set before the failing call stay applied; the error is reported with code
            // IPM_ANY_008.
            throw new ConnectionException(ProxyErrorCode.IPM_ANY_008, "TCP socket cannot be created correctly", e);
        }

        // TCP No Delay option-if the option cannot be set, we will not fail
        try {
        	// Runs in its own try, so a failure here is ignored and does not undo the options
        	// already set; the configured value is applied whether true or false.
        	socket.setTcpNoDelay(socketProperties.isTcpNoDelay());
        } catch (SocketException e) {
            // should not fail
        }
    }
}
