/*
 * Configures database logging through DatabaseConnectionProvider and offers the same support and
 * log operations as the file config. Its initialise runs before the inherited one and turns the
 * escape-values option into a concrete escaper. The parent turns escaping on only for an explicit
 * true, so this step is what gives database configs SQL escaping by default.
 */
package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.internal.component.SqlValueEscaper;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.parameter.BoolOpt;
import cz.evtelor.mule.ilm.internal.provider.database.DatabaseConnectionProvider;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * The configuration object for database logger. Supports the support and log operations.
 */
@Operations({ LoggingSupportOperation.class, LoggingLogOperation.class })
@Configuration(name = "database-logging-config")
@ConnectionProviders(DatabaseConnectionProvider.class)
@ExternalLibs({
    @ExternalLib(
        name = "Spring Core",
        coordinates = "org.springframework:spring-core:[5.1.0.RELEASE,)",
        type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(
        name = "JDBC Driver",
        description = "A JDBC driver which supports connecting to the Database",
        nameRegexpMatcher = "(.*)\\.jar",
        type = ExternalLibraryType.JAR) })
public class DatabaseLoggingConfig extends AbstractLoggingConfig {

	@Override
	public void initialise() throws InitialisationException {
		// The default option both turns escaping on and replaces any escaper-class that was given.
		// A custom escaper therefore takes effect only when escape-values is true.
		if (BoolOpt.BDEFAULT.equals(BoolOpt.getOrThrow(escapeValuesOption))) {
			escapeValues = true;
			escaperClassName = SqlValueEscaper.class.getName();
		}
		// An explicit true keeps a configured escaper class and only fills in a blank one. With
		// false, neither branch runs and escaping stays off.
		if (BoolOpt.BTRUE.equals(BoolOpt.getOrThrow(escapeValuesOption)) && StringUtils.isBlank(escaperClassName)) {
			escaperClassName = SqlValueEscaper.class.getName();
		}

		// Must come after the adjustments above, because the parent reads escapeValues and
		// escaperClassName when it builds the escaper.
		super.initialise();
		logger.debug("DatabaseLoggingConfig {} has been initialized", this);
	}

	// Leaves out the validation and persistence settings that the inherited toString includes.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DatabaseLoggingConfig [configName=");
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
