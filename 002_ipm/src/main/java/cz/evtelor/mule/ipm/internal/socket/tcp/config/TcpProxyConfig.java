/*
 * Mule configuration "tcp-proxy-config" for TcpProxyOperation, holding the TLS context, client
 * socket properties, local address settings and a connection limit. Its lifecycle methods manage
 * the thread pool the operation depends on: initialise prepares the TLS context, start builds a
 * custom scheduler from the injected scheduler service, and stop stops it. The operation calls
 * getScheduler to run its relay and watcher tasks, so the scheduler must have been started first;
 * before start it returns null. dispose releases nothing.
 */
package cz.evtelor.mule.ipm.internal.socket.tcp.config;

import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.internal.socket.tcp.operation.TcpProxyOperation;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.extension.socket.api.SocketConnectionSettings;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents extension configuration for TCP proxy functionality.
 *
 */
@Operations(TcpProxyOperation.class)
@Configuration(name = "tcp-proxy-config")
public class TcpProxyConfig implements Disposable, Initialisable, Startable, Stoppable {

	/**
	 * Tasks one proxied connection can occupy: two SocketRelay tasks (one per direction) plus the
	 * watcher task in TcpProxyOperation.
	 */
	private static final int CONNECTION_BOUND_THREADS_NUMBER = 3;

	/**
	 * Seconds the scheduler is given to finish tasks on shutdown.
	 */
	private static final int THREAD_POOL_SHUTDOWN_TIMEOUT = 5;

	/**
	 * With three tasks per connection, this default allows 50 * 3 = 150 concurrent tasks.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 50;

	private static final Logger LOGGER = LoggerFactory.getLogger(TcpProxyConfig.class);

	/**
	 * Injected by the runtime; used in start to create the custom scheduler.
	 */
	@Inject
	private SchedulerService schedulerService;

	/**
	 * Injected base configuration that start extends with the pool size, name and shutdown
	 * timeout.
	 */
	@Inject
	private SchedulerConfig schedulerConfig;

	/**
	 * Null until start runs; shared by every operation call made through this configuration.
	 */
	private Scheduler scheduler;

	@Parameter
	@Optional
	@Placement(tab = "TLS")
	@DisplayName("TLS Configuration")
	private TlsContextFactory tlsContext;

	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias("tcp-client-socket-properties")
	private TcpClientSocketProperties tcpClientSocketProperties;

	@Parameter
	@Optional
	@Placement(tab = "Local Address Settings")
	@Alias("local-address")
	private final SocketConnectionSettings localAddressSettings = new SocketConnectionSettings();

	/**
	 * Turned into the pool size in start, so each unit here buys three scheduler tasks.
	 */
	@Parameter
	@Optional
	@Summary("Sets max threads at once. Keeping connections open may result in MULE:OVERLOAD errors.")
	@Placement(tab = "Advanced")
	@Alias("max-connections")
	private int maxConnections = DEFAULT_MAX_CONNECTIONS;

	/**
	 * Filled by the runtime with this configuration's name; used in log lines and to name the
	 * scheduler.
	 */
	@RefName
	private String configName;

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void initialise() throws InitialisationException {
		LOGGER.info("Initializing config with name " + this.configName);
		// Initialises the TLS context only when one is configured and not yet initialised.
		LifecycleUtils.initialiseIfNeeded(this.tlsContext);
		LOGGER.info("Initializing config with name " + this.configName + " done");
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void start() throws MuleException {
		LOGGER.debug("Startting...scheduler service {} with config {} and name {}", schedulerService, schedulerConfig,
				configName);
		// Pool size is maxConnections times three, e.g. max-connections 10 gives 30 tasks; waits
		// are allowed because the operation blocks on the watcher's Future.get().
		scheduler = schedulerService
				.customScheduler(schedulerConfig.withMaxConcurrentTasks(maxConnections * CONNECTION_BOUND_THREADS_NUMBER)
						.withName("tcp-proxy-operation-" + configName).withWaitAllowed(true)
						.withShutdownTimeout(THREAD_POOL_SHUTDOWN_TIMEOUT, TimeUnit.SECONDS));
		LOGGER.debug("Scheduler has been initialized: {}", scheduler);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws MuleException {
		// Guards against stop being called when start never created a scheduler.
		if (scheduler != null) {
			LOGGER.debug("Stopping scheduler...");
			scheduler.stop();
		}
	}

	/**
	 * @return config name.
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * @return logger.
	 */
	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * @return TLS context.
	 */
	public TlsContextFactory getTlsContext() {
		return tlsContext;
	}

	/**
	 * @return TCP properties.
	 */
	public TcpClientSocketProperties getTcpClientSocketProperties() {
		return tcpClientSocketProperties;
	}

	/**
	 * @return local address settings.
	 */
	public SocketConnectionSettings getLocalAddressSettings() {
		return localAddressSettings;
	}

	/**
	 * @return proxy scheduler.
	 */
	public Scheduler getScheduler() {
		return this.scheduler;
	}

	/**
	 * @return max possible client connections.
	 */
	public int getMaxConnections() {
		return this.maxConnections;
	}

	/**
	 * Omits the config name and scheduler.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TcpProxyConfig [tlsContext=");
		builder.append(tlsContext);
		builder.append(", tcpClientSocketProperties=");
		builder.append(tcpClientSocketProperties);
		builder.append(", localAddressSettings=");
		builder.append(localAddressSettings);
		builder.append(", maxConnections=");
		builder.append(maxConnections);
		builder.append("]");
		return builder.toString();
	}

}
