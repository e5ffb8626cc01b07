/*
 * Thread-safe map from string keys to failover managers, used to register, find and remove them by
 * key. The null guards below return null before touching the map, which, being a
 * ConcurrentHashMap, would otherwise throw on a null key or value.
 */
package cz.evtelor.mule.ipm.internal.failover;

import cz.evtelor.mule.ipm.api.failover.FailoverManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverManagerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(FailoverManagerRegistry.class);

    private final Map<String, FailoverManager<?>> managers = new ConcurrentHashMap<>();

    /**
     * Returns the manager previously held under the key, or null when there was none or either
     * argument is null; a duplicate key replaces the old entry.
     */
    public FailoverManager<?> register(final String key, final FailoverManager<?> failoverManager) {
        if ((key == null) || (failoverManager == null)) {
            return null;
        }
        logger.debug("Registering failover manager {} under key {}", failoverManager, key);
        return managers.put(key, failoverManager);
    }

    /**
     * Returns the removed manager, or null if the key was absent or null.
     */
    public FailoverManager<?> unregister(final String key) {
        if (key == null) {
            return null;
        }
        FailoverManager<?> manager = managers.remove(key);
        logger.debug("Unregistering failover manager {} with key {}", manager, key);
        return manager;
    }

    public FailoverManager<?> lookup(final String key) {
        if (key == null) {
            return null;
        }
        return managers.get(key);
    }

    public int size() {
        return managers.size();
    }

}
