package cz.evtelor.mule.ilm.internal.provider;

import cz.evtelor.mule.ilm.internal.config.LoggingConfig;

/**
 *
 * This is a special connection class used for disabled connection. Disabled connections in general
 * does not actually process the messages but instead just return straightaway. This connection should be
 * used when there is a need to switch off logging.
 *
 */
public class DisabledConnection<T, V extends LoggingConfig>
		extends UnavailableConnection<T, V> {

	public DisabledConnection(String connectionId) {
		super(connectionId);
	}
	
}
