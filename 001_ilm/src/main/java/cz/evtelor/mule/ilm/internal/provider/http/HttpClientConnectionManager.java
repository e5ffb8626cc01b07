package cz.evtelor.mule.ilm.internal.provider.http;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains shared instances (e.g. {@link ShareableHttpClient}s) keyed by a string, so that connection providers can share a single instance.
 * 
 * @param <T> actual stored type (type to shared between the prototypes)
 */
public class HttpClientConnectionManager<T> implements Disposable {
    /**
     * ConcurrentHashMap accepts no null keys or values, so a null application name or instance
     * passed to lookup, put or remove fails with NullPointerException.
     */
    private final Map<String, T> factories = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(HttpClientConnectionManager.class);

    @Override
    public void dispose() {
        logger.info("Disposing HTTP client connection manager {} with {} factories inside", this, factories.size());
        // Only the references are dropped here. Stored instances are not stopped or closed by this
        // call.
        factories.clear();
    }
    
    /**
     * Returns the instance registered for the given key.
     * 
     * @param applicationName a key to identify the shared http client
     * @return the registered instance for the given key
     */
    public synchronized Optional<T> lookup(final String applicationName) {
        // The result is empty when nothing is registered under the key.
        return Optional.ofNullable(factories.get(applicationName));
    }
    
    /**
     * Registers an instance for the given key.
     * 
     * @param applicationName a key to identify the shared http client
     * @param factory the instance to store
     * @param reconnect allows replacing an already registered instance
     * @return the previously registered instance or null
     */
    public synchronized T put(final String applicationName, final T factory, final boolean reconnect) {
        // The existence check and the put run inside one synchronized method, so no other put can
        // slip in between them. Without reconnect, a second registration under the same key is
        // rejected.
        if (factories.containsKey(applicationName) && !reconnect) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "There's an ShareableHttpClient available for {0} already.", applicationName));
        }
        return factories.put(applicationName, factory);
    }
    
    /**
     * Removes the instance registered for the given key.
     * 
     * @param applicationName a key to identify the shared http client
     * @return the removed client or null if not exists
     */
    public synchronized T remove(final String applicationName) {
        return factories.remove(applicationName);
    }
}
