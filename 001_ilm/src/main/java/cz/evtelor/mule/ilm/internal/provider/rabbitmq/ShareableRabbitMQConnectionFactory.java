/*
 * Wraps one RabbitMQ client ConnectionFactory so that several users can share it, and adds a usage
 * counter on top of plain pass-through calls. Each user calls start when it begins relying on the
 * factory and stop when it is done. Stop returns true only when the last active user leaves, which
 * tells the caller that no one else still needs the shared factory. Every configuration,
 * connection and TLS method forwards unchanged to the single delegate, so a setting applied
 * through any holder reaches every other holder of the same wrapper. The counter is the only state
 * this class adds of its own.
 */
package cz.evtelor.mule.ilm.internal.provider.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.AddressResolver;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.MetricsCollector;
import com.rabbitmq.client.RecoveryDelayHandler;
import com.rabbitmq.client.SaslConfig;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.SocketConfigurator;
import com.rabbitmq.client.SslContextFactory;
import com.rabbitmq.client.TrafficListener;
import com.rabbitmq.client.impl.ConnectionParams;
import com.rabbitmq.client.impl.CredentialsProvider;
import com.rabbitmq.client.impl.ErrorOnWriteListener;
import com.rabbitmq.client.impl.nio.NioParams;
import com.rabbitmq.client.impl.recovery.RetryHandler;
import com.rabbitmq.client.impl.recovery.TopologyRecoveryFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Keeps no configuration itself: the delegate carries every setting, and the counter records only
 * how many users are currently active.
 */
public class ShareableRabbitMQConnectionFactory {

	/**
	 * The wrapped factory, fixed at construction; every forwarding method below reads or writes it
	 * directly, without taking the lock used by the counter methods.
	 */
	private final ConnectionFactory delegate;
	/**
	 * Number of start calls minus stop calls. It begins at zero, so a fresh wrapper needs at least
	 * one start before a stop can return true.
	 */
	private final AtomicInteger usageCount = new AtomicInteger(0);

