/*
 * Test helper that runs an in-memory Qpid broker on a free loopback port, configured from two
 * classpath resources. Calling stop and then start simulates an outage on the same port, and close
 * shuts the broker down.
 */
package cz.evtelor.mule.ilm;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.model.SystemConfig;

/**
 * A real AMQP 0-9-1 broker (Apache Qpid Broker-J, in memory) on 127.0.0.1, user guest/guest; it
 * can be stopped and started again on the same port.
 */
class AmqpBroker implements AutoCloseable {

	final int port;
	private final Path work = Files.createTempDirectory("amqp-broker");
	private SystemLauncher launcher;

	AmqpBroker() throws Exception {
		// Port 0 makes the OS pick a free loopback port. The socket is closed so the broker can
		// bind that port, and the same number is reused on every restart.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		start();
	}

	void start() throws Exception {
		// A new launcher is created on each start because start runs again after stop.
		launcher = new SystemLauncher();
		launcher.startup(Map.of(SystemConfig.TYPE, "Memory",
				SystemConfig.INITIAL_CONFIGURATION_LOCATION, getClass().getResource("/amqp-broker.json").toExternalForm(),
				SystemConfig.INITIAL_SYSTEM_PROPERTIES_LOCATION, getClass().getResource("/amqp-broker.properties").toExternalForm(),
				SystemConfig.STARTUP_LOGGED_TO_SYSTEM_OUT, false,
				SystemConfig.CONTEXT, Map.of("qpid.amqp_port", port, "qpid.work_dir", work.toString())));
	}

	void stop() {
		launcher.shutdown();
	}

	@Override
	public void close() {
		stop();
		work.toFile().delete();
	}
}
