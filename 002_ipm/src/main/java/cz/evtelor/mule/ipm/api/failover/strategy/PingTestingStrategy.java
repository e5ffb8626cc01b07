/*
 * Decides whether a FailoverHost is reachable by opening, then at once closing, a plain TCP
 * connection to its hostname and port within a set timeout. Any failure, a null host included,
 * comes back as false rather than as an exception, so callers only ever see a boolean.
 */
package cz.evtelor.mule.ipm.api.failover.strategy;

import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverTestingStrategy;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias(value = "ping")
public class PingTestingStrategy implements FailoverTestingStrategy<FailoverHost> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PingTestingStrategy.class);

    /**
     * Milliseconds handed straight to Socket.connect; it defaults to 1000 when set through the
     * extension, while a value of 0 means Socket.connect waits with no timeout.
     */
    @Parameter
    @Optional(defaultValue = "1000")
    @Summary("Timeout in milliseconds to reach the host. Optional and default is 1000")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("timeout")
    private int timeout;

    public PingTestingStrategy() {
    }

    public PingTestingStrategy(final int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isAvailable(final FailoverHost host) {
        if (host == null) {
            return false;
        }

        // host is considered available when a TCP connection can be opened within the timeout
        try (Socket socket = new Socket()) {
            LOGGER.debug("Testing host {}", host);
            // Building the InetSocketAddress resolves the hostname, and an unresolved name makes
            // connect throw, which the catch below treats as down.
            socket.connect(new InetSocketAddress(host.getHostname(), host.getPort()), timeout);
            LOGGER.debug("Host {} is up!", host);
            return true;
        } catch (Exception e) {
            LOGGER.debug(MessageFormat.format("Got exception in testing strategy for host {0}: {1}", host, e.getLocalizedMessage()));
            return false;
        }
    }
}
