/*
 * Fills an in-memory H2 table with fixed name/value rows, builds a properties provider for the
 * idpp:config element from an attribute map, and prints what it resolves for each key on the
 * command line. main first lays command-line attribute=value pairs over the defaults and collects
 * every other argument as a key. It then opens the database, calls fill, creates the provider, and
 * only after that looks up the keys. If the provider cannot be created, the ModuleException's
 * type, message and cause are printed and the run ends.
 */
package cz.evtelor.examples;

import cz.evtelor.stubs.host.PropertiesProviders;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The database properties provider's example: fills an H2 database, does the host's part for an
 * {@code <idpp:config .../>} element (the factory found through ServiceLoader, the attributes given on
 * the command line) and prints the values of the keys asked for.
 * <p>
 * Arguments: {@code [attribute=value ...] <key> [<key> ...]}, see {@link #USAGE}.
 */
public final class DbExample {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * provider's own connections to this URL see the table that fill creates.
     */
    private static final String URL = "jdbc:h2:mem:db-example;DB_CLOSE_DELAY=-1";

    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage: DbExample [attribute=value ...] <key> [<key> ...]",
            "  attributes of idpp:config: driver-class, connection-url, username, password, sql-query, key-index,",
            "  value-index, file-name; by default the example's H2 table PROPERTIES(NAME, VAL), key-index=1, value-index=2",
            "  keys as an application writes them inside ${...}, e.g. db::greeting or 'db::app.||sys::env||.url'");

    /**
     * The last row stores a SQL NULL value for the key unset.
     */
    private static final String[][] ROWS = { { "greeting", "hello" }, { "app.dev.url", "http://dev.example" },
            { "app.prod.url", "http://prod.example" }, { "app.NA.url", "http://default.example" }, { "unset", null } };

    private DbExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        // Defaults for every idpp:config attribute; the LinkedHashMap keeps them in this order,
        // and a command-line pair with the same name replaces the value in place.
        final Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("driver-class", "org.h2.Driver");
        attributes.put("connection-url", URL);
        attributes.put("username", "sa");
        attributes.put("password", "");
        attributes.put("sql-query", "SELECT NAME, VAL FROM PROPERTIES");
        attributes.put("key-index", "1");
        attributes.put("value-index", "2");
        final List<String> keys = new ArrayList<>();
        for (String arg : args) {
            final int eq = arg.indexOf('=');
            // An argument is an attribute only when it has '=' after its first character and does
            // not start with db::; for example key-index=2 overrides the default, while db::a=b
            // and =x stay keys.
            if (eq > 0 && !arg.startsWith("db::")) {
                attributes.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                keys.add(arg);
            }
        }
        // Attributes alone are not enough: without a key the usage is printed and no database is
        // opened.
        if (keys.isEmpty()) {
            System.out.println(USAGE);
            return;
        }
        // This connection always uses URL, not the connection-url attribute, and it stays open
        // while the provider runs.
        try (Connection database = DriverManager.getConnection(URL, "sa", "")) {
            fill(database);
            final ConfigurationPropertiesProvider provider;
            try {
                provider = PropertiesProviders.create("idpp", "config", attributes);
            } catch (ModuleException e) {
                System.out.println("idpp:config failed: " + e.getType() + ": " + e.getMessage() + " (" + e.getCause() + ")");
                return;
            }
            for (String key : keys) {
                // A found property prints its raw value through String.valueOf, so a null raw
                // value prints as null; an empty Optional prints (not found).
                System.out.println(key + " = " + provider.getConfigurationProperty(key)
                        .map(property -> String.valueOf(property.getRawValue())).orElse("(not found)"));
            }
        }
    }

    private static void fill(Connection database) throws Exception {
        try (Statement create = database.createStatement()) {
            create.execute("CREATE TABLE PROPERTIES(NAME VARCHAR(200), VAL VARCHAR(200))");
        }
        try (PreparedStatement insert = database.prepareStatement("INSERT INTO PROPERTIES VALUES (?, ?)")) {
            for (String[] row : ROWS) {
                insert.setString(1, row[0]);
                insert.setString(2, row[1]);
                insert.executeUpdate();
            }
        }
    }
}
