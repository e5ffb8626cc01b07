package cz.evtelor.mule.ilm.internal.provider;

import cz.evtelor.mule.ilm.api.DefaultLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;

/**
 *
 * This is connection class used for mark connections as unavailable. Unavailable connections
 * in general does not actually process the messages but instead just return straightaway. To
 * make the connection unavailable this does not mean the connection cannot be used when the connection
 * to remote resource will be back but this to not fail the server completely.
 * An unavailable connection will be added to the pool but will have assigned the same ID which
 * will allow to pick the connection again from the pool. 
 *
 */
public class UnavailableConnection<T, V extends LoggingConfig> implements LoggingConnection<T, V> {

	private final String connectionId;
	private V configuration;
	
	public UnavailableConnection(String connectionId) {
		this.connectionId = connectionId;
	}
	
	@Override
	public <U extends ValueWrapper<?>> LoggingModuleAttributes send(TypedValue<U> message, LoggingConfig loggingConfig,
			Map<String, Object> handlerParameters) throws GenericLoggingException {
		return new DefaultLoggingModuleAttributes();
	}

	@Override
	public void setConnection(T connection) {}

	@Override
	public T getConnection() {
		return null;
	}

	@Override
	public String getConnectionId() {
		return this.connectionId;
	}

	@Override
	public void setConfiguration(V configuration) {
		this.configuration = configuration;
	}

	@Override
	public V getConfiguration() {
		return configuration;
	}
	
}
