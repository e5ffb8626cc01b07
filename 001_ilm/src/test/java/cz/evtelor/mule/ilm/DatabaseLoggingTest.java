/*
 * Tests the database logging config against an H2 in-memory database served over TCP on a free
 * loopback port. The test holds its own direct connection to the database, so the data survives
 * while the TCP server is stopped and restarted, and rows are read back through that connection.
 * Configs and providers are built through IlmHost, with the insert template and ignore-exceptions
 * off as defaults. The host, the server and the connection are closed after each test.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.database.DatabaseLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;
import cz.evtelor.mule.ilm.api.exception.ConnectionException;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.internal.config.DatabaseLoggingConfig;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.database.DatabaseConnectionProvider;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** database-logging-config against an H2 database in memory, served over TCP on 127.0.0.1 so it can go down. */
class DatabaseLoggingTest {

	private final IlmHost ilm = new IlmHost();
	/**
	 * A name unique to each instance gives every test its own database, since JUnit creates a new
	 * instance for each test method.
	 */
	private final String name = "ilm" + System.nanoTime();
	/** Keeps the in-memory database while the server is down. */
	private final Connection db;
	private final String port;
	private Server server;

	DatabaseLoggingTest() throws Exception {
		// Opened before the server starts, so the table exists and the in-memory database stays
		// alive for as long as this connection is open.
		db = DriverManager.getConnection("jdbc:h2:mem:" + name, "sa", "sa");
		db.createStatement().execute("CREATE TABLE log_entry (id IDENTITY, lvl VARCHAR(10), msg VARCHAR(100), usr VARCHAR(20))");
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = String.valueOf(free.getLocalPort());
		}
		server = Server.createTcpServer("-tcpPort", port).start();
	}

	@AfterEach
	void close() throws Exception {
		ilm.close();
		server.stop();
		db.close();
	}

	/**
	 * Extra name/value pairs are appended after the two default pairs.
	 */
	private DatabaseLoggingConfig config(Object... more) {
		List<Object> parameters = new ArrayList<>(List.of("template-file", "templates/insert.tpl", "ignore-exceptions", "false"));
		parameters.addAll(List.of(more));
		return ilm.config(DatabaseLoggingConfig.class, parameters.toArray());
	}

	private DatabaseConnectionProvider provider(Object... more) {
		Map<String, Object> parameters = IlmHost.map("url", "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:" + name,
				"driver-class-name", "org.h2.Driver", "username", "sa", "password", "sa");
		// Because putAll is used, the extra pairs replace the url, driver or credentials when they
		// share a key.
		parameters.putAll(IlmHost.map(more));
		return ilm.host.create(DatabaseConnectionProvider.class, parameters);
	}

	private List<String> messages() throws Exception {
		List<String> messages = new ArrayList<>();
		// Ordering by the identity column reads rows back in insertion order, each one formatted
		// as lvl|msg|usr.
		try (ResultSet rows = db.createStatement().executeQuery("SELECT lvl, msg, usr FROM log_entry ORDER BY id")) {
			while (rows.next()) {
				messages.add(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
			}
		}
		return messages;
	}

	@Test
	void executesRenderedStatementWithEscapedValues() throws Exception {
		Object attributes = ilm.send(config(), provider().connect(), "d1", "it's here");

		DatabaseLoggingModuleAttributes database = assertInstanceOf(DatabaseLoggingModuleAttributes.class, attributes);
		assertEquals(1, database.getUpdateCount());
		// The written length is the length of the rendered statement after escaping, in which
		// 'it's here' becomes 'it''s here'.
		assertEquals("INSERT INTO log_entry (lvl, msg, usr) VALUES ('INFO', 'it''s here', 'joe')".length(), database.getWrittenLength());
		assertEquals(List.of("INFO|it's here|joe"), messages());
	}

	@Test
	void sendAndValidationCloseTheirStatements() throws Exception {
		DatabaseConnectionProvider provider = provider("validation-query", "SELECT 1");
		@SuppressWarnings("unchecked")
		LoggingConnection<Connection, DatabaseLoggingConfig> connection = (LoggingConnection<Connection, DatabaseLoggingConfig>) provider.connect();
		Connection jdbc = connection.getConnection();
		List<Statement> statements = new ArrayList<>();
		// A proxy around the real connection records every Statement it creates, so the test can
		// later check that those statements were closed.
		connection.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(jdbc, args);
					if (result instanceof Statement) {
						statements.add((Statement) result);
					}
					return result;
				}));

		ilm.send(config(), connection, "d6", "x");
		assertTrue(provider.validate(connection).isValid());

		// Exactly two statements: one from the send and one from the validation query.
		assertEquals(2, statements.size());
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
	}

	@Test
	void sqlAndConnectionErrorsAreTheModulesErrors() {
		// Unescaped, the quote ends the SQL string early and the database refuses the statement.
		DatabaseLoggingConfig unescaped = config("escape-values", "false");
		GenericLoggingException sql = assertThrows(ProcessingException.class, () -> ilm.send(unescaped, provider().connect(), "d2", "it's"));
		assertEquals(LoggingModuleError.PROCESSING, sql.getType());
		assertEquals(LoggingErrorCode.ILM_SND_001, sql.getErrorCode());

		// A wrong password fails already in connect, before any send.
		GenericLoggingException refused = assertThrows(ConnectionException.class, () -> provider("password", "wrong").connect());
		assertEquals(LoggingModuleError.CONNECTION, refused.getType());
		assertEquals(LoggingErrorCode.ILM_CON_001, refused.getErrorCode());
	}

	@Test
	void keepsMessagesWhileDatabaseIsDownAndFlushesWhenBack() throws Exception {
		DatabaseLoggingConfig config = config("log-persistence-strategy", ilm.inMemoryPersistence());
		DatabaseConnectionProvider provider = provider("ignore-connection-errors", "true");
		LoggingConnection<?, DatabaseLoggingConfig> lent = provider.connect();

		// With the server stopped nothing reaches the table; the rows asserted later show that
		// first and second were kept and then flushed.
		server.stop();
		ilm.sendWhileDown(config, provider, lent);
		assertTrue(messages().isEmpty());

		server = Server.createTcpServer("-tcpPort", port).start();
		ilm.send(config, provider.connect(), "d5", "third");

		List<String> messages = messages();
		// The two flushed rows are compared as a set because their order is not asserted; the
		// third must come after both, since flushing runs before the new send.
		assertEquals(Set.of("INFO|first|joe", "INFO|second|joe"), Set.copyOf(messages.subList(0, 2)));
		assertEquals(List.of("INFO|third|joe"), messages.subList(2, messages.size()));
		// The strategy is empty once flushing has finished.
		assertEquals(0, config.getLogPersistentStrategy().size());
	}

	@Test
	void poolValidatesLiveDisabledAndBrokenConnections() throws Exception {
		DatabaseConnectionProvider provider = provider("validation-query", "SELECT 1");
		LoggingConnection<?, DatabaseLoggingConfig> live = provider.connect();
		assertTrue(provider.validate(live).isValid());
		provider.onReturn(live);

		DatabaseConnectionProvider disabled = provider("disabled", "true");
		// A disabled provider lends a DisabledConnection, and that connection still validates.
		assertTrue(disabled.validate(assertInstanceOf(DisabledConnection.class, disabled.connect())).isValid());

		DatabaseConnectionProvider badQuery = provider("validation-query", "SELECT nothing FROM nowhere");
		// A failing validation query makes validation report invalid instead of throwing.
		assertFalse(badQuery.validate(badQuery.connect()).isValid());

		((Connection) live.getConnection()).close();
		// With the JDBC connection closed underneath, validation fails, onBorrow then marks the
		// connection unavailable, and onReturn throws.
		assertFalse(provider.validate(live).isValid());
		provider.onBorrow(live);
		assertTrue(live.isUnavailable());
		assertThrows(RuntimeException.class, () -> provider.onReturn(live));
	}
}
