/*
 * Error types the proxy module raises, which the Mule extension API exposes as error types on
 * failing operations.
 */
package cz.evtelor.mule.ipm.api.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types the module raises.
 */
public enum ProxyModuleError implements ErrorTypeDefinition<ProxyModuleError> {
	NO_LICENSE,
	MAX_CALLS_REACHED,
	GENERIC_ERROR,
	INITIALIZATION,
	PROCESSING,
	READ_TIMEOUT,
	CONNECTION,
	HARD_TIMEOUT,
	NO_HOST_AVAILABLE,
	CIRCUIT_OPEN
}
