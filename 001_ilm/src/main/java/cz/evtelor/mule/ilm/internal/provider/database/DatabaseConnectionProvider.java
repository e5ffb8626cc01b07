/*
 * Supplies pooled, JDBC-backed logging connections to the Mule runtime. initialise loads the
 * configured driver class before any connection is made. connect then returns one of three things:
 * a DisabledConnection when logging is switched off, an auto-commit JDBC connection wrapped in the
 * inner JdbcLoggingConnection, or, when connecting fails and errors are to be ignored, an
 * UnavailableConnection with the same connection ID. The pool hooks rely on validate: onBorrow
 * closes and clears the JDBC handle of a connection that fails validation, and onReturn throws for
 * any connection that then reports itself unavailable. send runs the message text as one SQL
 * update and reports the update count.
 */
package cz.evtelor.mule.ilm.internal.provider.database;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.database.DatabaseLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.internal.config.DatabaseLoggingConfig;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.parameter.DatabaseConnectionParameters;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.UnavailableConnection;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.nio.charset.Charset;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The database connection provider. Implements the pooling JDBC database connection.
 *
 */
@Alias("database")
public class DatabaseConnectionProvider implements PoolingConnectionProvider<LoggingConnection<?, DatabaseLoggingConfig>>, Disposable, Initialisable {

	/**
	 * Passed as the timeout argument to Connection.isValid in validate; the JDBC API measures that
	 * argument in seconds.
	 */
	private static final int connectionValidationTimeout = 1000;

