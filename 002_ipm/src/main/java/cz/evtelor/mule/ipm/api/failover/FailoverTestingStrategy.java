package cz.evtelor.mule.ipm.api.failover;

/**
 * Failover strategies in extensions have to implement the strategy testing whether the host is alive.
 * 
 * @param <T> the {@code FailoverHost} extension
 *
 */
public interface FailoverTestingStrategy<T> {

    /**
     * Test if host is alive.
     * 
     * @param host the host to test
     * @return {@code true} if alive
     */
    boolean isAvailable(T host);
}
