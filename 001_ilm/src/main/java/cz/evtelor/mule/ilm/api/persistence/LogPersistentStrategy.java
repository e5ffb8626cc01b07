package cz.evtelor.mule.ilm.api.persistence;

import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.InitializationException;

import java.util.List;
import java.util.function.Consumer;

/**
 * The persistent log strategy interface.<br><br>
 * 
 * Each implementation MUST have public default constructor.<br><br>
 * 
 * 
 * @param <T> The type of the message to be persisted
 *
 */
public interface LogPersistentStrategy<T>
{
	/**
	 * The index marking the given log persistent strategy implementation to be unbounded in size.
	 */
	public static final int UNBOUNDED_SIZE = -1;
	
	/**
	 * The unknown size of the Log Handler storage.
	 */
	public static final int UNKNOWN_STORED_SIZE = -1;

	/**
	 * The initialization parameter denoting whether the persistence is asynchronous.
	 */
	public static final String ASYNC_PARAM_NAME = "async";

	/**
	 * The initialization parameter denoting maximum number of workers used for async persistence.
	 */
	public static final String MAX_WORKERS_PARAM_NAME = "maxWorkerThreads";

	/**
	 * The initialization parameter denoting maximum number of sending errors.
	 */
	public static final String SEND_ERROR_THRESHOLD_PARAM_NAME = "maxSendErrorThreshold";
	
	/**
	 * The default max send error count threshold.
	 */
	public static final int DEFAULT_MAX_SEND_ERROR_COUNT_THRESHOLD = 10;
	
	/**
	 * Persists the given object.<br>
	 * The category contains the log category, specifying the type of the log. E.g.
	 * <code>ACCESS</code>, <code>ERROR</code>, <code>MAIN</code>, <code>APPLICATION</code>
	 * etc.<br><br>
	 * 
	 * @param name The name of the log handler
	 * @param category The category of the log
	 * @param object The object to be persisted
	 * @return <code>true</code> if the message has been successfully handled
	 */
	boolean persist(String name, String category, T object);

	/**
	 * Flushes the persisted entries.
	 * 
	 * @param name The name of the log handler
	 * @param category The category of the log
	 * @param consumer The consumer which is called for each of the flushed entry of type parametrized
	 * via <code>T</code>
	 * @return <code>true</code> if the flush has been successful
	 * @throws GenericLoggingException General exception while flushing
	 */
	boolean flush(String name, String category, Consumer<T> consumer) throws GenericLoggingException;
	
	/**
	 * Returns the stored size of the queue in the persistent storage.
	 * 
	 * @return The stored size of the queue in the persistent storage
	 */
	int size();
	
	/**
	 * Returns the maximum size of the queue in the persistent storage.
	 * 
	 * @return The maximum size of the queue in the persistent storage
	 * or {@link #UNBOUNDED_SIZE} if the handler is of unlimited size
	 */
	int getMaximumQueueSize();

	/**
	 * Used for custom initialization needs of the persistent handler.
	 */
	default void initialize(String initParam, List<LogPersistenceParameter> initParameters) throws InitializationException
	{
		
	}
	
	/**
	 * Optional override and implement stopping of background workers and any other disposition
	 * you may find suitable in your persistence implementation.
	 */
	default void dispose()
	{
		
	}
	
	/**
	 * Provide an implementation whether the underlying persistence class has already been disposed or not.
	 * 
	 * @return <code>true</code> if the implementation has been previously disposed
	 */
	boolean isDisposed();
}
