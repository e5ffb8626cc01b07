package cz.evtelor.mule.ilm.internal.component.persistence;

import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store for references to all {@link LogPersistentStrategy} implementations (one implementation per Mule configuration).
 *
 */
public class LogPersistenceStrategyManager implements Disposable {

    // Internal key-value store
    private final Map<String, LogPersistentStrategy<?>> strategies = new ConcurrentHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(LogPersistenceStrategyManager.class);

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Disposable#dispose()
     */
    @Override
    public void dispose() {
        // Dispose all the strategies
        LOG.info("Disposing log persistence strategy manager {} with {} strategies inside.", this, strategies.size());
        // Strategies are disposed but stay registered, so lookup still returns them and isDisposed
        // reports true.
        strategies.entrySet().stream().forEach((s) -> s.getValue().dispose());
    }

    /**
     * Registers a new log persistence strategy.
     *
     * @param configName
     *            the Mule configuration name to be used as a key for registration
     * @param strategy
     *            the strategy instance to be registered
     */
    public void register(final String configName, final LogPersistentStrategy<?> strategy) {
        Objects.requireNonNull(configName, "The configuration name must not be null!");
        Objects.requireNonNull(strategy, "The log persistence strategy must not be null!");

        // A disposed strategy under the same name may be replaced. A live one is rejected.
        if (strategies.containsKey(configName)) {
            final LogPersistentStrategy<?> existing = strategies.get(configName);
            if (existing != null && existing.isDisposed() == false) {
                throw new IllegalArgumentException(MessageFormat.format("There is an existing non disposed strategy available for {0} already.", configName));
            }
        }

        // This put overwrites any disposed strategy previously stored under this name.
        strategies.put(configName, strategy);

        LOG.debug("Registered log persistence strategy {} under key {}", strategy, configName);
    }

    /**
     * Unregisters and removes the strategy specified by a Mule configuration name from the registrations store.
     *
     * @param configName
     *            the Mule configuration name to be used as a key for unregistration
     */
    public void unregister(final String configName) {
        Objects.requireNonNull(configName, "The configuration name must not be null!");
        if (strategies.containsKey(configName)) {
            // remove returns the stored strategy without disposing it, so disposal is left to the
            // caller.
            final LogPersistentStrategy<?> strategy = strategies.remove(configName);
            LOG.debug("Unregistered log persistence strategy {}", strategy);
        }
    }

    /**
     * Looks up for log persistency strategy for specified Mule configuration name.
     *
     * @param configName
     *            the Mule configuration name to be used as a key for lookup
     * @return an {@link Optional} with the {@link LogPersistentStrategy} inside or an empty one if not found
     */
    public Optional<LogPersistentStrategy<?>> lookup(final String configName) {
        // A null name makes ConcurrentHashMap.get throw NullPointerException instead of returning
        // an empty Optional.
        return Optional.ofNullable(strategies.get(configName));
    }
}
