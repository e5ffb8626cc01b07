/*
 * Hosts the logging module for tests inside a MuleHost stub named "ilm-test". Licence helper mocks
 * are registered under fixed names before the host starts. The log operation is created by the
 * host, while the support operation is instantiated directly. Tests usually call send, which marks
 * the execution start and then logs, and configs and parameter objects are built from alternating
 * key/value arrays. The owner must call close to shut the host down.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.Mockito.mock;

import cz.evtelor.mule.ilm.api.persistence.LogPersistenceParameter;
import cz.evtelor.mule.ilm.api.persistence.PersistenceParameters;
import cz.evtelor.mule.ilm.internal.IlmLicenseHelper;
import cz.evtelor.mule.ilm.internal.IlmLicenseHelperDelegate;
import cz.evtelor.mule.ilm.internal.component.persistence.InMemoryLogPersistenceStrategy;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.parameter.LogParameters;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.UnavailableConnection;
import cz.evtelor.mule.ipm.internal.IpmLicenseHelper;
import cz.evtelor.stubs.host.MuleHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;

/**
 * The module as the host joins it, started behind the licence: the licence helpers are passing
 * doubles (002's is on the class path through the authentication classes).
 */
class IlmHost implements AutoCloseable {

	final MuleHost host = new MuleHost("ilm-test");
	/**
	 * Kept as a field so tests can verify how many times handleLicense ran.
	 */
	final IlmLicenseHelperDelegate licence = mock(IlmLicenseHelperDelegate.class);
	final LoggingLogOperation log;
	final LoggingSupportOperation support;

	IlmHost() {
		// Registration happens before start, so the mocks are in place when the host starts.
		host.register("ilm.licenseHelper", mock(IlmLicenseHelper.class));
		host.register("ilm.licenseHelperDelegate", licence);
		host.register("ipm.licenseHelper", mock(IpmLicenseHelper.class));
		host.start();
		log = host.create(LoggingLogOperation.class, Map.of());
		support = new LoggingSupportOperation();
	}

	/** A config with the given parameters; lists the runtime makes empty (@NullSafe) are empty. */
	<T> T config(Class<T> type, Object... parameters) {
		Map<String, Object> map = map(parameters);
		// putIfAbsent only adds the empty lists when the caller gave none, so caller values win.
		map.putIfAbsent("log-post-processors", List.of());
		map.putIfAbsent("http-headers", List.of());
		map.putIfAbsent("query-params", List.of());
		return host.create(type, map);
	}

	<T> T create(Class<T> type, Object... parameters) {
		return host.create(type, map(parameters));
	}

	/**
	 * Reads pairs from even positions. An odd-length array throws ArrayIndexOutOfBoundsException,
	 * a non-String key throws ClassCastException, and a repeated key keeps its last value.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The in-memory persistence strategy, flushing on one thread. */
	PersistenceParameters inMemoryPersistence() {
		// One worker thread for the in-memory persistence strategy.
		return create(PersistenceParameters.class, "class", InMemoryLogPersistenceStrategy.class.getName(),
				"log-persistence-parameters", List.of(new LogPersistenceParameter("maxWorkerThreads", "1")));
	}

	/**
	 * With the server down: the lent connection fails the pool's check on borrow and a new one is
	 * unavailable; the log operation keeps both messages ("first", "second").
	 */
	<C extends LoggingConfig> void sendWhileDown(C config, PoolingConnectionProvider<LoggingConnection<?, C>> provider,
			LoggingConnection<?, C> lent) throws ConnectionException {
		// onBorrow runs the pool's check on the lent connection before it is used. A fresh connect
		// with the server down must give an UnavailableConnection, and both messages must end up
		// in the config's persistence strategy.
		provider.onBorrow(lent);
		send(config, lent, "down1", "first");
		LoggingConnection<?, C> down = provider.connect();
		assertInstanceOf(UnavailableConnection.class, down);
		send(config, down, "down2", "second");
		assertEquals(2, config.getLogPersistentStrategy().size());
	}

	LogParameters parameters(String message) {
		return create(LogParameters.class, "level", "INFO", "logger-point", "start", "log-message", message, "user", "joe");
	}

	/** mark-start, then log under the same execution id. */
	Object send(LoggingConfig config, LoggingConnection<?, ?> connection, String id, String message) {
		// Mark-start first registers the execution. Logging an id without it fails with
		// ILM_TPL_004, as logWithoutMarkStartFailsOrIsKeptOnAttributes shows.
		support.markBeginning(config, id, null, null);
		return log.log(config, connection, parameters(message), id, null, correlation(id), null);
	}

	Object sendError(LoggingConfig config, LoggingConnection<?, ?> connection, String id, Error error) {
		// Does not mark the start, so callers mark the execution first.
		return log.log(config, connection, parameters("failed"), id, error, correlation(id), null);
	}

	static CorrelationInfo correlation(String id) {
		// Event and correlation id are both the execution id; outbound correlation is off and
		// there is no item sequence.
		return new CorrelationInfo() {
			@Override
			public String getEventId() {
				return id;
			}

			@Override
			public boolean isOutboundCorrelationEnabled() {
				return false;
			}

			@Override
			public String getCorrelationId() {
				return id;
			}

			@Override
			public Optional<ItemSequenceInfo> getItemSequenceInfo() {
				return Optional.empty();
			}
		};
	}

	@Override
	public void close() {
		host.close();
	}
}
