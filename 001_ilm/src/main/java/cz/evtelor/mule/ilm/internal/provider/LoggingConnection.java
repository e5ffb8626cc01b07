package cz.evtelor.mule.ilm.internal.provider;

import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * ILM connection class. An integrator should create own connection which implements this interface which
 * represents a connection to remote service or API.
 */
public interface LoggingConnection<T, V extends LoggingConfig> {

	/**
	 * Sends the message through this connection.
	 *
	 * @param message
	 *            Message to send
	 * @param loggingConfig
	 *            Logging config
	 * @param handlerParameters
	 *            Additional handler parameters
	 * @return Message attributes
	 */
	public <U extends ValueWrapper<?>> LoggingModuleAttributes send(TypedValue<U> message, LoggingConfig loggingConfig,
			Map<String, Object> handlerParameters)
			throws GenericLoggingException;
	
	public void setConnection(T connection);
	
	public T getConnection();
	
	/**
	 * This must be unique Id based on the configuration properties of this connection.
	 * @return connection id
	 */
	public String getConnectionId();
	
	public void setConfiguration(V configuration);
	
	public V getConfiguration();
	
	default boolean isUnavailable() {
		if (this instanceof UnavailableConnection
				|| this.getConnection() == null) {
			return true;
		}
		return false;
	}
	
}
