/*
 * Mule configuration element named failover-config that holds one failover manager and exposes the
 * get-failover-host operation over it. The runtime injects the element's name and the manager
 * reference, then drives the lifecycle: start and stop are passed straight to the manager, and
 * dispose closes it. Initialisation only writes two log lines.
 */
package cz.evtelor.mule.ipm.internal.failover.config;

import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;
import cz.evtelor.mule.ipm.internal.failover.operation.GetFailoverHostOperation;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration element for using failover functionality.
 *
 */
@Operations({GetFailoverHostOperation.class})
@Configuration(name = "failover-config")
public class FailoverConfig implements Disposable, Initialisable, Startable, Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(FailoverConfig.class);

    // Set by the runtime to the name of this config element; here it is used only in log messages
    // and the getter.
    @RefName
    private String configName;

    // Expression support is disabled, so the manager must be a fixed reference resolved when the
    // config is created, not evaluated per event.
    @Parameter
    @Summary("Defined failover manager to use")
    @Alias("failover-manager")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private FailoverManager<FailoverHost> failoverManager;

    @Override
    public void initialise() throws InitialisationException {
        logger.info("Initializing config with name " + configName);

        logger.info("Initializing config with name " + configName + " done");
    }

    // Close failures are logged as a warning and swallowed, so disposing the config always
    // completes.
    @Override
    public void dispose() {
        try {
            failoverManager.close();
        } catch (Exception e) {
            logger.warn("Failed to close failover manager", e);
        }
    }

    public String getConfigName() {
        return configName;
    }

    public FailoverManager<FailoverHost> getFailoverManager() {
        return failoverManager;
    }

    // Unlike in dispose, exceptions from the manager here propagate to the runtime.
    @Override
    public void stop() throws MuleException {
        failoverManager.stop();
    }

    @Override
    public void start() throws MuleException {
        failoverManager.start();
    }

}
