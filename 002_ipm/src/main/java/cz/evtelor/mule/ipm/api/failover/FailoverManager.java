package cz.evtelor.mule.ipm.api.failover;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

/**
 * Hands out hosts for failover and keeps track of which are down. It is AutoCloseable, Startable
 * and Stoppable, so it can follow the Mule lifecycle and be used in try-with-resources.
 */
public interface FailoverManager<T> extends AutoCloseable, Startable, Stoppable {

    /**
     * Return first host from list.
     * 
     * @return first {@code FailoverHost} in list
     */
    T getFirst();

    /**
     * Find next {@code FailoverHost} in list skipping down host(s). If the last host is to be retrieved, then switch to first.
     * 
     * @return next available {@code FailoverHost}
     */
    T getNext();

    /**
     * Set down all hosts with same group/name as provided
     * 
     * @param host the {@code FailoverHost} to exclude down from the available list
     */
    void hostDown(T host);

    /**
     * Set up all hosts with same group/name as provided
     * 
     * @param host the {@code FailoverHost} to add to the available list
     */
    void hostUp(T host);

    /**
     * Return used Failover Strategy
     * 
     * @return the testing strategy
     */
    FailoverTestingStrategy<T> getFailoverTestingStrategy();

    /**
     * Check if fail over manager notification service is enabled
     * 
     * @return {@code true if enabled}
     */
    boolean isNotificationEnabled();

    /**
     * return {@code true} if exception is triggered when no more host is available
     * 
     * @return {@code true} if an exception is thrown when no host is available
     */
    boolean isExceptionOnNoHosts();

    /**
     * Register new service observer.
     * 
     * @param observer service implement {@code FailoverNotificationObserver}
     */
    void registerObserver(FailoverNotificationObserver<T> observer);

    /**
     * Unregister service observer eg on component close time.
     * 
     * @param observer service implement {@code FailoverNotificationObserver}
     */
    void unregisterObserver(FailoverNotificationObserver<T> observer);

    /**
     * Redeclared so every implementation must supply its own close; it may throw any exception.
     */
    @Override
    void close() throws Exception;

    /**
     * Does nothing by default, so implementations with no startup work only need close.
     */
    @Override
    default void start() throws MuleException {
    }

    /**
     * Also a no-op by default; any cleanup belongs in close.
     */
    @Override
    default void stop() throws MuleException {
    }

}
