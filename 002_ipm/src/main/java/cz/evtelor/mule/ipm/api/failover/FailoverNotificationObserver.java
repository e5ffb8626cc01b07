package cz.evtelor.mule.ipm.api.failover;

/**
 * Use for getting notification when {@code FailoverHost} is marked as down.
 * 
 * @param <T> the {@code FailoverHost} extension
 *
 */
public interface FailoverNotificationObserver<T> {

    /**
     * Action when {@code FailoverEvent} has been fired
     * 
     * @param event the type of event
     * @param manager the {@code FailoverManager} instance
     * @param host the {@code FailoverHost} that has been marked as down/up
     */
    void notify(FailoverEvent event, FailoverManager<T> manager, T host);
}
