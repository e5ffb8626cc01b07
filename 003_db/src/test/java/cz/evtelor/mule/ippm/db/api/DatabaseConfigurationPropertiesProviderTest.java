/*
 * Tests the "idpp" configuration properties provider against an in-memory H2 database. Table PROPS
 * is filled once for the class, and each test builds a provider through PropertiesProviders.create
 * from a base parameter map plus name/value overrides. The tests cover loading once at creation,
 * column indexes, absent keys, sys:: substitution in keys, file:: placeholders, the error types
 * raised, connection closing, ciphered passwords, and the DSL declared by the loading delegate
 * named in mule-artifact.json.
 */
package cz.evtelor.mule.ippm.db.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.ippm.db.internal.ModuleUtils;
import cz.evtelor.stubs.host.PropertiesProviders;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclaration;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ParameterDeclaration;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.loader.ExtensionLoadingDelegate;

class DatabaseConfigurationPropertiesProviderTest {

	private static final String URL = "jdbc:h2:mem:props";
	/**
	 * H2 drops an unnamed-delay in-memory database when its last connection closes, so this
	 * connection stays open for the whole class to keep PROPS alive between provider connections.
	 */
	private static Connection keepAlive;

	@BeforeAll
	static void fillDatabase() throws Exception {
		keepAlive = DriverManager.getConnection(URL, "sa", "");
		update("CREATE TABLE PROPS(K VARCHAR(100), V VARCHAR(100))");
		// Four rows; the "empty" row stores SQL NULL as its value.
		update("INSERT INTO PROPS VALUES (?, ?), (?, ?), (?, ?), (?, ?)", "greeting", "hello", "app.dev.url", "http://dev", "app.NA.url", "http://na",
				"empty", null);
	}

