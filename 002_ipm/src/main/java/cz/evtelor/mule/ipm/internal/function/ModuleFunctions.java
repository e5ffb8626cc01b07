package cz.evtelor.mule.ipm.internal.function;

import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;
import cz.evtelor.mule.ipm.internal.error.FailoverErrorTypeProvider;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions to select a failover host.
 */
public final class ModuleFunctions {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModuleFunctions.class);

	/**
	 * Returns the first failover host provided by the failover manager.
	 *
	 * @param failoverManager the failover manager that will return failover host from the pool
	 * @return the {@link cz.evtelor.mule.ipm.api.failover.FailoverHost} provided by the failover manager
	 */
	@Throws(FailoverErrorTypeProvider.class)
	public FailoverHost getFailoverHost(final FailoverManager<FailoverHost> failoverManager) {
		LOGGER.debug("Using failover manager: {}", failoverManager);
		// Logging comes first, so a null manager is still logged before this throws
		// NullPointerException with the given message.
		Objects.requireNonNull(failoverManager, "Failover manager must be specified!");
		// Host selection is left to the manager; this function adds no choice or fallback of its
		// own.
		final FailoverHost fh = failoverManager.getFirst();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("In function getFailoverHost: {}", fh);
		}
		return fh;
	}
}
