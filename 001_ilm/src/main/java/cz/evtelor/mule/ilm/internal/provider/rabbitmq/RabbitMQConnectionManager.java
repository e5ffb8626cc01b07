package cz.evtelor.mule.ilm.internal.provider.rabbitmq;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple container holding usual connection factory for RabbitMQ.
 *  Add or replace a new item with a given key (name).
 *  Provide a mechanism to remove obsolete item from the collection.
 */
public class RabbitMQConnectionManager<T> implements Disposable {

    private final Map<String, T> factories;
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQConnectionManager.class);

    public RabbitMQConnectionManager() {
        this.factories = new ConcurrentHashMap<String, T>();
    }

    @Override
    public void dispose() {
        logger.info("Disposing RabbitMQ connection manager {} with {} factories inside",
                    this, factories.size());
        factories.clear();
    }


    /**
     * Returns empty when no factory is stored under the key; a null key throws
     * NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public synchronized Optional<T> lookup(String key) {
        return Optional.ofNullable(factories.get(key));
    }

    /**
     * Throws IllegalArgumentException if the key is taken and replace is false; otherwise stores
     * the factory and returns the one it displaced, or null.
     */
    public synchronized T put(String key, T factory, boolean replace) {
        if (factories.containsKey(key) && !replace) {
            throw new IllegalArgumentException(
                    MessageFormat.format("There's an ShareableRabbitMQConnectionFactory available for {0} already.", key));
        }
        return factories.put(key, factory);
    }

    public synchronized T remove(String key) {
        return factories.remove(key);
    }

}
