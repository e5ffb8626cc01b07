/*
 * Operation that returns a host from the failover manager of a failover-config and delivers it
 * through a completion callback. Any exception from the lookup is either reported as the
 * operation's error or, when ignore-exceptions is set, turned into a successful result with no
 * output.
 */
package cz.evtelor.mule.ipm.internal.failover.operation;

import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.internal.AbstractOperation;
import cz.evtelor.mule.ipm.internal.error.FailoverErrorTypeProvider;
import cz.evtelor.mule.ipm.internal.failover.config.FailoverConfig;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFailoverHostOperation extends AbstractOperation {

    private static final Logger logger = LoggerFactory.getLogger(GetFailoverHostOperation.class);

    /**
     * The output is whatever getFirst returns, passed to the callback as the payload with no
     * attributes.
     */
    @Throws(FailoverErrorTypeProvider.class)
    @Alias("get-failover-host")
    @MediaType(value = "*/*", strict = false)
    public void getFailoverHost(
            @Config final FailoverConfig config,
            @Optional(defaultValue = "false") @Alias("ignore-exceptions") @Summary(
                    "Sets if the operation should ignore exceptions. Optional and default is false.") final boolean ignoreExceptions,
            final CompletionCallback<FailoverHost, Void> callback) {
        beforeOperation();

        try {
            FailoverHost host = config.getFailoverManager().getFirst();
            logger.debug("Getting host: {}", host);
            callback.success(Result.<FailoverHost, Void>builder().output(host).build());
        } catch (Exception e) {
            // With ignoreExceptions true, the error is logged as a warning and the flow continues
            // with an empty result; otherwise it is logged as an error and passed to
            // callback.error unchanged.
            if (ignoreExceptions) {
                logger.warn("Error during getting failover host occurred: " + e.getLocalizedMessage(), e);
                callback.success(Result.<FailoverHost, Void>builder().build());
            } else {
                logger.error("Error during getting failover host occurred: " + e.getLocalizedMessage(), e);
                callback.error(e);
            }
        }
    }

}
