package cz.evtelor.mule.ilm.internal.component.persistence;

import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.persistence.LogPersistenceParameter;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue based implementation of {@link LogPersistentStrategy}.
 *
 */
public class InMemoryLogPersistenceStrategy implements LogPersistentStrategy<String> {

    private static final int DEFAULT_WORKER_THREADS = 5;

    // The maximum queue size property, that this strategy supports
    private final int maxQueueSize;

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryLogPersistenceStrategy.class);

    // A disposed queued can not be used
    private boolean disposed;

    // The in memory queue implementation
    private final ConcurrentHashMap<String, LinkedBlockingQueue<String>> queues = new ConcurrentHashMap<>();

    // Flush executor for multi threaded messages sending
    private ExecutorService executor;

    // A flag, if the messages should be sent in parallel or in a single thread
    private boolean async = true;

    // Sending error threshold after the sending of log messages is stopped
    private int maxSendErrorThreshold = DEFAULT_MAX_SEND_ERROR_COUNT_THRESHOLD;

    /*
     * A map per configuration name and Connection ID with the number of messages to flush.
     * The pair is added to the map when flushing starts and the value is decremented after every flushed message in the flush method.
     * The pair is removed from the map as soon as this counter goes to zero.
     */
    private final ConcurrentHashMap<String, AtomicLong> flushCounters = new ConcurrentHashMap<>();

    /**
     * This fair lock makes the check and insert of a flush counter one step, granting it in
     * arrival order.
     */
    private final ReentrantLock flushLock = new ReentrantLock(true);

    /**
     * Creates an instance of {@link InMemoryLogPersistenceStrategy}.
     *
     * @param maxQueueSize
     *            the maximum queue size value. 0 and values below -1 are not valid. -1 means unbounded.
     */
    public InMemoryLogPersistenceStrategy(final int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
        // Valid values are -1 for unbounded or any positive capacity.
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

        // Queues are keyed by connection ID only, while flush counters use config name plus
        // connection ID. For a bounded queue that is full, offer returns false and the message is
        // not stored.
        return queues.computeIfAbsent(connectionId, (key) -> {
            return createQueue();
        }).offer(message);
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#flush(java.lang.String, java.lang.String, java.util.function.Consumer)
     */
    @Override
    public boolean flush(final String configName, final String connectionId, final Consumer<String> consumer) throws GenericLoggingException {

        // A missing queue is created empty, so flushing an unknown connection returns true without
        // sending anything.
        final LinkedBlockingQueue<String> queue = queues.computeIfAbsent(connectionId, (key) -> {
            return createQueue();
        });

        if (!queue.isEmpty()) {

            // True means a flush already holds the counter for this config and connection, so this
            // call returns false and leaves the queue alone. The queue size read here becomes the
            // number of messages this flush may handle.
            if (acquireFlushSemaphore(configName, connectionId, queue.size())) {
                LOG.warn("Flushing is locked by another thread for conenction ID {} and configuration name {}", connectionId, configName);
                return false;
            }

            // Counter for sending errors. The sending is stopped if exceeds 'maxSendErrorThreshold' value.
            AtomicInteger errors = new AtomicInteger(0);

            LOG.debug("Flushing the log persistence queue with {} records. Connection ID: {}", queue.size(), connectionId);

            // The loop is bounded by the counter set when flushing began, not by the queue.
            // Messages pushed back during this pass are therefore not retried in it. Example: with
            // 3 queued, the counter starts at 3 and each iteration decrements it once. After three
            // iterations the counter is removed, getFlushCounter reads 0, and the loop ends even
            // if failed messages were re-queued.
            while (queue.size() != 0 && getFlushCounter(configName, connectionId).intValue() > 0) {
                String msg = queue.poll();
                // After maxSendErrorThreshold consecutive failures, each remaining message goes to
                // the else branch. It is put back and counted down without calling the consumer. A
                // null poll, when the queue emptied after the size check, also lands there.
                if (msg != null && errors.intValue() < maxSendErrorThreshold) {
                    final Consumer<String> sendConsumer = (message) -> {
                        try {
                            consumer.accept(message);
                            // On successfully sent message reset the error counter
                            errors.set(0);
                        } catch (final Exception e) {
                            // Push the message back 'as is' in the queue
                            try {
                                // On a full bounded queue, offer returns false rather than
                                // throwing, so this catch does not cover a message that cannot be
                                // put back.
                                queue.offer(message);
                            } catch (final Exception ex) {
                                LOG.warn("Failed to re-offer log message to the queueu for connection ID {}: {}", connectionId, ex.getLocalizedMessage());
                            }
                            errors.incrementAndGet();
                            LOG.error("Failed to log from persistence queue! The log message will not be sent again. Connection ID: " + connectionId + " Error: "
                                    + e.getLocalizedMessage(), e);
                        }
                    };

                    if (async) {
                        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                            sendConsumer.accept(msg);
                        }, executor);
                        try {
                            // Waiting on each future keeps sends one at a time even in async mode.
                            // The errors counter is therefore up to date before the next message
                            // is checked.
                            future.get();
                        } catch (InterruptedException | ExecutionException e) {
                            LOG.warn("Completing send function call has failed: " + e.getLocalizedMessage(), e);
                        } finally {
                            // The decrement sits in finally so an interrupted or failed send still
                            // counts. Otherwise the loop could not reach zero. Removing the
                            // counter at zero releases the flush semaphore for the next caller.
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
                    // Push the message back 'as is' in the queue
                    try {
                        queue.offer(msg);
                    } catch (final Exception ex) {
                        LOG.warn("Failed to re-offer log message to the queueu for connection ID {}: {}", connectionId, ex.getLocalizedMessage());
                    }
                    if (getFlushCounter(configName, connectionId).decrementAndGet() <= 0) {
                        removeFlushCounter(configName, connectionId);
                    } else {
                        LOG.trace("Still flushing, messages left for connection ID {}: {}", connectionId, flushCounters.get(connectionKey(configName, connectionId)).intValue());
                    }
                }
            }
        }

        // True is returned for an empty queue and after a full pass, even when some sends failed.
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
        // The sum is a snapshot, since queues can change while they are being summed.
        return queues.values().stream().mapToInt((p) -> p.size()).sum();
    }

    /*
     * (non-Javadoc)
     *
     * @see cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy#initialize(java.lang.String, java.util.List)
     */
    @Override
    public void initialize(final String configName, final List<LogPersistenceParameter> parameters) throws InitializationException {
        LOG.debug("Initializing strategy {} with parameters {}", this, parameters);
        // Re-initializing drops every message still queued from earlier use.
        queues.forEach((configuration, queue) -> queue.clear());
        queues.clear();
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
            // The executor is created only in async mode. The synchronous branch of flush never
            // uses it.
            Optional<LogPersistenceParameter> maxWorkerThreads = parameters.parallelStream().filter((f) -> "maxWorkerThreads".equalsIgnoreCase(f.getKey())).findFirst();
            if (maxWorkerThreads.isPresent()) {
                // A non-numeric value throws NumberFormatException. A value below 1 makes
                // newFixedThreadPool throw IllegalArgumentException.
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
    }

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Disposable#dispose()
     */
    @Override
    public void dispose() {
        LOG.debug("Disposing strategy: {}", this);
        queues.forEach((configuration, queue) -> queue.clear());
        queues.clear();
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
        // The default counter is not put into the map, so decrementing it changes nothing. A
        // missing key reads as 0, which ends the flush loop.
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
            // The presence of the key, not its value, marks a running flush. Flush removes the key
            // when the count reaches zero.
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
     * Creates an in memory queue according to coniguration settings.
     *
     * @return the new queue
     */
    private synchronized LinkedBlockingQueue<String> createQueue() {
        // -1 uses the default constructor, whose capacity is Integer.MAX_VALUE.
        if (maxQueueSize == UNBOUNDED_SIZE) {
            return new LinkedBlockingQueue<>();
        }
        return new LinkedBlockingQueue<>(maxQueueSize);
    }
}
