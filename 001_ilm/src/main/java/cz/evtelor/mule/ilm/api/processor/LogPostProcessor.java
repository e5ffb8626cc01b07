package cz.evtelor.mule.ilm.api.processor;

import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.exception.PostProcessingException;

import java.util.List;

import org.mule.runtime.api.artifact.Registry;

/**
 * The interface used for the log post processors. The implementation must have
 * public default constructor.
 * 
 * @param <T>
 *            The type of content to be processed. Supported types are left to
 *            the developer
 *
 */
public interface LogPostProcessor<T> extends Comparable<LogPostProcessor<String>>
{
	/**
	 * The default priority
	 */
	public static final int DEFAULT_PRIORITY = 5;

	/**
	 * The priority parameter name
	 */
	public static final String PRIORITY_PARAM_NAME = "priority";

	/**
	 * The method for post processing the log.
	 * 
	 * @param content
	 *            The content to be post processed.
	 * @return The post processed content.
	 * @throws PostProcessingException
	 *             The post processing exception
	 */
	T postProcess(T content) throws PostProcessingException;

	/**
	 * Returns the priority of the given implementation. The higher the priority,
	 * the sooner the implementation comes when sorted.
	 * 
	 * @return The priority of the given implementation
	 */
	int getPriority();

	/**
	 * Initialization using custom initialization parameters.
	 * 
	 * @param initParam
	 *            The init param
	 * @param initParameters
	 *            The initialization parameters
	 * @param registry
	 * 			  registry to use
	 * @throws InitializationException
	 *             Any fatal issue
	 */
	default void initialize(String initParam, List<LogProcessorParameter> initParameters, Registry registry) throws InitializationException
	{

	}

	/**
	 * Compares the given object with this object by priority, higher priority first.
	 * 
	 * @return {@link Integer#compare(int, int)}
	 */
	@Override
	default int compareTo(LogPostProcessor<String> o)
	{
		// The arguments are reversed to sort descending, so priorities 7, 5, 9 sort as 9, 7, 5.
		// Integer.compare is used instead of subtraction, which could overflow for extreme
		// priorities. Equal priorities return 0, so their relative order depends on the sort used.
		return Integer.compare(o.getPriority(), this.getPriority());
	}
}
