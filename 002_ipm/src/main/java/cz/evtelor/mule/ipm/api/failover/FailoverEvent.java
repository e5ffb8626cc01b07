package cz.evtelor.mule.ipm.api.failover;

/**
 * Events a failover manager sends to its observers.
 */
public enum FailoverEvent {
    HOST_UP,
    HOST_DOWN,
    NO_HOST_AVAILABLE
}
