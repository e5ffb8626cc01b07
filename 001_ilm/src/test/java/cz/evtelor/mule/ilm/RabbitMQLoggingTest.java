/*
 * Runs the RabbitMQ logging config and connection provider against an AmqpBroker that is started
 * once for the class on a loopback port. Tests publish rendered templates and read them back, keep
 * messages while the broker is stopped, validate pooled connections, release the AMQP connection
 * behind closed channels, and map TLS, unreachable-port and wrong-credential failures to
 * ConnectionException. The helpers build a client factory, declare the exchange and queue, poll
 * the queue, and merge extra parameters into default configs and providers.
 */
package cz.evtelor.mule.ilm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;
import cz.evtelor.mule.ilm.api.exception.ConnectionException;
import cz.evtelor.mule.ilm.api.rabbitmq.RabbitmqLoggingModuleAttributes;
import cz.evtelor.mule.ilm.internal.config.RabbitMQLoggingConfig;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.rabbitmq.RabbitMQConnectionProvider;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.PossibleAuthenticationFailureException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** rabbitmq-logging-config against a real AMQP 0-9-1 broker on 127.0.0.1. */
class RabbitMQLoggingTest {

	private static final String EXCHANGE = "ilm-logs";
	private static final String QUEUE = "ilm-audit";
	/**
	 * Shared by all tests; stopped once after the last test, and restarted in between by the test
	 * that stops it.
	 */
	private static AmqpBroker broker;

	private final IlmHost ilm = new IlmHost();

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new AmqpBroker();
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	@AfterEach
	void close() {
		ilm.close();
	}

	/**
	 * A new client factory is built for each call, aimed at the broker's current port.
	 */
	private static ConnectionFactory factory() {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setPort(broker.port);
		return factory;
	}

	/** The exchange and an empty queue bound to it under the routing key "audit". */
	private static void declare() throws Exception {
		try (Connection connection = factory().newConnection(); Channel channel = connection.createChannel()) {
			channel.exchangeDeclare(EXCHANGE, "direct");
			channel.queueDeclare(QUEUE, false, false, false, null);
			// The purge empties messages left by earlier tests on the same broker, so read()
			// counts only this test's messages.
			channel.queuePurge(QUEUE);
			channel.queueBind(QUEUE, EXCHANGE, "audit");
		}
	}

	/** The queue's messages, waiting up to 5 s for the expected count. */
	private static List<String> read(int expected) throws Exception {
		List<String> bodies = new ArrayList<>();
		try (Connection connection = factory().newConnection(); Channel channel = connection.createChannel()) {
			// Polls until the expected count arrives or the 5 s deadline passes; on timeout it
			// returns what it has, so the assertion shows the shortfall.
			for (long end = System.currentTimeMillis() + 5000; bodies.size() < expected && System.currentTimeMillis() < end;) {
				// Auto-acknowledge removes each message from the queue as it is read.
				GetResponse response = channel.basicGet(QUEUE, true);
				if (response == null) {
					// An empty poll waits 20 ms before trying again.
					Thread.sleep(20);
				} else {
					bodies.add(new String(response.getBody(), UTF_8));
				}
			}
		}
		return bodies;
	}

	private RabbitMQLoggingConfig config(Object... more) {
		// The extra name/value pairs are appended after these defaults.
		List<Object> parameters = new ArrayList<>(List.of("template-file", "templates/json.tpl", "ignore-exceptions", "false"));
		parameters.addAll(List.of(more));
		return ilm.config(RabbitMQLoggingConfig.class, parameters.toArray());
	}

	private RabbitMQConnectionProvider provider(Object... more) {
		Map<String, Object> parameters = IlmHost.map("configName", "rabbit", "hostname", "127.0.0.1", "port", broker.port,
				"username", "guest", "password", "guest", "exchange", EXCHANGE, "exchange-type", "direct", "routing-key", "audit");
		// putAll lets extra pairs replace defaults such as configName or port, which gives each
		// provider in a test its own name.
		parameters.putAll(IlmHost.map(more));
		return ilm.host.create(RabbitMQConnectionProvider.class, parameters);
	}

	@Test
	void publishesRenderedMessageToExchangeAndRoutingKey() throws Exception {
		declare();

		Object attributes = ilm.send(config(), provider().connect(), "r1", "say \"hi\"");

		RabbitmqLoggingModuleAttributes rabbit = assertInstanceOf(RabbitmqLoggingModuleAttributes.class, attributes);
		// The quotes in the message come back escaped as \" inside the JSON body.
		String expected = "{\"message\":\"say \\\"hi\\\"\",\"user\":\"joe\"}";
		assertEquals(List.of(expected), read(1));
		assertEquals(EXCHANGE, rabbit.getUsedExchange());
		assertEquals("audit", rabbit.getUsedRoutingKey());
		// The body is ASCII, so its character length also equals its UTF-8 byte count.
		assertEquals(expected.length(), rabbit.getWrittenLength());
	}

