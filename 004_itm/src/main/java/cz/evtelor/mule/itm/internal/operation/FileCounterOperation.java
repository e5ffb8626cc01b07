/*
 * Mule operation that advances a counter kept by the injected OffsetFileStore and returns the new
 * value as a Long. The counter is chosen by the path held in the FileCounterConfig.
 */
package cz.evtelor.mule.itm.internal.operation;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.itm.internal.component.OffsetFileStore;
import cz.evtelor.mule.itm.internal.config.FileCounterConfig;
import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;

import javax.inject.Inject;

import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This operation increments the counter and returns a new value.
 */
public class FileCounterOperation {
	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileCounterOperation.class);
	
	/**
	 * Set by the Mule runtime through injection, and incAndGet depends on it being present before
	 * the operation is called.
	 */
	@Inject
	private OffsetFileStore fileStore;
	
	/**
	 * Declared CPU_LITE, so the runtime treats the call as short and non-blocking, and it is
	 * exposed in configuration as inc-and-get.
	 */
	@Execution(ExecutionType.CPU_LITE)
	@Alias("inc-and-get")
	@MediaType(value = ANY, strict = false)
	@Throws(GenericErrorTypeProvider.class)
	public Long incAndGet(@Config final FileCounterConfig config) {
		
		// Every call goes through the same injected store, and only the configured counter path
		// decides which counter is advanced.
		return fileStore.incAndGet(config.getCounterPath());
	}
}
