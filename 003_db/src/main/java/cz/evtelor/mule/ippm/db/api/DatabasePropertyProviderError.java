package cz.evtelor.mule.ippm.db.api;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors raised by the database configuration properties provider.
 */
public enum DatabasePropertyProviderError implements ErrorTypeDefinition<DatabasePropertyProviderError> {
	CONNECTION, GENERIC_ERROR, SECURITY_ERROR
}
