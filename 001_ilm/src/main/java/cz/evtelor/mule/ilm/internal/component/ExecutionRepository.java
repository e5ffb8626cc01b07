package cz.evtelor.mule.ilm.internal.component;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps execution contexts by ID in a concurrent map. A single scheduled thread drops entries
 * older than EXPIRATION_MILLIS and calls cleanup on them.
 */
public final class ExecutionRepository implements Disposable, Initialisable {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionRepository.class);

    /**
     * Number of milliseconds. After this time interval execution is removed.
     */
    public static final long EXPIRATION_MILLIS = 30 * 60 * 1000;

    /**
     * Interval in milliseconds in which the cleanup task runs to remove stale executions
     */
    public static final long CLEANING_TASK_DELAY_MILLIS = 5 * 60 * 1000;

    /**
     * Repository task which executes the code for cleaning
     */
    private static class CleanupTask implements Runnable {

        private final String taskName;

        private final Map<String, ExecutionContext> executions;

        private static final Logger logger = LoggerFactory.getLogger(CleanupTask.class);

        /**
         *
         * @param taskName
         * @param executions
         */
        CleanupTask(String taskName, Map<String, ExecutionContext> executions) {

            this.taskName = taskName;
            this.executions = executions;
        }

        @Override
        public void run() {

            logger.debug("Running cleaning job to remove stale executions.");
            // Taken once per pass, so every entry in the pass is compared against the same
            // instant.
            Instant now = Instant.now();
            executions.entrySet().parallelStream().forEach(
                    e -> {
                        String id = e.getKey();
                        // An entry expires only when start plus 30 min is strictly before now.
                        // With a pass every 5 min, a context started at 0 min is removed by a pass
                        // between 30 and about 35 min, plus pass run time.
                        if (e.getValue().getStartTime().plusMillis(EXPIRATION_MILLIS).isBefore(now)) {
                            logger.debug("Expiring execution {}", id);
                            // remove returns null if another thread removed the ID after the
                            // check, so cleanup runs only for a context this pass actually took
                            // out.
                            ExecutionContext execution = executions.remove(id);
                            if (execution != null) {
                                execution.cleanup();
                            }
                        }
                    }
            );
        }

        @Override
        public String toString() {

            return taskName;
        }
    }

    private final Map<String, ExecutionContext> executions;

    private final ScheduledExecutorService cleanerExecutor;

    public ExecutionRepository() {

        this.executions = new ConcurrentHashMap<>();
        this.cleanerExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Initializes the {@link ExecutionRepository} and starts the clean task.
     *
     * @throws InitialisationException
     */
    @Override
    public void initialise() throws InitialisationException {

        logger.info("Starting execution repository {}", this);
        // The first pass runs 5 min after initialise. Each later pass starts 5 min after the
        // previous one ends, and the single-thread pool never overlaps passes.
        cleanerExecutor.scheduleWithFixedDelay(new CleanupTask("execution-cleaner-task", executions),
                CLEANING_TASK_DELAY_MILLIS, CLEANING_TASK_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        logger.info("Started execution repository housekeeping job with delay of {}[ms]", CLEANING_TASK_DELAY_MILLIS);
        logger.info("Started execution repository {}", this);
    }

    /**
     * Disposes the {@link ExecutionRepository} and shuts down cleaner task.
     */
    @Override
    public void dispose() {

        logger.info("Disposing execution repository {}", this);
        if (cleanerExecutor != null && !cleanerExecutor.isTerminated()) {
            // shutdown lets a running pass finish and cancels later ones. The executor cannot be
            // restarted, so calling initialise again after dispose is rejected by the executor.
            cleanerExecutor.shutdown();
            logger.info("Shutting down execution task cleaner scheduler");
        }
        logger.info("Disposed execution repository {}", this);
    }

    /**
     * @return Map of current executions
     */
    public Map<String, ExecutionContext> getExecutions() {

        // Returns the live map, not a copy, so callers' changes act on the repository.
        return executions;
    }

    /**
     * @param id TO find the execution with
     *
     * @return the {@link ExecutionContext}
     */
    public ExecutionContext getExecution(String id) {

        return executions.get(id);
    }

    /**
     * Removes execution from repository.
     *
     * @param id
     */
    public void removeExecution(String id) {

        executions.remove(id);
    }

    /**
     * Clears all executions from repository.
     */
    public void clearExecutions() {

        executions.clear();
    }

    /**
     * Clears executions from repository for given configuration name.
     *
     * @param configName
     * @return number of removed executions
     */
    public int clearExecutions(String configName) {

        int beforeRemoval = executions.size();
        executions.entrySet().removeIf(e -> e.getValue().getConfigName().equals(configName));
        // The count is the size difference, so it matches the removed entries only when no other
        // thread changes the map meanwhile.
        return beforeRemoval - executions.size();
    }

    /**
     * Adds provided execution context into repository if no other execution context exists for the ID,
     * or replaces the existing one when replaceExistingExecution is true.
     *
     * @param context
     * @param replaceExistingExecution
     * @return
     */
    public ExecutionContext addExecution(ExecutionContext context, boolean replaceExistingExecution) throws ProcessingException {

        if (context == null) {
            throw new ProcessingException(LoggingErrorCode.ILM_ANY_003, "Execution context cannot be null");
        }

        if (StringUtils.isBlank(context.getId())) {
            throw new ProcessingException(LoggingErrorCode.ILM_ANY_003, "Execution context ID cannot be blank");
        }

        // The warning is logged for every duplicate ID, even when replaceExistingExecution is
        // true.
        if (executions.containsKey(context.getId())) {
            logger.warn("Execution with ID {} already exists! Check if you have multiple mark-start operations in the chain or sending X-Correlation-Id within the same logging config", context.getId());
            if (!replaceExistingExecution) {
                throw new ProcessingException(LoggingErrorCode.ILM_ANY_003, "Execution context with the same ID already exists " + context.getId());
            }
        }

        // Returns the context stored under the ID before, or null when there was none.
        return replaceExistingExecution ? executions.put(context.getId(), context) : executions.putIfAbsent(context.getId(), context);
    }
}