	/**
	 * Package-private, so only code in this package can wrap a factory. The delegate is stored as
	 * given with no null check, so a null delegate fails only on the first forwarding call.
	 */
	ShareableRabbitMQConnectionFactory(ConnectionFactory delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Registers one more user of the shared factory; each call is meant to be matched by one later
	 * stop.
	 */
	public synchronized void start() {
		this.usageCount.incrementAndGet();
	}
	
	public synchronized boolean stop() {
		// Releases one user and returns true only when the count lands exactly on zero. For
		// example, after two starts the first stop gives 1 and returns false, and the second gives
		// 0 and returns true. A stop without a matching start takes the count to -1 and returns
		// false, and further stops push it lower.
		if (this.usageCount.decrementAndGet() == 0) { // there are no other handlers using this factory
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns a boxed snapshot of the count; another thread may change the count as soon as this
	 * returns.
	 */
	public synchronized Integer getUsageCount() {
		return this.usageCount.get();
	}
	
	/**
	 * Returns the delegate's copy as a plain ConnectionFactory, not as a new wrapper, so the copy
	 * carries no usage count and is not tracked by start or stop.
	 */
	@Override
	public ConnectionFactory clone() {
		return delegate.clone();
	}

	/**
	 * Like every mutator in this class, acts on the one shared delegate and so changes behaviour
	 * for all users of this wrapper.
	 */
	public void enableHostnameVerification() {
		delegate.enableHostnameVerification();
	}

	/**
	 * Getters from here on report the delegate's current values; because the delegate is shared, a
	 * value may have been set by another user.
	 */
	public int getChannelRpcTimeout() {
		return delegate.getChannelRpcTimeout();
	}

	public Map<String, Object> getClientProperties() {
		return delegate.getClientProperties();
	}

	public int getConnectionTimeout() {
		return delegate.getConnectionTimeout();
	}

	public ExceptionHandler getExceptionHandler() {
		return delegate.getExceptionHandler();
	}

	public int getHandshakeTimeout() {
		return delegate.getHandshakeTimeout();
	}

	public String getHost() {
		return delegate.getHost();
	}

	public MetricsCollector getMetricsCollector() {
		return delegate.getMetricsCollector();
	}

	public long getNetworkRecoveryInterval() {
		return delegate.getNetworkRecoveryInterval();
	}

	public NioParams getNioParams() {
		return delegate.getNioParams();
	}

	public String getPassword() {
		return delegate.getPassword();
	}

	public int getPort() {
		return delegate.getPort();
	}

	public RecoveryDelayHandler getRecoveryDelayHandler() {
		return delegate.getRecoveryDelayHandler();
	}

	public int getRequestedChannelMax() {
		return delegate.getRequestedChannelMax();
	}

	public int getRequestedFrameMax() {
		return delegate.getRequestedFrameMax();
	}

	public int getRequestedHeartbeat() {
		return delegate.getRequestedHeartbeat();
	}

	public SaslConfig getSaslConfig() {
		return delegate.getSaslConfig();
	}

	public int getShutdownTimeout() {
		return delegate.getShutdownTimeout();
	}

	public SocketConfigurator getSocketConfigurator() {
		return delegate.getSocketConfigurator();
	}

	public SocketFactory getSocketFactory() {
		return delegate.getSocketFactory();
	}

	public ThreadFactory getThreadFactory() {
		return delegate.getThreadFactory();
	}

	public ExecutorService getTopologyRecoveryExecutor() {
		return delegate.getTopologyRecoveryExecutor();
	}

	public String getUsername() {
		return delegate.getUsername();
	}

	public String getVirtualHost() {
		return delegate.getVirtualHost();
	}

	public int getWorkPoolTimeout() {
		return delegate.getWorkPoolTimeout();
	}

	public boolean isAutomaticRecoveryEnabled() {
		return delegate.isAutomaticRecoveryEnabled();
	}

	public boolean isChannelShouldCheckRpcResponseType() {
		return delegate.isChannelShouldCheckRpcResponseType();
	}

	public boolean isSSL() {
		return delegate.isSSL();
	}

	public boolean isTopologyRecoveryEnabled() {
		return delegate.isTopologyRecoveryEnabled();
	}

	/**
	 * The load overloads fill the delegate from key/value properties, optionally under a key
	 * prefix. They hand back the library's ConnectionFactory type rather than this wrapper, so
	 * calls chained on the result bypass the usage count.
	 */
	public ConnectionFactory load(Map<String, String> properties, String prefix) {
		return delegate.load(properties, prefix);
	}

	public ConnectionFactory load(Map<String, String> properties) {
		return delegate.load(properties);
	}

	public ConnectionFactory load(Properties properties, String prefix) {
		return delegate.load(properties, prefix);
	}

	public ConnectionFactory load(Properties properties) {
		return delegate.load(properties);
	}

	/**
	 * Reads the named property file; a file that cannot be read surfaces as IOException from the
	 * delegate.
	 */
	public ConnectionFactory load(String propertyFile, String prefix) throws IOException {
		return delegate.load(propertyFile, prefix);
	}

	public ConnectionFactory load(String propertyFile) throws IOException {
		return delegate.load(propertyFile);
	}

	/**
	 * Each newConnection overload opens a fresh connection using the delegate's current settings.
	 * The wrapper neither counts nor keeps these connections: closing them is up to the caller,
	 * and stop only lowers the counter without closing anything.
	 */
	public Connection newConnection() throws IOException, TimeoutException {
		return delegate.newConnection();
	}

	/**
	 * Connects to the given addresses instead of the configured host and port, and passes along a
	 * client-provided name for the connection.
	 */
	public Connection newConnection(Address[] addrs, String clientProvidedName)
			throws IOException, TimeoutException {
		return delegate.newConnection(addrs, clientProvidedName);
	}

	public Connection newConnection(Address[] addrs) throws IOException, TimeoutException {
		return delegate.newConnection(addrs);
	}

	public Connection newConnection(AddressResolver addressResolver) throws IOException, TimeoutException {
		return delegate.newConnection(addressResolver);
	}

	/**
	 * Overloads that take an ExecutorService hand that executor to the new connection instead of
	 * leaving the delegate to supply one.
	 */
	public Connection newConnection(ExecutorService executor, Address[] addrs, String clientProvidedName)
			throws IOException, TimeoutException {
		return delegate.newConnection(executor, addrs, clientProvidedName);
	}

	public Connection newConnection(ExecutorService executor, Address[] addrs) throws IOException, TimeoutException {
		return delegate.newConnection(executor, addrs);
	}

	public Connection newConnection(ExecutorService executor, AddressResolver addressResolver, String clientProvidedName)
			throws IOException, TimeoutException {
		return delegate.newConnection(executor, addressResolver, clientProvidedName);
	}

	public Connection newConnection(ExecutorService executor, AddressResolver addressResolver)
			throws IOException, TimeoutException {
		return delegate.newConnection(executor, addressResolver);
	}

	public Connection newConnection(ExecutorService executor, List<Address> addrs,
			String clientProvidedName) throws IOException, TimeoutException {
		return delegate.newConnection(executor, addrs, clientProvidedName);
	}

	public Connection newConnection(ExecutorService executor, List<Address> addrs)
			throws IOException, TimeoutException {
		return delegate.newConnection(executor, addrs);
	}

	public Connection newConnection(ExecutorService executor, String clientProvidedName)
			throws IOException, TimeoutException {
		return delegate.newConnection(executor, clientProvidedName);
	}

	public Connection newConnection(ExecutorService executor) throws IOException, TimeoutException {
		return delegate.newConnection(executor);
	}

	public Connection newConnection(List<Address> addrs, String clientProvidedName)
			throws IOException, TimeoutException {
		return delegate.newConnection(addrs, clientProvidedName);
	}

	public Connection newConnection(List<Address> addrs) throws IOException, TimeoutException {
		return delegate.newConnection(addrs);
	}

	public Connection newConnection(String clientProvidedName) throws IOException, TimeoutException {
		return delegate.newConnection(clientProvidedName);
	}

	/**
	 * Builds the delegate's connection-parameter bundle for the given consumer executor; the
	 * returned type comes from the client's impl package.
	 */
	public ConnectionParams params(ExecutorService consumerWorkServiceExecutor) {
		return delegate.params(consumerWorkServiceExecutor);
	}

	/**
	 * Setters from here on write straight through to the shared delegate without synchronization,
	 * so a change made by one user applies to every user's later connections.
	 */
	public void setAutomaticRecoveryEnabled(boolean automaticRecovery) {
		delegate.setAutomaticRecoveryEnabled(automaticRecovery);
	}

	public void setChannelRpcTimeout(int channelRpcTimeout) {
		delegate.setChannelRpcTimeout(channelRpcTimeout);
	}

	public void setChannelShouldCheckRpcResponseType(boolean channelShouldCheckRpcResponseType) {
		delegate.setChannelShouldCheckRpcResponseType(channelShouldCheckRpcResponseType);
	}

	public void setClientProperties(Map<String, Object> clientProperties) {
		delegate.setClientProperties(clientProperties);
	}

	public void setConnectionRecoveryTriggeringCondition(
			Predicate<ShutdownSignalException> connectionRecoveryTriggeringCondition) {
		delegate.setConnectionRecoveryTriggeringCondition(connectionRecoveryTriggeringCondition);
	}

	public void setConnectionTimeout(int connectionTimeout) {
		delegate.setConnectionTimeout(connectionTimeout);
	}

	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		delegate.setCredentialsProvider(credentialsProvider);
	}

	public void setErrorOnWriteListener(ErrorOnWriteListener errorOnWriteListener) {
		delegate.setErrorOnWriteListener(errorOnWriteListener);
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		delegate.setExceptionHandler(exceptionHandler);
	}

	public void setHandshakeTimeout(int handshakeTimeout) {
		delegate.setHandshakeTimeout(handshakeTimeout);
	}

	public void setHeartbeatExecutor(ScheduledExecutorService heartbeatExecutor) {
		delegate.setHeartbeatExecutor(heartbeatExecutor);
	}

	public void setHost(String host) {
		delegate.setHost(host);
	}

	public void setMetricsCollector(MetricsCollector metricsCollector) {
		delegate.setMetricsCollector(metricsCollector);
	}

	/**
	 * The int and long overloads both set the same recovery interval on the delegate.
	 */
	public void setNetworkRecoveryInterval(int networkRecoveryInterval) {
		delegate.setNetworkRecoveryInterval(networkRecoveryInterval);
	}

	public void setNetworkRecoveryInterval(long networkRecoveryInterval) {
		delegate.setNetworkRecoveryInterval(networkRecoveryInterval);
	}

	public void setNioParams(NioParams nioParams) {
		delegate.setNioParams(nioParams);
	}

	/**
	 * Credentials, like every other setting, live on the shared delegate, so all users of this
	 * wrapper connect with the same account.
	 */
	public void setPassword(String password) {
		delegate.setPassword(password);
	}

	public void setPort(int port) {
		delegate.setPort(port);
	}

	public void setRecoveryDelayHandler(RecoveryDelayHandler recoveryDelayHandler) {
		delegate.setRecoveryDelayHandler(recoveryDelayHandler);
	}

	public void setRequestedChannelMax(int requestedChannelMax) {
		delegate.setRequestedChannelMax(requestedChannelMax);
	}

	public void setRequestedFrameMax(int requestedFrameMax) {
		delegate.setRequestedFrameMax(requestedFrameMax);
	}

	public void setRequestedHeartbeat(int requestedHeartbeat) {
		delegate.setRequestedHeartbeat(requestedHeartbeat);
	}

	public void setSaslConfig(SaslConfig saslConfig) {
		delegate.setSaslConfig(saslConfig);
	}

	public void setSharedExecutor(ExecutorService executor) {
		delegate.setSharedExecutor(executor);
	}

	public void setShutdownExecutor(ExecutorService shutdownExecutor) {
		delegate.setShutdownExecutor(shutdownExecutor);
	}

	public void setShutdownTimeout(int shutdownTimeout) {
		delegate.setShutdownTimeout(shutdownTimeout);
	}

	public void setSocketConfigurator(SocketConfigurator socketConfigurator) {
		delegate.setSocketConfigurator(socketConfigurator);
	}

	public void setSocketFactory(SocketFactory factory) {
		delegate.setSocketFactory(factory);
	}

	public void setSslContextFactory(SslContextFactory sslContextFactory) {
		delegate.setSslContextFactory(sslContextFactory);
	}

	public void setThreadFactory(ThreadFactory threadFactory) {
		delegate.setThreadFactory(threadFactory);
	}

	public void setTopologyRecoveryEnabled(boolean topologyRecoveryEnabled) {
		delegate.setTopologyRecoveryEnabled(topologyRecoveryEnabled);
	}

	public void setTopologyRecoveryExecutor(ExecutorService topologyRecoveryExecutor) {
		delegate.setTopologyRecoveryExecutor(topologyRecoveryExecutor);
	}

	public void setTopologyRecoveryFilter(TopologyRecoveryFilter topologyRecoveryFilter) {
		delegate.setTopologyRecoveryFilter(topologyRecoveryFilter);
	}

	public void setTopologyRecoveryRetryHandler(RetryHandler topologyRecoveryRetryHandler) {
		delegate.setTopologyRecoveryRetryHandler(topologyRecoveryRetryHandler);
	}

	public void setTrafficListener(TrafficListener trafficListener) {
		delegate.setTrafficListener(trafficListener);
	}

	/**
	 * Has the delegate parse the URI and take its connection settings from it. A malformed string
	 * surfaces as URISyntaxException, and the two security exceptions can come from the TLS setup
	 * this may trigger.
	 */
	public void setUri(String uriString) throws URISyntaxException, NoSuchAlgorithmException,
			KeyManagementException {
		delegate.setUri(uriString);
	}

	public void setUri(URI uri) throws URISyntaxException, NoSuchAlgorithmException, KeyManagementException {
		delegate.setUri(uri);
	}

	public void setUsername(String username) {
		delegate.setUsername(username);
	}

	public void setVirtualHost(String virtualHost) {
		delegate.setVirtualHost(virtualHost);
	}

	public void setWorkPoolTimeout(int workPoolTimeout) {
		delegate.setWorkPoolTimeout(workPoolTimeout);
	}

	/**
	 * useBlockingIo and useNio switch the delegate's I/O mode for every connection opened
	 * afterwards, whichever user opens it.
	 */
	public void useBlockingIo() {
		delegate.useBlockingIo();
	}

	public void useNio() {
		delegate.useNio();
	}

	/**
	 * The useSslProtocol overloads turn on TLS in the delegate. The no-argument, protocol-only and
	 * protocol-with-trust-manager forms declare exceptions because they may fail while building an
	 * SSL context; the SSLContext form takes a context that is already built.
	 */
	public void useSslProtocol() throws NoSuchAlgorithmException, KeyManagementException {
		delegate.useSslProtocol();
	}

	public void useSslProtocol(SSLContext context) {
		delegate.useSslProtocol(context);
	}

	public void useSslProtocol(String protocol, TrustManager trustManager)
			throws NoSuchAlgorithmException, KeyManagementException {
		delegate.useSslProtocol(protocol, trustManager);
	}

	public void useSslProtocol(String protocol) throws NoSuchAlgorithmException, KeyManagementException {
		delegate.useSslProtocol(protocol);
	}
	
	@Override
	public String toString() {
		// Prints the delegate's own string form and the counter. AtomicInteger prints its current
		// value, and this read is not synchronized, so the result is only a snapshot.
		StringBuilder builder = new StringBuilder();
		builder.append("ShareableRabbitMQConnectionFactory [delegate=");
		builder.append(delegate);
		builder.append(", usageCount=");
		builder.append(usageCount);
		builder.append("]");
		return builder.toString();
	}

}
