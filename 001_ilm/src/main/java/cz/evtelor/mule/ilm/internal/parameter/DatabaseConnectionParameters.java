package cz.evtelor.mule.ilm.internal.parameter;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.ClassValue;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Log database parameters
 */
public class DatabaseConnectionParameters extends AbstractConnectionParameters {

	/*
	 * JDBC driver URL
	 */
	@Parameter
	@Placement(tab = "Connection", order = 1)
	@Alias(value = "url", description = "The JDBC driver URL.")
	@DisplayName("URL")
	private String url;
	/*
	 * JDBC driver class name
	 */
	@Parameter
	@Placement(tab = "Connection", order = 2)
	@Alias(value = "driver-class-name", description = "The JDBC driver class name.")
	@ClassValue(extendsOrImplements = "java.sql.Driver")
	private String driverClassName;
	/*
	 * Ignore connection errors. This may result in messages not logged. Better use reconnection strategy.
	 */
	@Parameter
	@Optional(defaultValue = "false")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "ignore-connection-errors", description = "Ignore connection errors. This may result in not connected resource. Better use reconnection strategy.")
	@Placement(tab = "Connection", order = 3)
	private boolean ignoreConnectionErrors;
	/*
	 * JDBC connection validation query. This will be executed upon connection validation.
	 */
	@Parameter
	@Optional
	@Placement(tab = "Connection", order = 4)
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "validation-query", description = "JDBC connection validation query. This query will be executed upon connection validation.")
	@DisplayName("Validation query")
	private String validationQuery;
    /*
     * Database user name.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "username", description = "Database user name")
    @Placement(tab = "TLS", order = 1)
    private String username;
    /*
     * Database user password.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "password", description = "Database user password")
    @Placement(tab = "TLS", order = 2)
	@Password
    private String password;
	/**
	 * @return the url
	 */
	public final String getUrl() {
		// url has no @Optional and no default, so it must be configured.
		return url;
	}
	/**
	 * @param connectionUrl the url to set
	 */
	public final void setUrl(String connectionUrl) {
		// The parameter name differs from the field, but this sets url.
		this.url = connectionUrl;
	}	
	/**
	 * @return the driverClassName
	 */
	public final String getDriverClassName() {
		// The editor offers only classes implementing java.sql.Driver; the value itself is still a
		// plain class name string.
		return driverClassName;
	}
	/**
	 * @param driverClassName the driverClassName to set
	 */
	public final void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}
	/**
	 * @return the ignoreConnectionErrors
	 */
	public final boolean isIgnoreConnectionErrors() {
		// Not expression-capable, so it is fixed per configuration and read as a plain boolean.
		return ignoreConnectionErrors;
	}
	/**
	 * @param ignoreConnectionErrors the ignoreConnectionErrors to set
	 */
	public final void setIgnoreConnectionErrors(boolean ignoreConnectionErrors) {
		this.ignoreConnectionErrors = ignoreConnectionErrors;
	}
	/**
	 * @return the username
	 */
	public final String getUsername() {
		// Null when username is not configured, since it is optional with no default.
		return username;
	}
	/**
	 * @param username the username to set
	 */
	public final void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @return the password
	 */
	public final String getPassword() {
		// Null when password is not configured. This getter returns the real value; only toString
		// masks it.
		return password;
	}
	/**
	 * @param password the password to set
	 */
	public final void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return the validationQuery
	 */
	public final String getValidationQuery() {
		// Null means no validation query was configured; the parameter is optional with no
		// default.
		return validationQuery;
	}
	/**
	 * @param validationQuery the validationQuery to set
	 */
	public final void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DatabaseConnectionParameters [url=");
		builder.append(url);
		builder.append(", driverClassName=");
		builder.append(driverClassName);
		builder.append(", ignoreConnectionErrors=");
		builder.append(ignoreConnectionErrors);
		builder.append(", validationQuery=");
		builder.append(validationQuery);
		builder.append(", username=");
		builder.append(username);
		builder.append(", password=");
		// Always a fixed mask, never the password, so this string can appear in logs; it also does
		// not reveal whether a password is set.
		builder.append("*****");
		builder.append("]");
		return builder.toString();
	}
}
