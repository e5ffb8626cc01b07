/*
 * The type each module exception reports; CacheException, for instance, always reports
 * CACHE_ERROR.
 */
package cz.evtelor.mule.itm.api.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types the module raises.
 */
public enum ToolBoxModuleError implements ErrorTypeDefinition<ToolBoxModuleError> {
	GENERIC_ERROR,
	INITIALIZATION,
	PROCESSING,
	COUNTER_ERROR,
	CACHE_NOT_FOUND,
	CACHE_ERROR,
	RATE_EXCEEDED,
	UNAVAILABLE,
	INVALID_CONFIGURATION
}
