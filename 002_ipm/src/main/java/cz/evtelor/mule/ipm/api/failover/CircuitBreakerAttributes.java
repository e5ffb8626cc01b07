package cz.evtelor.mule.ipm.api.failover;

import java.io.Serializable;

/**
 * Attributes of the message a circuit breaker hands to its handler flows.
 */
public class CircuitBreakerAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FailoverEvent event;
    private final FailoverHost host;
    private final long timestamp;

    /**
     * @param event the failover event that ran the handler
     * @param host the host of the event, {@code null} for NO_HOST_AVAILABLE
     * @param timestamp epoch milliseconds of the event
     */
    public CircuitBreakerAttributes(final FailoverEvent event, final FailoverHost host, final long timestamp) {
        this.event = event;
        this.host = host;
        this.timestamp = timestamp;
    }

    public FailoverEvent getEvent() {
        return event;
    }

    public FailoverHost getHost() {
        return host;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CircuitBreakerAttributes [event=" + event + ", host=" + host + ", timestamp=" + timestamp + "]";
    }
}
