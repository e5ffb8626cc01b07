package cz.evtelor.mule.security.internal.component;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.infinispan.spring.embedded.provider.SpringEmbeddedCacheManager;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;

/**
 * Internal store to keep track of registered cache managers (used throughout cluster).
 *
 * <p>
 *    We use Spring's implementation of cache manager ({@link CacheManager})
 *    to be able to use various adapters for usual caches, which could be used
 *    as clustered caches.
 * </p>
 *
 */
public final class OtpClusteredCacheManagerRepository implements Disposable, Initialisable {

    private static final Logger LOG = LoggerFactory.getLogger(OtpClusteredCacheManagerRepository.class);

    /*
     * Holder for spring cache managers used for keeping of one-time passwords.
     */
    private final Map<String, CacheManager> cacheManagers = new ConcurrentHashMap<>();

    @Override
    public void initialise() throws InitialisationException {
        LOG.info("Starting OTP clustered cache managers repository {}", this);
        LOG.info("Started OTP clustered cache managers repository {}", this);
    }

    @Override
    public void dispose() {
        LOG.info("Disposing OTP clustered cache managers repository {} with {} cache manamagers", this, cacheManagers.size());

        // Shutdown all embedded cache managers
        cacheManagers.values().forEach(cm -> {
            // Only SpringEmbeddedCacheManager instances are stopped. Other managers are just
            // dropped from the map.
            if (cm instanceof SpringEmbeddedCacheManager) {
                ((SpringEmbeddedCacheManager) cm).stop();
            }
        });
        cacheManagers.clear();

        LOG.info("Disposed OTP clustered cache managers repository {}", this);
    }

    /**
     * Empty when no manager is registered under the name.
     */
    public synchronized Optional<CacheManager> lookup(String cacheName) {
        return Optional.ofNullable(cacheManagers.get(cacheName));
    }

    /**
     * Returns the manager previously registered under the name, or null. An existing name throws
     * IllegalArgumentException unless doNotFailIfExists is true, in which case the manager is
     * replaced. Synchronization makes the check and the put one step.
     */
    public synchronized CacheManager put(final String cacheName, final CacheManager cacheManager, final boolean doNotFailIfExists) {
        if (cacheManagers.containsKey(cacheName) && !doNotFailIfExists) {
            throw new IllegalArgumentException(MessageFormat.format("There is an CacheManager available for {0} already.", cacheName));
        }
        return cacheManagers.put(cacheName, cacheManager);
    }

    /**
     * Returns the removed manager or null. The manager is not stopped here.
     */
    public synchronized CacheManager remove(final String cacheName) {
        return cacheManagers.remove(cacheName);
    }
}
