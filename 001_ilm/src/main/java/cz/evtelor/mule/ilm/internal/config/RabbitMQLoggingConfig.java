/*
 * Configures logging to RabbitMQ through RabbitMQConnectionProvider, sharing the same two logging
 * operations as the other configurations. Before the parent initialisation runs, it settles the
 * value-escaping settings so that JSON escaping is the fallback.
 */
package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.internal.component.JsonValueEscaper;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.parameter.BoolOpt;
import cz.evtelor.mule.ilm.internal.provider.rabbitmq.RabbitMQConnectionProvider;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * The RabbitMQ logging configuration.
 *
 */
@Operations({LoggingSupportOperation.class, LoggingLogOperation.class})
@Configuration(name = "rabbitmq-logging-config")
@ConnectionProviders(RabbitMQConnectionProvider.class)
@ExternalLibs({
    // These are the libraries the runtime must provide for this config: Spring Core at 5.1.0 or
    // later, and the AMQP client.
    @ExternalLib(name = "Spring Core", coordinates = "org.springframework:spring-core:[5.1.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(coordinates = "com.rabbitmq:amqp-client:5.7.1",
    description = "Rabbit MQ connector library", name = "Rabbit MQ Client", type = ExternalLibraryType.DEPENDENCY)
})
public class RabbitMQLoggingConfig extends AbstractLoggingConfig {

    // Escaping settings are decided here, before super.initialise(), so that parent initialisation
    // sees the final escapeValues flag and escaper class name.
    @Override
    public void initialise() throws InitialisationException {
        // With the default option, escaping is forced on and the class name is overwritten with
        // the JSON escaper, even if a name was configured.
        if (BoolOpt.BDEFAULT.equals(BoolOpt.getOrThrow(escapeValuesOption))) {
            escapeValues = true;
            escaperClassName = JsonValueEscaper.class.getName();
        }
        // With an explicit true, a configured class name is kept. Only a blank name falls back to
        // the JSON escaper, so a custom escaper wins here. Any other option leaves both fields as
        // they are.
        if (BoolOpt.BTRUE.equals(BoolOpt.getOrThrow(escapeValuesOption))) {
            if (StringUtils.isBlank(escaperClassName)) {
                escaperClassName = JsonValueEscaper.class.getName();
            }
        }
        super.initialise();
        logger.debug("RabbitMQLoggingConfig {} has been initialized", this);
    }

    // Lists only the identity, template and escaping settings. Connection and persistence details
    // do not appear in the debug output.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RabbitMQLoggingConfig [configName=");
        builder.append(getConfigName());
        builder.append(", templateFilename=");
        builder.append(getTemplateFilename());
        builder.append(", applicationKey=");
        builder.append(getApplicationKey());
        builder.append(", applicationName=");
        builder.append(getApplicationName());
        builder.append(", failOnMissing=");
        builder.append(isFailOnMissing());
        builder.append(", replaceMissingWith=");
        builder.append(getReplaceMissingWith());
        builder.append(", escapeValues=");
        builder.append(isEscapeValues());
        builder.append(", escaperClassName=");
        builder.append(getEscaperClassName());
        builder.append("]");
        return builder.toString();
    }
}
