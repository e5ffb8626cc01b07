/*
 * Turns rows of a database query into Mule configuration properties. createProvider first loads an
 * optional placeholders properties file, then loadFromDatabase resolves each connection parameter
 * through that file, runs the query once and keeps the rows as a key-value map. The returned
 * provider answers lookups only from that map, after replacing system property tokens in the
 * requested key. placeholdersFile is instance state written by createProvider and read by
 * resolvePlaceholders, so the file must be loaded before the database step runs.
 */
package cz.evtelor.mule.ippm.db.api;

import cz.evtelor.mule.ippm.db.internal.ModuleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.config.api.dsl.model.ConfigurationParameters;
import org.mule.runtime.config.api.dsl.model.ResourceProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProviderFactory;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationProperty;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigurationPropertiesProviderFactory factory.
 * 
 */
public class DatabaseConfigurationPropertiesProviderFactory implements ConfigurationPropertiesProviderFactory {

	/**
	 * Binds this factory to the config element in the namespace declared by the loading delegate,
	 * so both classes must use the same constants.
	 */
	private static final ComponentIdentifier DATABASE_PROPERTIES_PROVIDER = ComponentIdentifier.builder()
			.namespace(DatabasePropertiesExtensionLoadingDelegate.EXTENSION_PREFIX_NAMESPACE).name(DatabasePropertiesExtensionLoadingDelegate.CONFIG_ELEMENT).build();

