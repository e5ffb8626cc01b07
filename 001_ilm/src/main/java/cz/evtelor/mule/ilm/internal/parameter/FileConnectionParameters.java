/*
 * Holds the settings of a file connection: a root folder, a file name, whether connection errors
 * are ignored, and the inherited disabled switch. The runtime fills the fields from the connection
 * configuration, and the class exposes them only through getters, with no setters.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * File parameters
 */
public class FileConnectionParameters extends AbstractConnectionParameters {

	/*
	 * Root folder 
	 */
	@Parameter
	@Optional(defaultValue = ".")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "path", description = "Root folder.")
	@Placement(tab = "Connection", order = 1)
	private String path;
	/*
	 * File name 
	 */
	@Parameter
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "filename", description = "File name.")
	@Placement(tab = "Connection", order = 2)
	private String filename;
	/*
	 * Ignore connection errors. This may result in messages not logged. Better use reconnection strategy.
	 */
	@Parameter
	@Optional(defaultValue = "false")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "ignore-connection-errors", description = "Ignore connection errors. This may result in not connected resource. Better use reconnection strategy.")
	@Placement(tab = "Connection", order = 4)
	private boolean ignoreConnectionErrors;
	/**
	 * @return the path
	 */
	public String getPath() {
		// Defaults to '.' when not configured. Expressions are allowed, so the value is the
		// evaluated result.
		return path;
	}
	/**
	 * @return the filename
	 */
	public String getFilename() {
		// Mandatory: the field has no @Optional, so the configuration must supply it.
		return filename;
	}
	/**
	 * @return the ignoreConnectionErrors
	 */
	public boolean isIgnoreConnectionErrors() {
		// Fixed at configuration time, since expressions are not supported for this flag.
		return ignoreConnectionErrors;
	}
	/**
	 * Used to describe the configuration. There are no secrets here, so every field prints as is,
	 * and a null prints as 'null'.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileConnectionParameters [path=");
		builder.append(path);
		builder.append(", filename=");
		builder.append(filename);
		builder.append(", ignoreConnectionErrors=");
		builder.append(ignoreConnectionErrors);
		builder.append("]");
		return builder.toString();
	}
}
