package cz.evtelor.mule.ilm.internal.component.persistence;

import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.persistence.LogPersistenceParameter;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.infinispan.Cache;
import org.infinispan.commons.CacheConfigurationException;
import org.infinispan.commons.marshall.JavaSerializationMarshaller;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.SingleFileStoreConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.persistence.sifs.configuration.SoftIndexFileStoreConfigurationBuilder;
import org.mule.runtime.core.api.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Infinispan cache based implementation of {@link LogPersistentStrategy}.
 *
 */
public class InfinispanLogPersistenceStrategy implements LogPersistentStrategy<String> {

    // Configuration parameters
    private static final String CACHE_PRELOAD_PARAM = "cachePreload";
    private static final String ASYNC_STORE_PARAM = "asyncStore";
    private static final String FETCH_STATE_PARAM = "fetchState";
    private static final String PERSISTENT_LOCATION_FOLDER_PARAM = "persistentLocationFolder";
    private static final String USE_LEGACY_SINGLE_FILE_STORE_PARAM = "useLegacySingleFileStore";
    private static final String LIFESPAN_PARAM = "lifespan";
    private static final String MAX_IDLE_PARAM = "maxIdle";

    private static final int DEFAULT_WORKER_THREADS = 5;

    // The maximum queue size property, that this strategy supports
    private final int maxQueueSize;

    private static final Logger LOG = LoggerFactory.getLogger(InfinispanLogPersistenceStrategy.class);
    /**
     * #: the pattern prints the hash code with no grouping separators. Example: config "app" and
     * hash -1234 give "ilm-cache-app-conn_-1234", not "-1,234". Connection IDs with equal hash
     * codes map to the same cache name.
     */
    private static final String CACHE_NAME_PATTERN = "ilm-cache-{0}-conn_{1,number,#}";

    // A disposed queued can not be used
    private boolean disposed;

    // The caches per connection ID
    private final ConcurrentHashMap<String, Cache<String, String>> caches = new ConcurrentHashMap<>();

    // Flush executor for multi threaded messages sending
    private ExecutorService executor;

    // A flag, if the messages should be sent in parallel or in a single thread
    private boolean async = true;

    /**
     * The builder is a field, so every initialize call adds its settings to the same builder
     * before building a new manager.
     */
    private final GlobalConfigurationBuilder globalConfigBuilder = new GlobalConfigurationBuilder().nonClusteredDefault();
    private EmbeddedCacheManager cacheManager;

    // Field for storing the configuration parameters
    private List<LogPersistenceParameter> parameters;

    // Sending error threshold after the sending of log messages is stopped
    private int maxSendErrorThreshold = DEFAULT_MAX_SEND_ERROR_COUNT_THRESHOLD;

    /*
     * A map per configuration name and Connection ID with the number of messages to flush.
     * The pair is added to the map when flushing starts and the value is decremented after every flushed message in the flush method.
     * The pair is removed from the map as soon as this counter goes to zero, or when the flush ends.
     */
    private final ConcurrentHashMap<String, AtomicLong> flushCounters = new ConcurrentHashMap<>();

    private final ReentrantLock flushLock = new ReentrantLock(true);

