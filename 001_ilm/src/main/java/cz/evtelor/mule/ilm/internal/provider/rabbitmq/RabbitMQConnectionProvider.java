/*
 * Supplies pooled RabbitMQ logging connections to the Mule runtime. connect() looks up a
 * connection factory in the injected manager under a key made of the Mule context id and the
 * config name, creates and stores one if absent, then opens a new Connection and wraps one channel
 * of it in the inner connection class, whose send publishes to the configured exchange and routing
 * key. Disabled parameters yield a DisabledConnection, and connect failures yield an
 * UnavailableConnection when errors are to be ignored. The pool calls onBorrow, which resets
 * channels that fail validate, and onReturn, which throws for unavailable connections so the pool
 * invalidates them.
 */
package cz.evtelor.mule.ilm.internal.provider.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.nio.NioParams;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.api.rabbitmq.RabbitmqLoggingModuleAttributes;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.config.RabbitMQLoggingConfig;
import cz.evtelor.mule.ilm.internal.parameter.RabbitMQConnectionParameters;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.UnavailableConnection;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("rabbitmq")
public class RabbitMQConnectionProvider
        implements PoolingConnectionProvider<LoggingConnection<?, RabbitMQLoggingConfig>>, Disposable, Initialisable
{
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQConnectionProvider.class);

    /**
     * The "#" pattern prints the port without grouping, so host "mq" and port 5672 give "<class
     * name>|mq:5672|" rather than "5,672".
     */
    private static final String connectionIdFormat = "{0}|{1}:{2,number,#}|";
    
    /**
     * Injected and shared, so factories stored here outlive a single connect call and are found
     * again through buildFactoryKey.
     */
    @Inject
    private RabbitMQConnectionManager<ShareableRabbitMQConnectionFactory> connectionManager;

    @Inject
    private MuleContext muleContext;

    @RefName
    private String configName;

    @ParameterGroup(name = "Connection")
    private RabbitMQConnectionParameters connectionParameters;

    /**
     * An invalid borrowed connection is not discarded here; its channel and Connection are closed
     * and the channel reference cleared, so later validate calls fail with the null-channel
     * result.
     */
    @Override
    public void onBorrow(LoggingConnection<?, RabbitMQLoggingConfig> connection)
    {
        // The ternary keeps a null connection from being dereferenced; "true" is logged in that
        // case.
        logger.debug("Borrowing connection from the pool: {}, isUnavailable: {}", connection, connection != null ? connection.isUnavailable() : "true");

        if (connection != null) {
            Channel channel = (Channel) connection.getConnection();
            ConnectionValidationResult validationResult = validate(connection);
            if (!validationResult.isValid()) {
                logger.warn("Borrowed connection {} is not valid!", connection);

                // try to reset the connection

                 try {
                     if (channel != null) {
                         // Capture the owning connection first so it can be closed after its
                         // channel, also when only the channel was closed.
                         Connection channelConnection = channel.getConnection();
                         if (channel.isOpen()) {
                             channel.close();
                         }
                         if (channelConnection.isOpen()) {
                             channelConnection.close();
                         }
                     }
                     // If either close throws, this line is skipped and the old channel stays
                     // attached to the connection.
                     connection.setConnection(null);
                 } catch (IOException | TimeoutException e) {
                     logger.warn("Failed to close connection in onBorrow: " + e.getLocalizedMessage(), e);
                 }
            }
        }
    }

    /**
     *  Called after the connection is no longer used and going back to the pool.
     */
    @Override
    public void onReturn(LoggingConnection<?, RabbitMQLoggingConfig> connection)
    {
        logger.debug("Returning connection back to the pool: {}, isUnavailable: {}", connection, connection != null ? connection.isUnavailable() : "true");
        // Only unavailable connections are rejected on return; the thrown exception is what makes
        // the pool invalidate them.
        if (connection != null && connection.isUnavailable()) {
            throw new RuntimeException("The returning connection is not available. So letting the Mule pool (C3PO) to invalidate it! " + connection);
        }
    }

    /**
     * A non-static inner class, so send reads the provider's connectionParameters at publish time
     * instead of values held by the connection.
     */
    private class RabbitMQChannelConnection implements LoggingConnection
    {
        private Channel channel;
        private RabbitMQLoggingConfig loggingConfig;

        RabbitMQChannelConnection(Channel channel) {
            this.channel = channel;
        }


        @Override
        public LoggingModuleAttributes send(TypedValue value, LoggingConfig config, Map map) throws GenericLoggingException {
            try {
                logger.debug("Sending {}", value.getValue());
                // Publishes with no message properties; the payload must be a ValueWrapper and is
                // encoded with the platform default charset, and the config argument is not
                // consulted.
                channel.basicPublish(connectionParameters.getExchange(), connectionParameters.getRoutingKey(), null, ((ValueWrapper)value.getValue()).asBytes(Charset.defaultCharset()));
                return new RabbitmqLoggingModuleAttributes(
                        connectionParameters.getExchange(),
                        connectionParameters.getRoutingKey(),
                        value.getByteLength().orElse(0L));
            } catch (Exception e) {
                // Every failure, including a payload that is not a ValueWrapper, becomes a
                // ProcessingException with code ILM_SND_001.
                throw new ProcessingException(LoggingErrorCode.ILM_SND_001, MessageFormat.format("Failed to send log to {0}: {1}", "rabbitmq", e.getLocalizedMessage()), e);
            }
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
        }

        public Channel getChannel() {
            return channel;
        }

        /**
         * The id is built from host and port only, so every connection of one provider reports the
         * same id.
         */
        @Override
        public String getConnectionId() {
            return buildConnectionId();
        }

        public void setLoggingConfig(RabbitMQLoggingConfig loggingConfig) {
            this.loggingConfig = loggingConfig;
        }

        public RabbitMQLoggingConfig getLoggingConfig() {
            return loggingConfig;
        }

        @Override
        public LoggingConfig getConfiguration() {
            return this.getLoggingConfig();
        }

        /**
         * A config that is not a RabbitMQLoggingConfig fails here with a ClassCastException.
         */
        @Override
        public void setConfiguration(LoggingConfig config) {
            this.setLoggingConfig((RabbitMQLoggingConfig) config);
        }

        @Override
        public Object getConnection() {
            return this.getChannel();
        }

        @Override
        public void setConnection(Object o) {
            this.setChannel((Channel) o);
        }
    }

    @Override
    public LoggingConnection<Channel, RabbitMQLoggingConfig> connect() throws ConnectionException {
        // Returning before the factory lookup means a disabled provider never touches the network.
        if (connectionParameters.isDisabled())
        {
            return new DisabledConnection<>(buildConnectionId());
        }

        try {
            // Create or get an existing connection factory
            ShareableRabbitMQConnectionFactory factory = null;
            // For context id "app1" and config "logCfg" the key is "app1_logCfg", so each config
            // in each application gets its own factory.
            Optional<ShareableRabbitMQConnectionFactory> ofactory = connectionManager.lookup(buildFactoryKey());
            
            if (ofactory.isPresent())
            {
                factory = ofactory.get();
                logger.debug("Returning already existing RabbitMQ connection factory: {}", factory);
            }
            else
            {
                ConnectionFactory connectionFactory = new ConnectionFactory();
                // TLS uses the JVM default SSLContext plus hostname verification; a failure here
                // is rethrown as IOException and so follows the same ignore-errors handling as any
                // connect failure.
                if (connectionParameters.isUseSSL())
                {
                    try {
                        connectionFactory.useSslProtocol(SSLContext.getDefault());
                        connectionFactory.enableHostnameVerification();
                    } catch (Exception e) {
                        logger.error("Error while enabling SSL on connection provider " + this.getClass().getName(), e);
                        // Never go on without TLS: fail like any other connection error.
                        throw new IOException("Could not enable SSL: " + e.getLocalizedMessage(), e);
                    }
                }

                // lookup and put are separate synchronized calls, so two concurrent connects can
                // both miss and build factories; put with replace set to true lets the later one
                // overwrite the earlier without error.
                factory = new ShareableRabbitMQConnectionFactory(connectionFactory);
                factory.setHost(connectionParameters.getHostname());
                factory.setPort(connectionParameters.getPort());
                factory.setAutomaticRecoveryEnabled(connectionParameters.isEnableAutoRecovery());
                factory.setUsername(connectionParameters.getUsername());
			    factory.setPassword(connectionParameters.getPassword());
                factory.setVirtualHost(connectionParameters.getVirtualHost());
                //Low-level IO options (advanced parameter) work for rabbit
                factory.useNio();
                
                // The NIO thread count is set only when configured; otherwise the client library's
                // NIO defaults apply.
                if (connectionParameters.getNioThreadsCount() != null) {
                    NioParams params = new NioParams();
                    params.setNbIoThreads(connectionParameters.getNioThreadsCount());
                    factory.setNioParams(params);
                }
                // Put the new connection factory inside the manager
                connectionManager.put(buildFactoryKey(), factory, true);
                logger.debug("Created a new RabbitMQ connection factory: {}", factory);
            }

            // Create a new connection and create a channel
            
            factory.start();

            // The factory is shared, but each connect opens its own Connection, which carries
            // exactly one channel.
            Connection conn = factory.newConnection();

            if (conn != null)
            {
                try {
                    // If the channel cannot be created, the Connection is aborted and the
                    // IOException reaches the outer catch, which applies the ignore-errors rule.
                    return new RabbitMQChannelConnection(conn.createChannel());
                } catch (IOException e) {
                    // The opened connection is not kept without its channel.
                    conn.abort();
                    throw e;
                }
            }
            else
            {
                // With ignoring enabled, a missing connection is reported as an
                // UnavailableConnection instead of an exception, keeping logging failures from
                // breaking the flow.
                if (!connectionParameters.isIgnoreConnectionErrors())
                {
                    throw new cz.evtelor.mule.ilm.api.exception.ConnectionException(LoggingErrorCode.ILM_CON_001, "Could not acquire connection");
                }
                else
                {
                    return new UnavailableConnection<>(buildConnectionId());
                }
            }
        } catch (IOException |TimeoutException e) {
            if (!connectionParameters.isIgnoreConnectionErrors())
            {
                throw new cz.evtelor.mule.ilm.api.exception.ConnectionException(LoggingErrorCode.ILM_CON_001, "Could not acquire connection", e);
            }
            else
            {
                return new UnavailableConnection<>(buildConnectionId());
            }
        }
    }

    @Override
    public void disconnect(LoggingConnection<?, RabbitMQLoggingConfig> connection) {

        // Unavailable connections never held a channel, so there is nothing to close.
        if (connection instanceof UnavailableConnection) 
        { 
            return; 
        }

        // Each channel has its own Connection, so the channel is closed first if it is still open,
        // and then the Connection if it is still open.
        Channel channel = (Channel) connection.getConnection();

        // The owning Connection is read before the channel closes; if closing the channel throws,
        // the Connection close is skipped and only a warning without the exception is logged.
        if (channel != null) {
            try {
                Connection connToClose = channel.getConnection();
                if (channel.isOpen()) {
                    channel.close();
                }
                if (connToClose.isOpen()) {
                    connToClose.close();
                }
                logger.debug("Closing connection {}", connToClose);
            } catch (IOException |TimeoutException e) {
                logger.warn("Error occurred while closing channel");
            }
        }
    }

    @Override
    public ConnectionValidationResult validate(LoggingConnection<?, RabbitMQLoggingConfig> connection) {
        // Disabled connections are always valid, so the pool keeps them.
        if (connection instanceof DisabledConnection) 
        { 
            return ConnectionValidationResult.success();
        }
        else
        {
            // The unavailable flag is checked before the channel is read, so no cast is attempted
            // on such connections.
            if (connection.isUnavailable())
            {
                logger.debug("Validating connection {}: FAILURE",  connection.getConnection());
                return ConnectionValidationResult.failure("The connection is mark as unavailable", new ConnectionException("Invalid connection. Most likely connection to remote resource failed?"));
            }

            Channel channel = (Channel) connection.getConnection();
            if (channel == null) {
                logger.debug("Validating connection {}: FAILURE", channel);
                return ConnectionValidationResult.failure("The channel is null", new IllegalArgumentException("The channel cannot be null."));
            }

            // Both the channel and its owning Connection must be open; a channel closed by the
            // broker while the Connection stays open fails validation.
            if (channel.isOpen() && channel.getConnection().isOpen()) {
                logger.debug("Validating connection {}: SUCCESS", channel);
                return ConnectionValidationResult.success();
            }
            logger.debug("Validating connection {}: FAILURE", channel);
            return ConnectionValidationResult.failure("The channel is null", new ConnectionException("The channel or underlying connection is not open."));
        }
    }

    

    /**
     * Only logs; the factories stay in the shared manager, whose own dispose clears them.
     */
    @Override
    public void dispose()
    {
        logger.info("Closing RabbitMQ provider for config {}", configName);
        logger.info("Closing RabbitMQ provider for config {} done", configName);
    }

    @Override
    public void initialise() throws InitialisationException
    {
        logger.info("Initializing RabbitMQ provider for config {}", configName);
        // nothing to do here
        logger.info("Initializing RabbitMQ provider for config {} done", configName);
    }

    /**
     * Ties the factory to both the Mule context and this config, so the same config name in
     * another context maps to a different factory.
     */
    private String buildFactoryKey()
    {
        return muleContext.getId() + "_" + configName;
    }

    /**
     * Uses the inner connection class name with the configured host and port, following
     * connectionIdFormat.
     */
    private String buildConnectionId()
    {
        return MessageFormat.format(connectionIdFormat, RabbitMQChannelConnection.class.getName(), connectionParameters.getHostname(), connectionParameters.getPort());
    }
}
