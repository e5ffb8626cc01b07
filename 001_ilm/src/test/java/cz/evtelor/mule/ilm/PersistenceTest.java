/*
 * Tests the in-memory and Infinispan log persistence strategies. Messages sent over an unavailable
 * file connection are kept and then written ahead of the next message once a working connection is
 * used. Dispose stops the worker threads, and the same instance works after a second initialize.
 * An Infinispan flush still ends when entries expire while it runs. IlmHost builds each component
 * from name/value pairs and is closed after every test.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.ilm.api.persistence.LogPersistenceParameter;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;
import cz.evtelor.mule.ilm.api.persistence.PersistenceParameters;
import cz.evtelor.mule.ilm.internal.component.persistence.InMemoryLogPersistenceStrategy;
import cz.evtelor.mule.ilm.internal.component.persistence.InfinispanLogPersistenceStrategy;
import cz.evtelor.mule.ilm.internal.config.FileLoggingConfig;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.file.FileConnectionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PersistenceTest {

	/**
	 * Each test instance gets its own host, which close() shuts after the test.
	 */
	private final IlmHost ilm = new IlmHost();

	@TempDir
	Path dir;

	@AfterEach
	void close() {
		ilm.close();
	}

	@ParameterizedTest
	@ValueSource(classes = { InMemoryLogPersistenceStrategy.class, InfinispanLogPersistenceStrategy.class })
	void keepsMessagesWhileUnavailableAndFlushesOnRecovery(Class<?> strategy) throws Exception {
		List<LogPersistenceParameter> parameters = List.of(new LogPersistenceParameter("maxWorkerThreads", "1"));
		PersistenceParameters persistence = ilm.create(PersistenceParameters.class, "class", strategy.getName(),
				"log-persistence-parameters", parameters);
		FileLoggingConfig config = ilm.config(FileLoggingConfig.class, "template-file", "templates/msg.tpl",
				"log-persistence-strategy", persistence, "ignore-exceptions", "false");
		// The log folder is blocked by a plain file, so connecting fails and the connection is unavailable.
		Path folder = Files.createFile(dir.resolve("logs"));
		// With connection errors ignored, connect() over the blocked folder still returns a
		// connection, one that reports itself unavailable instead of throwing.
		FileConnectionProvider provider = ilm.create(FileConnectionProvider.class, "path", folder.toString(),
				"filename", "app.log", "ignore-connection-errors", "true");

		LoggingConnection<?, ?> down = provider.connect();
		ilm.send(config, down, "k1", "first");
		ilm.send(config, down, "k2", "second");
		assertTrue(down.isUnavailable());
		// Both sends were kept by the strategy, giving a size of 2.
		assertEquals(2, config.getLogPersistentStrategy().size());

		// Deleting the plain file frees the folder path, so the next connection works and its send
		// also flushes the two kept messages into app.log.
		Files.delete(folder);
		ilm.send(config, provider.connect(), "k3", "third");

		// The kept messages come first (Infinispan gives them in no set order), then the new one.
		List<String> lines = Files.readAllLines(folder.resolve("app.log"));
		assertEquals(Set.of("first", "second"), Set.copyOf(lines.subList(0, 2)));
		assertEquals(List.of("third"), lines.subList(2, lines.size()));
		// After the flush the strategy is empty but not disposed, so it keeps serving the config.
		assertEquals(0, config.getLogPersistentStrategy().size());
		assertFalse(config.getLogPersistentStrategy().isDisposed());
	}

	@ParameterizedTest
	@ValueSource(classes = { InMemoryLogPersistenceStrategy.class, InfinispanLogPersistenceStrategy.class })
	void disposeStopsWorkersAndStrategyWorksWhenInitializedAgain(Class<?> type) throws Exception {
		@SuppressWarnings("unchecked")
		LogPersistentStrategy<String> strategy = (LogPersistentStrategy<String>) type.getConstructor(int.class).newInstance(-1);
		List<LogPersistenceParameter> parameters = List.of(new LogPersistenceParameter("maxWorkerThreads", "1"));
		List<Thread> workers = new ArrayList<>();
		strategy.initialize("cfg", parameters);
		strategy.persist("cfg", "c", "first");
		// The callback records the thread that delivers the message, so the test can later wait
		// for that worker to end.
		strategy.flush("cfg", "c", m -> workers.add(Thread.currentThread()));

		strategy.dispose();
		// Waits at most 5 s; a worker still alive after that fails the next assertion.
		workers.get(0).join(5000);
		assertFalse(workers.get(0).isAlive());

		List<String> sent = new ArrayList<>();
		// Initializing the disposed instance again must give a working strategy: flush returns
		// true and delivers only "second".
		strategy.initialize("cfg", parameters);
		strategy.persist("cfg", "c", "second");
		assertTrue(strategy.flush("cfg", "c", sent::add));
		strategy.dispose();
		assertEquals(List.of("second"), sent);
	}

	@Test
	void infinispanFlushOfEntriesThatExpireMeanwhileEnds() throws Exception {
		InfinispanLogPersistenceStrategy strategy = new InfinispanLogPersistenceStrategy(-1);
		// Entries are persisted synchronously with a lifespan of 300; the 600 ms sleep in the
		// first delivery is meant to outlast it.
		strategy.initialize("cfg", List.of(new LogPersistenceParameter("async", "false"), new LogPersistenceParameter("lifespan", "300")));
		try {
			// The messages counted at the start expire while the first one is sent and are never visited.
			for (int i = 0; i < 5; i++) {
				strategy.persist("cfg", "c", "expiring" + i);
			}
			// Only the return of this flush matters, not its result; a flush that kept waiting for
			// the expired entries would hang here.
			strategy.flush("cfg", "c", m -> sleep(600));
			strategy.persist("cfg", "c", "later");
			// A later message must still flush, and this flush must report success.
			assertTrue(strategy.flush("cfg", "c", m -> {}));
		} finally {
			strategy.dispose();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