	private static void update(final String sql, final String... values) throws SQLException {
		try (PreparedStatement st = keepAlive.prepareStatement(sql)) {
			// Values bind in order to parameters 1..n, and a null element binds SQL NULL.
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	private static Map<String, String> config(final String... overrides) {
		// Copied into a HashMap because Map.of is immutable and overrides replace defaults. For
		// example, ("key-index", "2") replaces "1".
		Map<String, String> p = new HashMap<>(Map.of("driver-class", "org.h2.Driver", "connection-url", URL, "username", "sa", "password", "",
				"sql-query", "SELECT K, V FROM PROPS", "key-index", "1", "value-index", "2"));
		for (int i = 0; i < overrides.length; i += 2) {
			p.put(overrides[i], overrides[i + 1]);
		}
		return p;
	}

	private static ConfigurationPropertiesProvider provider(final String... overrides) {
		return PropertiesProviders.create("idpp", "config", config(overrides));
	}

	private static String lookup(final ConfigurationPropertiesProvider provider, final String key) {
		// An absent property becomes null; the raw value is expected to be a String.
		return provider.getConfigurationProperty(key).map(p -> (String) p.getRawValue()).orElse(null);
	}

	@Test
	void answersDbLookupsFromOneQuery() throws Exception {
		ConfigurationPropertiesProvider provider = provider();
		// The table changes after the provider is built, yet the lookup still sees "hello", so
		// values are read once at creation.
		update("UPDATE PROPS SET V = ? WHERE K = ?", "changed", "greeting");
		try {
			assertEquals("hello", lookup(provider, "db::greeting"));
			// The reported key is the row key without the "db::" prefix.
			assertEquals("greeting", provider.getConfigurationProperty("db::greeting").get().getKey());
		} finally {
			// Restores the row because the table is shared by all tests in the class.
			update("UPDATE PROPS SET V = ? WHERE K = ?", "hello", "greeting");
		}
	}

	@Test
	void keyAndValueColumnsFollowTheIndexes() {
		// With the columns swapped, row (greeting, hello) maps key "hello" to value "greeting".
		assertEquals("greeting", lookup(provider("key-index", "2", "value-index", "1"), "db::hello"));
	}

	@Test
	void missingKeysNullValuesAndOtherPrefixesAreAbsent() {
		ConfigurationPropertiesProvider provider = provider();
		// The cases are a key with no row, a row whose value is NULL, and a key without the "db::"
		// prefix; all three give an empty Optional.
		assertTrue(provider.getConfigurationProperty("db::nothing").isEmpty());
		assertTrue(provider.getConfigurationProperty("db::empty").isEmpty());
		assertTrue(provider.getConfigurationProperty("greeting").isEmpty());
	}

	@Test
	void systemPropertiesAreReplacedInKeys() {
		ConfigurationPropertiesProvider provider = provider();
		System.setProperty("idpp.test.env", "dev");
		try {
			// The provider was built before the property was set, so ||sys::idpp.test.env|| is
			// replaced at lookup: "dev" gives key app.dev.url.
			assertEquals("http://dev", lookup(provider, "db::app.||sys::idpp.test.env||.url"));
		} finally {
			System.clearProperty("idpp.test.env");
		}
		assertEquals("http://na", lookup(provider, "db::app.||sys::idpp.test.env||.url"));
	}

	@Test
	void fileValuesComeFromTheNamedFile(@TempDir final Path dir) throws Exception {
		// Connection URL and user name become file:: placeholders resolved from the file named by
		// file-name.
		String[] fromFile = { "connection-url", "file::db.url", "username", "file::db.user" };
		assertEquals("hello", lookup(provider(concat(fromFile, "file-name", "classpath:db-placeholders.properties")), "db::greeting"));

		Path file = Files.writeString(dir.resolve("p.properties"), "db.url=" + URL + "\ndb.user=sa\n");
		// The same placeholders also resolve from a plain filesystem path.
		assertEquals("hello", lookup(provider(concat(fromFile, "file-name", file.toString())), "db::greeting"));

		// a classpath resource inside a jar is read; a missing one is a module error
		assertTrue(Files.readString(ModuleUtils.getResourcePath("classpath:META-INF/maven/org.mule.runtime/mule-api/pom.properties",
				getClass().getClassLoader())).contains("artifactId=mule-api"));
		// A classpath file that does not exist fails provider creation with a GENERIC_ERROR
		// ModuleException.
		ModuleException missing = assertThrows(ModuleException.class, () -> provider(concat(fromFile, "file-name", "classpath:none.properties")));
		assertEquals(DatabasePropertyProviderError.GENERIC_ERROR, missing.getType());
	}

	private static String[] concat(final String[] a, final String... b) {
		// Copies a and then appends b, so overrides in b win over those in a when config applies
		// them in order.
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void failuresAreConnectionErrors() {
		// An unknown driver class and a URL that no driver accepts both fail creation with a
		// CONNECTION error.
		for (String[] bad : List.of(new String[] { "driver-class", "org.example.NoDriver" }, new String[] { "connection-url", "jdbc:none:x" })) {
			ModuleException e = assertThrows(ModuleException.class, () -> provider(bad));
			assertEquals(DatabasePropertyProviderError.CONNECTION, e.getType());
		}
	}

	@Test
	void everyLoadClosesItsConnection() throws Exception {
		// H2 session counts before and after one good load and one failing query (column NONE does
		// not exist). Equal counts show that both paths close their connection; keepAlive is
		// counted both times.
		long sessions = sessions();
		provider();
		assertThrows(ModuleException.class, () -> provider("sql-query", "SELECT NONE FROM PROPS"));
		assertEquals(sessions, sessions());
	}

	private static long sessions() throws SQLException {
		try (Statement st = keepAlive.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void cipheredPasswordCannotBeDecryptedWithoutTheKey() {
		// A {DES}-prefixed password is deciphered before connecting; without the key this fails as
		// a CONNECTION error caused by InvalidKeyException.
		ModuleException e = assertThrows(ModuleException.class, () -> provider("password", "{DES}AAAAAAAAAAAAAAAAAAAAAA=="));
		assertEquals(DatabasePropertyProviderError.CONNECTION, e.getType());
		assertInstanceOf(InvalidKeyException.class, e.getCause());
	}

	@Test
	void loadingDelegateDeclaresTheIdppDsl() throws Exception {
		String descriptor;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/mule-artifact.json")) {
			descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the first "type" string value in the descriptor as the loading delegate's class
		// name.
		Matcher type = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"").matcher(descriptor);
		assertTrue(descriptor.contains("\"crafted\"") && type.find());
		// Built through its no-argument constructor, as the runtime would do from the descriptor.
		ExtensionLoadingDelegate delegate = (ExtensionLoadingDelegate) Class.forName(type.group(1)).getDeclaredConstructor().newInstance();
		ExtensionDeclarer declarer = new ExtensionDeclarer();
		delegate.accept(declarer, null);

		ExtensionDeclaration extension = declarer.getDeclaration();
		assertEquals("idpp", extension.getXmlDslModel().getPrefix());
		assertEquals("http://www.vendor.example/schema/mule/props/db/current/mule-idpp.xsd", extension.getXmlDslModel().getSchemaLocation());
		// Parameters of the first group of the first configuration. Collectors.toMap would throw
		// if two had the same name.
		List<ParameterDeclaration> parameters = extension.getConfigurations().get(0).getParameterGroups().get(0).getParameters();
		assertEquals("config", extension.getConfigurations().get(0).getName());
		// Five parameters are required; username, password and file-name are optional.
		assertEquals(Map.of("driver-class", true, "connection-url", true, "username", false, "password", false, "sql-query", true, "key-index", true,
				"value-index", true, "file-name", false), parameters.stream().collect(Collectors.toMap(ParameterDeclaration::getName, ParameterDeclaration::isRequired)));
	}
}
