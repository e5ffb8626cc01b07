/*
 * Lets a Mule flow record timing points of one execution by hand, keyed by an execution id that
 * defaults to the correlation id. mark-start builds an ExecutionContext and registers it in the
 * shared LoggingConfig. mark-end, mark-duration-offset and last-log-attributes look that context
 * up by id, so they take effect only after mark-start has run for the same id on the same config.
 * Each operation catches any exception and either rethrows it or, when the config's
 * ignoreExceptions flag is set, logs it and carries on, returning null where a value is expected.
 */
package cz.evtelor.mule.ilm.internal.operation;

import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.context.DurationOffset;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;
import cz.evtelor.mule.ilm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.ilm.internal.metadata.LogginModuleAttributesResolver;

import java.time.Instant;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supporting operations for manually marking the start, end and duration offsets of an execution.
 */
public class LoggingSupportOperation {

	/**
	 * Shared by all operations: debug lines trace each call with its execution id, and error lines
	 * record failures swallowed under ignoreExceptions.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggingSupportOperation.class);

	/**
	 * Mark beginning of processing 
	 * @param config
	 * @param executionId
	 * @param connection
	 * @param location
	 */
	@Execution(ExecutionType.CPU_LITE)
	@Throws(GenericErrorTypeProvider.class)
	@Alias(value = "mark-start")
	public void markBeginning(
			@Config LoggingConfig config,
			@Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]")
			@Optional(defaultValue = "#[correlationId]") String executionId,
			AuthenticationHandler connection,
			ComponentLocation location) {
		try {
			logger.debug("Marking start of execution of execution id {}", executionId);

			// The context is registered with the config only after it is fully populated, so later
			// lookups never see it without a start time, id or start location.
			ExecutionContext context = new ExecutionContext(config.getConfigName());
			context.setStartTime(Instant.now());
			context.setId(executionId);
			// Records the thread that ran mark-start, not the thread of later marks.
			context.setThreadName(Thread.currentThread().getName());
			context.setStartLocation(location);
			// The 'start' offset reuses getStartTime() rather than calling Instant.now() again, so
			// the offset and the start time hold the same instant.
			context.putOffset(new DurationOffset("start", context.getStartTime(), location));

			config.addExecution(context);
		}
		catch (Exception e) {
			// The try block can throw only unchecked exceptions, so this rethrow needs no throws
			// clause. When ignoreExceptions is set, the error is logged and the flow continues.
			if (!config.isIgnoreExceptions()) {
				throw e;
			}
			logger.error("Failed to mark-start.", e);
		}
	}

	/**
	 * Mark end of processing. 
	 * @param config
	 * @param executionId
	 * @param connection
	 * @param location
	 */
	@Execution(ExecutionType.CPU_LITE)
	@Alias(value = "mark-end")
	public void markEnd(
			@Config LoggingConfig config,
			@Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]")
			@Optional(defaultValue = "#[correlationId]") String executionId,
			AuthenticationHandler connection,
			ComponentLocation location) {
		try {
			logger.debug("Marking end of execution of execution id {}", executionId);

			// When getExecution returns null, mark-end does nothing and raises no error, even if
			// ignoreExceptions is false.
			ExecutionContext execution = config.getExecution(executionId);
			if (execution != null) {
				execution.setEndTime(Instant.now());
				execution.setEndLocation(location);
				// As with 'start', the 'end' offset shares exactly the instant stored as the end
				// time.
				execution.putOffset(new DurationOffset("end", execution.getEndTime(), location));
			}
		}
		catch (Exception e) {
			if (!config.isIgnoreExceptions()) {
				throw e;
			}
			logger.error("Failed to mark-end.", e);
		}
	}

	/**
	 * Mark a named duration offset during processing. 
	 * @param config
	 * @param executionId
	 * @param offsetId
	 * @param connection
	 * @param location
	 */
	@Execution(ExecutionType.CPU_LITE)
	@Alias(value = "mark-duration-offset")
	public void markOffset(
			@Config LoggingConfig config,
			@Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]")
			@Optional(defaultValue = "#[correlationId]") String executionId,
			@Alias(value = "offset-id", description = "Offset id. It's mandatory. Cannot be 'start' or 'end' since these are reserved words.")
			@Example("offset1") String offsetId,
			AuthenticationHandler connection,
			ComponentLocation location) {
		try {
			ExecutionContext execution = config.getExecution(executionId);
			// The reserved-name check runs only when a context exists, so for an unknown id even
			// 'start' is accepted without error.
			if (execution != null) {
				// Names are trimmed and compared case-insensitively, so ' Start ' or 'END' are
				// rejected. The IllegalArgumentException goes to the catch below like any other
				// failure.
				if ("start".equalsIgnoreCase(offsetId.trim()) || "end".equalsIgnoreCase(offsetId.trim())) {
					throw new IllegalArgumentException("Duration offset name cannot be 'start' or 'end' (case insensitive) since these are reserved words!");
				}
				logger.debug("Marking offset {} during execution id {}", offsetId, executionId);
				// The stored name is the trimmed id, e.g. ' offset1 ' is kept as 'offset1'.
				execution.putOffset(new DurationOffset(offsetId.trim(), Instant.now(), location));
			}
		}
		catch (Exception e) {
			if (!config.isIgnoreExceptions()) {
				throw e;
			}
			logger.error("Failed to mark-duration-offset.", e);
		}
	}

	/**
	 * Returns last log attributes
	 * @param config
	 * @param executionId
	 * @param connection
	 * @param location
	 * @return the last log attributes, or null if the execution is unknown
	 */
	@Execution(ExecutionType.CPU_LITE)
	@OutputResolver(output = LogginModuleAttributesResolver.class)
	@MediaType(value = "*/*", strict = false)
	@Alias(value = "last-log-attributes")
	public LoggingModuleAttributes getLastLogAttributes(
			@Config LoggingConfig config,
			@Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]")
			@Optional(defaultValue = "#[correlationId]") String executionId,
			AuthenticationHandler connection,
			ComponentLocation location) {
		try {
			logger.debug("Fetching last log attributes of execution id {}", executionId);
			ExecutionContext execution = config.getExecution(executionId);
			// An unknown id yields null rather than an error.
			if (execution == null) {
				return null;
			}

			return execution.getLastLogAttributes();
		}
		catch (Exception e) {
			// Same policy as the other operations with the test inverted: when ignoring, log and
			// return null; otherwise rethrow.
			if (config.isIgnoreExceptions()) {
				logger.error("Failed to fetch last log attributes.", e);
				return null;
			}
			throw e;
		}
	}
}