	@Test
	void keepsMessagesWhileBrokerIsDownAndFlushesWhenBack() throws Exception {
		RabbitMQLoggingConfig config = config("log-persistence-strategy", ilm.inMemoryPersistence());
		RabbitMQConnectionProvider provider = provider("ignore-connection-errors", "true");
		// This connection is opened while the broker is still up, then broken by the stop.
		LoggingConnection<?, RabbitMQLoggingConfig> lent = provider.connect();

		broker.stop();
		try {
			// The broker is restarted in finally, so later tests find it running even if sending
			// fails.
			ilm.sendWhileDown(config, provider, lent);
		} finally {
			broker.start();
		}
		// The queue is declared and purged only after the restart; the messages kept while the
		// broker was down have not been published yet, so the purge cannot drop them.
		declare();
		ilm.send(config, provider.connect(), "r4", "third");

		// The two kept messages arrive in either order, followed by the new one.
		List<String> bodies = read(3);
		assertEquals(Set.of("{\"message\":\"first\",\"user\":\"joe\"}", "{\"message\":\"second\",\"user\":\"joe\"}"),
				Set.copyOf(bodies.subList(0, 2)));
		assertEquals(List.of("{\"message\":\"third\",\"user\":\"joe\"}"), bodies.subList(2, bodies.size()));
		assertEquals(0, config.getLogPersistentStrategy().size());
	}

	@Test
	void poolValidatesLiveDisabledAndBrokenConnections() throws Exception {
		RabbitMQConnectionProvider provider = provider();
		LoggingConnection<?, RabbitMQLoggingConfig> live = provider.connect();
		assertTrue(provider.validate(live).isValid());
		// The live connection is valid and goes back to the pool normally.
		provider.onReturn(live);

		RabbitMQConnectionProvider disabled = provider("configName", "disabled", "disabled", "true");
		// A disabled provider hands out a DisabledConnection, which still passes validation.
		assertTrue(disabled.validate(assertInstanceOf(DisabledConnection.class, disabled.connect())).isValid());

		((Channel) live.getConnection()).getConnection().close();
		assertFalse(provider.validate(live).isValid());
		// Borrowing the broken connection marks it unavailable, and returning it then throws.
		provider.onBorrow(live);
		assertTrue(live.isUnavailable());
		assertThrows(RuntimeException.class, () -> provider.onReturn(live));
	}

	@Test
	void closedChannelsReleaseTheirConnections() throws Exception {
		RabbitMQConnectionProvider provider = provider();
		LoggingConnection<?, RabbitMQLoggingConfig> lent = provider.connect();
		LoggingConnection<?, RabbitMQLoggingConfig> returned = provider.connect();
		Channel borrowed = (Channel) lent.getConnection();
		Channel disconnected = (Channel) returned.getConnection();
		// Both channels are closed before they go back, so onBorrow and disconnect must each close
		// the underlying AMQP connection themselves.
		borrowed.close();
		disconnected.close();

		provider.onBorrow(lent);
		provider.disconnect(returned);

		assertFalse(borrowed.getConnection().isOpen());
		assertFalse(disconnected.getConnection().isOpen());
	}

	@Test
	void sslThatCannotBeEnabledFailsTheConnection() {
		// The static mock lasts only for this block and makes SSLContext.getDefault throw, so
		// enabling TLS fails on connect.
		try (MockedStatic<SSLContext> ssl = mockStatic(SSLContext.class)) {
			ssl.when(SSLContext::getDefault).thenThrow(new java.security.NoSuchAlgorithmException("no TLS"));

			ConnectionException e = assertThrows(ConnectionException.class, () -> provider("configName", "tls", "use-ssl", "true").connect());

			assertEquals(LoggingErrorCode.ILM_CON_001, e.getErrorCode());
		}
	}

	@Test
	void unreachableBrokerAndWrongCredentialsAreConnectionErrors() throws Exception {
		int closed;
		// An ephemeral loopback port is bound and released at once, so nothing should be listening
		// on it when the provider connects.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closed = free.getLocalPort();
		}
		ConnectionException unreachable = assertThrows(ConnectionException.class,
				() -> provider("configName", "unreachable", "port", closed).connect());
		ConnectionException refused = assertThrows(ConnectionException.class,
				() -> provider("configName", "refused", "password", "wrong").connect());

		// Both failures share the CONNECTION type and the ILM_CON_001 code; only their causes tell
		// them apart.
		for (ConnectionException e : List.of(unreachable, refused)) {
			assertEquals(LoggingModuleError.CONNECTION, e.getType());
			assertEquals(LoggingErrorCode.ILM_CON_001, e.getErrorCode());
		}
		assertInstanceOf(java.net.ConnectException.class, unreachable.getCause());
		assertInstanceOf(PossibleAuthenticationFailureException.class, refused.getCause());
	}
}
