/*
 * Configures file logging through FileConnectionProvider with the same support and log operations
 * as the database config. It adds no initialisation of its own, so the inherited rules apply
 * unchanged. Escaping is on only when escape-values is explicitly true, and in that case
 * escaper-class must name a valid class or initialisation fails.
 */
package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.provider.file.FileConnectionProvider;

import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * The configuration object for file logger. Supports the support and log operations.
 */
@Operations({ LoggingSupportOperation.class, LoggingLogOperation.class })
@Configuration(name = "file-logging-config")
@ConnectionProviders(FileConnectionProvider.class)
@ExternalLib(
    name = "Spring Core",
    coordinates = "org.springframework:spring-core:[5.1.0.RELEASE,)",
    type = ExternalLibraryType.DEPENDENCY)
public class FileLoggingConfig extends AbstractLoggingConfig {

	// Shows the same subset of settings as the database config's toString, under this class's
	// name.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileLoggingConfig [configName=");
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