    /**
     * Creates an instance of {@link InfinispanLogPersistenceStrategy}.
     *
     * @param maxQueueSize
     *            the maximum queue size value. 0 and values below -1 are not valid. -1 means unbounded.
     */
    public InfinispanLogPersistenceStrategy(final int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
        if (maxQueueSize == 0 || maxQueueSize < UNBOUNDED_SIZE) {
            throw new IllegalArgumentException("Invalid max-queue-size value! " + maxQueueSize);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#persist(java.lang.String, java.lang.String, java.lang.Object)
     */
    @Override
    public boolean persist(final String configName, final String connectionId, final String message) {

        if (message == null) {
            return false;
        }

        LOG.debug("Persisting log message for config {}, connection ID: {}", configName, connectionId);

        final Cache<String, String> cache = caches.computeIfAbsent(connectionId, (key) -> {
            return createCache(configName, connectionId, parameters);
        });
        // Each message gets a random UUID key. Cache iteration order is therefore not insertion
        // order. In a bounded cache this put may evict other entries, yet persist always returns
        // true.
        cache.put(UUID.randomUUID().toString(), message);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#flush(java.lang.String, java.lang.String, java.util.function.Consumer)
     */
    @Override
    public boolean flush(final String configName, final String connectionId, final Consumer<String> consumer) throws GenericLoggingException {

        final Cache<String, String> cache = caches.computeIfAbsent(connectionId, (key) -> {
            return createCache(configName, connectionId, parameters);
        });

        if (!cache.isEmpty()) {

            final int number = cache.size();
            // The cache size read here is the count this flush will decrement from.
            if (acquireFlushSemaphore(configName, connectionId, number)) {
                LOG.warn("Flushing is locked by another thread for conenction ID {} and configuration name {}", connectionId, configName);
                return false;
            }

            LOG.debug("Flushing the log persistence queue with {} records. Connection ID: {}", number, connectionId);

            // Counter for sending errors. The sending is stopped if exceeds 'maxSendErrorThreshold' value.
            final AtomicInteger errors = new AtomicInteger(0);
            final AtomicLong counter = getFlushCounter(configName, connectionId);

            // Each visited entry decrements the flush counter once. Successful sends remove their
            // entry, while failed or skipped entries stay in the cache for a later flush.
            cache.entrySet().forEach((entry) -> {
                String msg = entry.getValue();
                // Once consecutive errors reach the threshold, the remaining entries are left in
                // the cache untouched but are still counted down.
                if (msg != null && errors.intValue() < maxSendErrorThreshold) {
                    final Consumer<String> sendConsumer = (message) -> {
                        try {
                            // The entry is removed only after the consumer returns without an
                            // exception, so a failed message stays stored.
                            consumer.accept(message);
                            // On successfully sent message reset the error counter
                            errors.set(0);
                            // Remove a successfully sent message from the cache
                            cache.remove(entry.getKey());
                        } catch (final Exception e) {
                            // errors counts consecutive failures, because a successful send resets
                            // it to 0.
                            errors.incrementAndGet();
                            LOG.error("Failed to log from persistence queue! The log message will be sent again. Connection ID: " + connectionId + " Error: "
                                    + e.getLocalizedMessage(), e);
                        }
                    };

                    if (async) {
                        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                            sendConsumer.accept(msg);
                        }, executor);
                        try {
                            // Waiting here keeps sends sequential, so the error threshold check
                            // sees the result of the previous send.
                            future.get();
                        } catch (InterruptedException | ExecutionException e) {
                            LOG.warn("Completing send function call has failed: " + ExceptionUtils.getRootCauseMessage(e), e);
                        } finally {
                            if (getFlushCounter(configName, connectionId).decrementAndGet() <= 0) {
                                removeFlushCounter(configName, connectionId);
                            }
                        }
                    } else {
                        try {
                            sendConsumer.accept(msg);
                        } finally {
                            if (getFlushCounter(configName, connectionId).decrementAndGet() <= 0) {
                                removeFlushCounter(configName, connectionId);
                            } else {
                                LOG.trace("Still flushing, messages left for connection ID {}: {}", connectionId, flushCounters.get(connectionKey(configName, connectionId)).intValue());
                            }
                        }
                    }
                } else {
                    LOG.warn("Sending threshold of {} errors has been exceeded!", maxSendErrorThreshold);
                    if (getFlushCounter(configName, connectionId).decrementAndGet() <= 0) {
                        removeFlushCounter(configName, connectionId);
                    } else {
                        LOG.trace("Still flushing, messages left for connection ID {}: {}", connectionId, flushCounters.get(connectionKey(configName, connectionId)).intValue());
                    }
                }
            });
            // Entries that expired or were evicted after the size was read are never visited, so
            // the counter of this flush is released here as well.
            flushCounters.remove(connectionKey(configName, connectionId), counter);
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#getMaximumQueueSize()
     */
    @Override
    public int getMaximumQueueSize() {
        return maxQueueSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#size()
     */
    @Override
    public int size() {
        return caches.values().stream().mapToInt((c) -> c.size()).sum();
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#initialize(java.lang.String, java.util.List)
     */
    @Override
    public void initialize(final String configName, final List<LogPersistenceParameter> parameters) throws InitializationException {
        LOG.debug("Initializing strategy {} with parameters {}", this, parameters);
        // The parameters are kept for createCache, which runs lazily on the first persist or flush
        // per connection.
        this.parameters = parameters;
        disposed = false;

        // Set asynchronous flag
        Optional<LogPersistenceParameter> asyncParam = parameters.parallelStream().filter((f) -> "async".equalsIgnoreCase(f.getKey())).findFirst();
        if (asyncParam.isPresent()) {
            async = Boolean.parseBoolean(asyncParam.get().getValue());
        }

        // Initialize flush executor, shutting down the one of an earlier initialize
        if (executor != null) {
            executor.shutdown();
        }
        if (async) {
            Optional<LogPersistenceParameter> maxWorkerThreads = parameters.parallelStream().filter((f) -> "maxWorkerThreads".equalsIgnoreCase(f.getKey())).findFirst();
            if (maxWorkerThreads.isPresent()) {
                executor = Executors.newFixedThreadPool(Integer.parseInt(maxWorkerThreads.get().getValue()));
            } else {
                executor = Executors.newFixedThreadPool(DEFAULT_WORKER_THREADS);
            }
        }

        // Optional errors threshold parameter
        Optional<LogPersistenceParameter> maxErrorsParam = parameters.parallelStream().filter((f) -> "maxSendErrorThreshold".equalsIgnoreCase(f.getKey())).findFirst();
        if (maxErrorsParam.isPresent()) {
            maxSendErrorThreshold = Integer.parseInt(maxErrorsParam.get().getValue());
        }

        // Classes under this package pattern are added to the marshaller's allow list so they can
        // be deserialized.
        globalConfigBuilder.serialization().marshaller(new JavaSerializationMarshaller()).allowList().addRegexps("cz.evtelor.mule.ilm.*");

        // createCache needs this manager, so persist or flush must come after initialize.
        cacheManager = new DefaultCacheManager(globalConfigBuilder.cacheManagerName("ILM-EmbeddedCacheManager").build());
    }

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Disposable#dispose()
     */
    @Override
    public void dispose() {
        LOG.debug("Disposing strategy: {}", this);
        if (cacheManager != null) {
            cacheManager.stop();
        }
        // The caches of the stopped manager are not reused by a later initialize.
        caches.clear();
        if (executor != null) {
            executor.shutdown();
        }
        disposed = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#isDisposed()
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Creates a flush counters map key for specified connection ID.
     *
     * @param configName
     *            the configuration name
     * @param connectionId
     *            the connection ID
     * @return the new key
     */
    private String connectionKey(final String configName, final String connectionId) {
        return configName + "_" + connectionId;
    }

    /**
     * Initializes a new flush counter for a specified connection.
     *
     * @param configName
     *            the configuration name
     * @param connectionId
     *            the connetion ID
     * @param value
     *            the initial counter value
     * @return the already present counter or null if there was none
     */
    private AtomicLong initFlushCounter(final String configName, final String connectionId, final int value) {
        return flushCounters.putIfAbsent(connectionKey(configName, connectionId), new AtomicLong(value));
    }

    /**
     * Returns an {@link AtomicLong} object for specified connection ID representing the number of messages to flush for the connection.
     * 
     * @param configName
     *            the configuration name
     * @param connectionId
     *            the connection ID
     * @return The flushing counter or 0 if none found in the map
     */
    private AtomicLong getFlushCounter(final String configName, final String connectionId) {
        // The default counter is not put into the map, so decrementing it changes nothing. Entries
        // visited after the counter was removed, e.g. persisted during the flush, read as 0.
        return flushCounters.getOrDefault(connectionKey(configName, connectionId), new AtomicLong(0));
    }

    /**
     * Removes and returns an {@link AtomicLong} object for specified connection ID representing the number of messages to flush for the connection.
     * 
     * @param configName
     *            the configuration name
     * @param connectionId
     *            the connection ID
     * @return The flushing counter or null if none found in the map
     */
    private AtomicLong removeFlushCounter(final String configName, final String connectionId) {
        return flushCounters.remove(connectionKey(configName, connectionId));
    }

    /**
     * Acquires a flush semaphore for current flushing operation.
     * 
     * @param configName
     *            the configuration name
     * @param connectionId
     *            the Connection ID
     * @param numberOfMessages
     *            the number of messages to be flushed
     * @return true if the flush semaphore is locked (flushing is already started by another thread)
     */
    private boolean acquireFlushSemaphore(final String configName, final String connectionId, final int numberOfMessages) {
        try {
            flushLock.lock();
            final String key = connectionKey(configName, connectionId);
            if (flushCounters.containsKey(key)) {
                LOG.debug("Flush semaphore is present with count: {}", flushCounters.get(connectionKey(configName, connectionId)).intValue());
                return true;
            }
            initFlushCounter(configName, connectionId, numberOfMessages);
            return false;
        } finally {
            flushLock.unlock();
        }
    }

    /**
     * Returns an existing cache or creates a new Infinispan cache configuration, embedded in a local cache manager.
     *
     * @param configName
     *            the Mule configuration name to be used for cache name to prevent collisions with other connectors
     * @param connectionId
     *            the connection ID to be used as a part of the cache name
     * @param parameters
     *            the configuration parameters
     * @return the {@link Cache} instance embedded in a cache configuration of the local cache manager
     */
    private synchronized Cache<String, String> createCache(final String configName, final String connectionId, final List<LogPersistenceParameter> parameters) {
        // The synchronized method, called from computeIfAbsent, serializes cache definition in the
        // manager.
        final String cacheName = MessageFormat.format(CACHE_NAME_PATTERN, configName, connectionId.hashCode());
        // A running cache with this name is reused as is, so its configuration is not rebuilt from
        // the current parameters.
        if (cacheManager.cacheExists(cacheName)) {
            return cacheManager.getCache(cacheName);
        } else {
            LOG.info("Creating local cache {}", cacheName);

            // toMap throws IllegalStateException on duplicate keys. Keys here are matched
            // case-sensitively, unlike the case-insensitive lookups in initialize.
            final Map<String, String> parameterValues = parameters.parallelStream().collect(Collectors.<LogPersistenceParameter, String, String>toMap(p -> p.getKey(), p -> p.getValue()));

            final boolean cachePreload = Boolean.parseBoolean(parameterValues.getOrDefault(CACHE_PRELOAD_PARAM, "false"));
            final boolean asyncStore = Boolean.parseBoolean(parameterValues.getOrDefault(ASYNC_STORE_PARAM, "false"));
            final boolean fetchState = Boolean.parseBoolean(parameterValues.getOrDefault(FETCH_STATE_PARAM, "false"));
            final String persistentFolder = parameterValues.get(PERSISTENT_LOCATION_FOLDER_PARAM);
            final boolean legacyStore = Boolean.parseBoolean(parameterValues.getOrDefault(USE_LEGACY_SINGLE_FILE_STORE_PARAM, "false"));
            // A file store is configured only for a non-blank folder. Otherwise the cache is
            // memory-only and cachePreload, asyncStore and fetchState have no effect.
            final boolean hasPersistence = !StringUtils.isBlank(persistentFolder);
            // A maxQueueSize of -1 leaves memory without a maxCount.
            final boolean isBounded = maxQueueSize > 0;
            // -1 disables expiration by lifespan or idle time. Non-numeric values throw
            // NumberFormatException.
            final long lifespan = Long.parseLong(parameterValues.getOrDefault(LIFESPAN_PARAM, "-1"));
            final long maxIdle = Long.parseLong(parameterValues.getOrDefault(MAX_IDLE_PARAM, "-1"));

            final ConfigurationBuilder builder = new ConfigurationBuilder();
            // Entries that expire disappear without ever being flushed.
            builder.template(false).expiration().maxIdle(maxIdle, TimeUnit.MILLISECONDS).lifespan(lifespan, TimeUnit.MILLISECONDS);

            // The soft index store keeps data and index in the same folder. With passivation off,
            // every write goes to the store, not only evicted entries.
            if (hasPersistence && !legacyStore) {
                // Soft index file store
                SoftIndexFileStoreConfigurationBuilder storeBuilder = builder.persistence().passivation(false).addSoftIndexFileStore().dataLocation(persistentFolder)
                        .indexLocation(persistentFolder).shared(false).preload(cachePreload);
                if (fetchState) {
                    storeBuilder.fetchPersistentState(fetchState);
                }
                if (asyncStore) {
                    // The async store writes to disk after put has returned.
                    storeBuilder.async().enable();
                }
            } else if (hasPersistence && legacyStore) {
                // Legacy single file store
                SingleFileStoreConfigurationBuilder storeBuilder = builder.persistence().passivation(false).addSingleFileStore().location(persistentFolder).shared(false).preload(cachePreload);
                if (fetchState) {
                    storeBuilder.fetchPersistentState(fetchState);
                }
                if (asyncStore) {
                    storeBuilder.async().enable();
                }
            }

            if (isBounded) {
                // When maxCount is reached, REMOVE evicts entries from memory. Without a store the
                // evicted messages are gone.
                builder.memory().storage(StorageType.HEAP).maxCount(maxQueueSize).whenFull(EvictionStrategy.REMOVE);
            } else {
                builder.memory().storage(StorageType.HEAP);
            }

            // The configuration must be defined before getCache, which creates and starts the
            // cache.
            cacheManager.defineConfiguration(cacheName, builder.build());

            try {
                final Cache<String, String> cache = cacheManager.getCache(cacheName);
                LOG.info("Created local cache {}", cacheName);
                return cache;
            } catch (CacheConfigurationException e) {
                LOG.warn("Creating local cache {} failed! " + e.getLocalizedMessage(), cacheName);
                // Undefining lets a later call define this name again from scratch.
                cacheManager.undefineConfiguration(cacheName);
                throw e;
            }
        }
    }
}