	/**
	 * Only keys with this prefix are answered; the prefix is stripped before the map lookup.
	 */
	private static final String CUSTOM_PROPERTIES_PREFIX = "db::";
	/**
	 * A parameter value with this prefix is read from the placeholders file instead of being used
	 * literally.
	 */
	private static final String FILE_PROPERTIES_PREFIX = "file::";
	/**
	 * Prefix and suffix lengths let the converter cut the property name out of a matched token.
	 */
	private static final String SYSTEM_PROPERTIES_PREFIX = "||sys::";
	private static final String SYSTEM_PROPERTIES_SUFFIX = "||";

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConfigurationPropertiesProviderFactory.class);

	/**
	 * Replaced on each createProvider call; it stays empty when no file name is given or loading
	 * fails.
	 */
	private Properties placeholdersFile;

	/**
	 * Pattern to search for system properties in the configuration keys, e.g.
	 * system properties can be included in the configuration keys like that
	 * ||sys::systemPropertyName||
	 */
	private final Pattern sysPropertyPattern = Pattern.compile("\\|\\|sys::[\\w\\.\\-_]+\\|\\|");

	/**
	 * Example: the match "||sys::env||" has length 12, so substring(7, 10) yields "env"; an unset
	 * property becomes "NA" rather than null, so the lookup still runs with that text.
	 */
	private final Function<Matcher, String> converter = m -> {
		String groupValue = m.group(0);
		String sysPropKey = groupValue.substring(SYSTEM_PROPERTIES_PREFIX.length(), groupValue.length() - SYSTEM_PROPERTIES_SUFFIX.length());

		return System.getProperty(sysPropKey, "NA");
	};

	@Override
	public ComponentIdentifier getSupportedComponentIdentifier() {
		return DATABASE_PROPERTIES_PROVIDER;
	}

	@Override
	public ConfigurationPropertiesProvider createProvider(final ConfigurationParameters parameters, final ResourceProvider externalResourceProvider) {
		String fileName = parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.FILE_NAME);

		// Reset before loading so placeholders never come from an earlier call's file.
		placeholdersFile = new Properties();
		if (!StringUtils.isBlank(fileName)) {
			Path placeholdersPath = ModuleUtils.getResourcePath(fileName, getClass().getClassLoader());
			try (InputStream is = Files.newInputStream(placeholdersPath)) {
				placeholdersFile.load(is);
			} catch (IOException e) {
				// A load failure is only logged, so every file:: parameter then resolves to null.
				LOGGER.warn("Module was not able to load placeholders file for subtitutions. " + placeholdersPath.toString(), e);
			}
		}

		// The database is read once, here; later property lookups never query it again.
		Map<String, String> map = loadFromDatabase(parameters);
		return new ConfigurationPropertiesProvider() {

			@Override
			public String getDescription() {
				return "Database properties provider";
			}

			@Override
			public Optional<ConfigurationProperty> getConfigurationProperty(final String configurationAttributeKey) {

				if (configurationAttributeKey.startsWith(CUSTOM_PROPERTIES_PREFIX)) {
					// used by the anonymous ConfigurationProperty below
					final String effectiveKey = replaceSystemProperties(configurationAttributeKey.substring(CUSTOM_PROPERTIES_PREFIX.length()));
					// Example: "db::url.||sys::env||" with env set to dev is looked up as
					// "url.dev".
					final String value = map.get(effectiveKey);

					// Rows stored with a null value are treated the same as absent keys.
					if (value != null) {
						return Optional.of(new ConfigurationProperty() {

							@Override
							public Object getSource() {
								return "Database provider source";
							}

							@Override
							public Object getRawValue() {
								return value;
							}

							@Override
							public String getKey() {
								return effectiveKey;
							}
						});
					}
				}

				return Optional.empty();
			}

			// Copies the text between matches unchanged and replaces each match; a key with no
			// token is returned as is, through the tail append below.
			private String replaceSystemProperties(final String effectiveKey) {
				LOGGER.debug("Handling system property in the key {}", effectiveKey);
				int lastIndex = 0;
				StringBuilder output = new StringBuilder();
				Matcher matcher = sysPropertyPattern.matcher(effectiveKey);
				while (matcher.find()) {
					output.append(effectiveKey, lastIndex, matcher.start()).append(converter.apply(matcher));

					lastIndex = matcher.end();
				}
				// Appends whatever follows the last match, or the whole key when nothing matched.
				if (lastIndex < effectiveKey.length()) {
					output.append(effectiveKey, lastIndex, effectiveKey.length());
				}
				return output.toString();
			}
		};
	}

	/**
	 * Any exception here, such as a missing driver, an SQL error or a non-numeric index, is
	 * rethrown as a ModuleException with the CONNECTION error, so provider creation fails.
	 */
	private Map<String, String> loadFromDatabase(final ConfigurationParameters parameters) {

		Connection con = null;
		Statement stmt = null;

		Map<String, String> map = new HashMap<String, String>();
		try {

			String driverClass = resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.DRIVER_CLASS));
			String connectionUrl = resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.CONNECTION_URL));
			String query = resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.SQL_QUERY));
			String username = resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.USERNAME));
			String password = resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.PASSWORD));

			// Decryption applies only when "{" is the first character and a "}" exists; "{c}abc"
			// gives cipher "c" and encrypted text "abc".
			int startIdx = password != null ? password.indexOf("{") : -1;
			int endIdx = password != null ? password.indexOf("}") : -1;
			if (startIdx == 0 && endIdx != -1) {
				// Encrypted password in the form {cipher}encryptedValue
				String cipher = password.substring(1, endIdx);
				LOGGER.info("Database password is encrypted, decrypting it.");
				password = ModuleUtils.decrypt(cipher, password.substring(endIdx + 1));
			}

			// A null or non-numeric index throws NumberFormatException, which the catch below
			// wraps.
			int keyIndex = Integer.parseInt(resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.KEY_INDEX)));
			int valueIndex = Integer.parseInt(resolvePlaceholders(parameters.getStringParameter(DatabasePropertiesExtensionLoadingDelegate.VALUE_INDEX)));

			// Register JDBC driver
			Class.forName(driverClass);

			// Open a connection
			con = DriverManager.getConnection(connectionUrl, username, password);

			stmt = con.createStatement();

			ResultSet rs = stmt.executeQuery(query);

			while (rs.next()) {
				// The indexes are 1-based JDBC column positions, matching the range declared for
				// these parameters.
				String key = rs.getString(keyIndex);
				String value = rs.getString(valueIndex);

				if (key != null) {
					// With duplicate keys the later row overwrites the earlier one.
					map.put(key, value);
					LOGGER.debug("Adding {}:{}", key, value);
				} else {
					LOGGER.warn("Null key occured at row #{}", rs.getRow());
				}
			}
		} catch (Exception e) {
			throw new ModuleException("Failed to connect to the database.", DatabasePropertyProviderError.CONNECTION, e);
		} finally {
			// A close failure is swallowed so it neither replaces the thrown ModuleException nor
			// the returned map. Closing the connection also closes whatever the statement left open.
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				// Ignore it
			}
		}
		return map;
	}

	/**
	 * Null passes through unchanged. For a file:: value, every occurrence of the prefix is removed
	 * and the rest is used as the file key, so "file::db.url" reads "db.url". The result is
	 * trimmed, or null when the file has no such entry.
	 */
	private String resolvePlaceholders(final String paramValue) {
		if (paramValue == null) {
			return paramValue;
		}
		if (paramValue.startsWith(FILE_PROPERTIES_PREFIX)) {
			String realKey = paramValue.replace(FILE_PROPERTIES_PREFIX, "");
			String value = placeholdersFile.getProperty(realKey);
			LOGGER.debug("Replacing placeholder {} -> {}", paramValue, value);
			return value == null ? null : value.trim();
		} else {
			return paramValue;
		}
	}
}