	private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionProvider.class);

	/**
	 * Unique connection ID format and is composed as follow:
	 * <b>{className}|{driver}|{url}|</b>
	 */
	private static final String connectionIdFormat = "{0}|{1}|{2}|";

	/**
	 * Config name
	 */
	@RefName
	private String configName;
	
	/**
	 * The database connection parameters
	 */
	@ParameterGroup(name="Connection")
	private DatabaseConnectionParameters connectionParameters;
	
	/**
	 * Runs when the pool hands out a connection. It validates the connection again, and on failure
	 * it closes a still-open JDBC handle and sets the wrapped connection to null. A
	 * JdbcLoggingConnection treated this way reports isUnavailable as true, and its send fails
	 * with ProcessingException.
	 */
	@Override
	public void onBorrow(LoggingConnection<?, DatabaseLoggingConfig> connection) {
		// The ternary avoids calling isUnavailable on a null connection and logs "true" in that
		// case.
		logger.debug("Borrowing connection from the pool: {}, isUnavailable: {}", connection, connection != null ? connection.isUnavailable() : "true");
		if (connection != null) {
			java.sql.Connection jdbcConn = (java.sql.Connection) connection.getConnection();
			if (!validate(connection).isValid()) {
				logger.warn("Borrowed connection {} is not valid!", connection);
				try {
					if (jdbcConn != null && !jdbcConn.isClosed()) {
						jdbcConn.close();
					}
					// Clearing the handle makes isUnavailable true, so onReturn throws when this
					// connection comes back.
					connection.setConnection(null);
				} catch (SQLException e) {
					// A failing close jumps past the reset above, so the old handle stays in
					// place.
					logger.warn("Failed to close connection in onBorrow: " + e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Throws for any returned connection whose isUnavailable is true. That covers a null JDBC
	 * handle as well as UnavailableConnection and DisabledConnection instances, and the exception
	 * message states that the pool is meant to invalidate the connection. Null and available
	 * connections return normally.
	 */
	@Override
	public void onReturn(LoggingConnection<?, DatabaseLoggingConfig> connection) {
		logger.debug("Returning connection back to the pool: {}, isUnavailable: {}", connection, connection != null ? connection.isUnavailable() : "true");
		if (connection != null) {
			if (connection.isUnavailable()) {
				throw new RuntimeException("The returning connection is not available. So letting the Mule pool (C3PO) to invalidate it! " + connection);
			}
		}
	}

	/**
	 * Logging connection holding a JDBC connection. Messages are executed as SQL updates on it.
	 */
	private class JdbcLoggingConnection implements LoggingConnection {

		/**
		 * Not final, so onBorrow can clear it through setConnection(null).
		 */
		private java.sql.Connection jdbcConnection;

		/**
		 * Stored only through setConfiguration and read back through getConfiguration; send uses
		 * its loggingConfig argument instead.
		 */
		private DatabaseLoggingConfig loggingConfig;
		
		JdbcLoggingConnection(java.sql.Connection jdbcConnection) {
			super();
			this.jdbcConnection = jdbcConnection;
		}

		/**
		 * Turns the wrapped value into bytes in the platform default charset, decodes them back
		 * into a String and runs that text as one executeUpdate. The statement is closed by
		 * try-with-resources. For example, an INSERT that adds one row yields update count 1,
		 * together with the message byte length, or 0 when that length is unknown.
		 */
		@Override
		public LoggingModuleAttributes send(TypedValue message, LoggingConfig loggingConfig,
				Map handlerParameters) throws GenericLoggingException {

			try (java.sql.Statement statement = jdbcConnection.createStatement()) {
    			logger.debug("Sending {}", message.getValue());

    			// The loggingConfig and handlerParameters arguments are ignored, so the message
    			// text must itself be a complete SQL statement.
    			int updateCount = statement.executeUpdate(
    					new String(((ValueWrapper) message.getValue()).asBytes(Charset.defaultCharset())));
    			logger.debug("SQL update count: {}", updateCount);
    			return new DatabaseLoggingModuleAttributes(updateCount, message.getByteLength().orElse(0L));
			} catch (Exception e) {
				// Any exception, including a cast failure on an unexpected payload or a null
				// handle, is wrapped as ILM_SND_001.
				throw new ProcessingException(LoggingErrorCode.ILM_SND_001, 
						MessageFormat.format("Failed to send log to {0}: {1}", "database", e.getLocalizedMessage()), e);
			}
		}

		public void setJdbcConnection(java.sql.Connection jdbcConnection) {
			this.jdbcConnection = jdbcConnection;
		}

		public java.sql.Connection getJdbcConnection() {
			return jdbcConnection;
		}

		/**
		 * The ID depends only on provider parameters, so every connection from this provider,
		 * including the placeholders created in connect, shares one ID.
		 */
		@Override
		public String getConnectionId() {
			return buildConnectionId();
		}

		public void setLoggingConfig(DatabaseLoggingConfig loggingConfig) {
			this.loggingConfig = loggingConfig;
		}

		public DatabaseLoggingConfig getLoggingConfig() {
			return loggingConfig;
		}

		@Override
		public LoggingConfig getConfiguration() {
			return getLoggingConfig();
		}

		/**
		 * Casts without checking, so a configuration that is not a DatabaseLoggingConfig throws
		 * ClassCastException.
		 */
		@Override
		public void setConfiguration(LoggingConfig config) {
			setLoggingConfig((DatabaseLoggingConfig) config);
		}

		@Override
		public Object getConnection() {
			return getJdbcConnection();
		}

		@Override
		public void setConnection(Object connection) {
			setJdbcConnection((java.sql.Connection) connection);
		}
		
	}

	@Override
	public LoggingConnection<?, DatabaseLoggingConfig> connect() throws ConnectionException {

		// Checked first, so a disabled configuration never contacts the database.
		if (connectionParameters.isDisabled()) {
			return new DisabledConnection<>(buildConnectionId());
		}
		
		try {
			java.sql.Connection connection = DriverManager.getConnection(connectionParameters.getUrl(), connectionParameters.getUsername(), connectionParameters.getPassword());
			// With auto-commit on, each update in send is committed at once, without an explicit
			// commit.
			connection.setAutoCommit(true);
			return new JdbcLoggingConnection(connection);
		} catch (SQLException e) {
			// With the ignore flag set, a failed connect yields a placeholder that fails
			// validation and sends nothing, instead of failing the configuration.
			if (connectionParameters.isIgnoreConnectionErrors()) {
				return new UnavailableConnection<>(buildConnectionId());
			} else {
				throw new cz.evtelor.mule.ilm.api.exception.ConnectionException(LoggingErrorCode.ILM_CON_001,
						"Could not acquire connection", e);
			}
		}
		
	}

	@Override
	public void disconnect(LoggingConnection<?, DatabaseLoggingConfig> connection) {

		// DisabledConnection extends UnavailableConnection, so both kinds of placeholder hold no
		// JDBC resource and are skipped here.
		if(connection instanceof UnavailableConnection) {
			return;
		}

		java.sql.Connection jdbcConnection = (java.sql.Connection) connection.getConnection();
		try {
			if (jdbcConnection != null && !jdbcConnection.isClosed()) {
				logger.debug("Closing connection {}", jdbcConnection);
				jdbcConnection.close();
			}
		} catch (SQLException e) {
			// Close failures are only logged and never rethrown, so disconnect always completes.
			logger.warn("Error occurred while closing channel");
		}
	}

	/**
	 * Checks run in order: a disabled connection always passes, an unavailable one fails, and then
	 * the optional validation query runs before the closed and isValid checks.
	 */
	@Override
	public ConnectionValidationResult validate(LoggingConnection<?, DatabaseLoggingConfig> connection) {

		if(connection instanceof DisabledConnection) {
			return ConnectionValidationResult.success();
		}
		
		if(connection.isUnavailable()) {
			logger.debug("Validating connection {}: FAILURE", connection.getConnection());
			return ConnectionValidationResult.failure("The connection is mark as unavailable", new ConnectionException("Invalid connection. Most likely connection to remote resource failed?"));
		}

		java.sql.Connection jdbcConnection = (java.sql.Connection) connection.getConnection();
		if(jdbcConnection == null) {
			logger.debug("Validating connection {}: FAILURE", jdbcConnection);
			return ConnectionValidationResult.failure("The JDBC connection is null", new IllegalArgumentException("The JDBC connection cannot be null."));
		}

		try {
			// if validation query is set then try to execute it against the DB
			if (!StringUtils.isBlank(connectionParameters.getValidationQuery())) {
				try (java.sql.Statement statement = jdbcConnection.createStatement()) {
					// The result set is discarded; only whether the query throws matters.
					statement.executeQuery(connectionParameters.getValidationQuery());
				}
			}
			// Both checks still run after a successful validation query, and either one failing
			// gives the "closed" failure.
			if (!jdbcConnection.isClosed() && jdbcConnection.isValid(connectionValidationTimeout)) {
				logger.debug("Validating connection {}: SUCCESS", jdbcConnection);
				return ConnectionValidationResult.success();
			}
			logger.debug("Validating connection {}: FAILURE", jdbcConnection);
			return ConnectionValidationResult.failure("The JDBC connection is closed", new ConnectionException("The JDBC connection is not open."));
		} catch (SQLException e) {
			logger.debug("Validating connection {}: FAILURE", jdbcConnection);
			return ConnectionValidationResult.failure("The JDBC connection is not valid", new ConnectionException("The JDBC connection is not valid. " + e.getLocalizedMessage()));
		}
	}

	/**
	 * Only logs; the provider keeps no JDBC handles of its own, since each connection is closed in
	 * disconnect.
	 */
	@Override
	public void dispose() {
		logger.info("Closing JDBC provider for config {}", this.configName);
		logger.info("Closing JDBC provider for config {} done", this.configName);
	}

	@Override
	public void initialise() throws InitialisationException {
		logger.info("Initializing JDBC provider for config {}", this.configName);
		try {
			// Loads and instantiates the driver class so it is available to DriverManager; any
			// failure, including a missing class, becomes an InitialisationException before
			// connect can run.
			Class.forName(connectionParameters.getDriverClassName()).newInstance();
		} catch (Exception e) {
			throw new InitialisationException(I18nMessageFactory.createStaticMessage("Failed to load JDBC driver class %s", connectionParameters.getDriverClassName()), e, this);
		}
		logger.info("Initializing JDBC provider for config {} done", this.configName);
	}
	
	/**
	 * For example, driver "my.Driver" and url "jdbc:x:logs" give the nested class name followed by
	 * "|my.Driver|jdbc:x:logs|"; the username is not part of the ID.
	 */
	private String buildConnectionId() {
		return MessageFormat.format(connectionIdFormat, JdbcLoggingConnection.class.getName(), connectionParameters.getDriverClassName(), connectionParameters.getUrl());
	}

}
