/*
 * Holds the RabbitMQ settings the Mule runtime injects from the connector configuration, on top of
 * whatever AbstractConnectionParameters adds, and groups them with @Placement into the Connection,
 * TLS and Advanced tabs. Each field is filled through its @Parameter annotation. Optional fields
 * without a default value stay null, while the others fall back to declared defaults such as
 * "localhost", 5672, "/" and "fanout". Only the exchange name lacks @Optional, and only the
 * routing key accepts expressions, so every other value is fixed when the configuration is parsed.
 * The accessors expose these values to connection code, and toString gives a loggable summary that
 * masks the password.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 *
 * Connection parameters
 *
 */
public class RabbitMQConnectionParameters extends AbstractConnectionParameters {

    /**
     * RabbitMQ hostname
     */
    @Parameter
    @Optional(defaultValue = "localhost")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "hostname", description = "RabbitMQ hostname")
    @Placement(
            tab = "Connection",
            order = 1
    )
    private String hostname;

    /**
     * RabbitMQ port
     */
    @Parameter
    @Optional(defaultValue = "5672")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Placement(
        tab = "Connection",
        order = 2
    )
    @Alias(value = "port", description = "RabbitMQ port")
    private Integer port;

    /**
     * Enable Auto recovery
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "auto-recovery-enabled", description = "Enables auto-recovery")
    @Placement(
            tab = "Connection",
            order = 3
    )
    private boolean enableAutoRecovery;

    /**
     * Nio threads count
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "nio-threads-count", description = "NIO thread count")
    @Placement(
            tab = "Connection",
            order = 4
    )
    private Integer nioThreadsCount;

    /**
     * RabbitMQ ignore connection errors
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "ignore-connection-errors", description = "Ignore connection errors. This may result in not connected resource. Better use reconnection strategy.")
    @Placement(
            tab = "Connection",
            order = 5
    )
    private boolean ignoreConnectionErrors;

    /**
     * RabbitMQ user name
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "username", description = "RabbitMQ user name")
    @Placement(
            tab = "TLS",
            order = 1
    )
    private String username;

    /**
     * RabbitMQ user password
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "password", description = "RabbitMQ user password")
    @Placement(
            tab = "TLS",
            order = 2
    )
    @Password
    private String password;

    /**
     * Enable SSL connection
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "use-ssl", description = "Enables SSL conenction")
    @Placement(
            tab = "TLS",
            order = 3
    )
    private boolean useSSL;

    /**
     * RabbitMQ virtual host
     */
    @Parameter
    @Optional(defaultValue = "/")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "virtual-host", description = "RabbitMQ virtual host")
    @Placement(
            tab = "Advanced",
            order = 1
    )
    private String virtualHost;

    /**
     * RabbitMQ queue
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "queue", description = "RabbitMQ queue")
    @Placement(
            tab = "Advanced",
            order = 2
    )
    private String queue;

    /**
     * RabbitMQ exchange name
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "exchange", description = "RabbitMQ exchange name")
    @Placement(
            tab = "Advanced",
            order = 3
    )
    private String exchange;

    /**
     * RabbitMQ exchange type
     */
    @Parameter
    @Optional(defaultValue = "fanout")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "exchange-type", description = "RabbitMQ exchange type")
    @Placement(
            tab = "Advanced",
            order = 4
    )
    private String exchangeType;

    /**
     * RabbitMQ routing key
     */
    @Parameter
    @Optional(defaultValue = "ilm-routing-key")
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "routing-key", description = "RabbitMQ routing key")
    @Placement(
            tab = "Advanced",
            order = 5
    )
    private String routingKey;

    
    /**
     * Falls back to "localhost" when the attribute is left out of the configuration.
     */
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Returns a boxed Integer: the configured default is 5672, but setPort accepts null, so
     * callers that unbox the result should check it first.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Username and password sit on the TLS tab and have no default, so both are null unless they
     * are configured.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the raw password; toString prints five asterisks in its place, so only this getter
     * exposes the value.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Defaults to "/", the RabbitMQ root virtual host.
     */
    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    /**
     * Null when no queue is configured, since the parameter is optional without a default.
     */
    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    /**
     * Defaults to "fanout"; no validation is done here, so the string must already be a RabbitMQ
     * exchange type name.
     */
    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    /**
     * Defaults to true as declared on the field, so auto-recovery is on unless it is switched off.
     */
    public boolean isEnableAutoRecovery() {
        return enableAutoRecovery;
    }

    public void setEnableAutoRecovery(boolean enableAutoRecovery) {
        this.enableAutoRecovery = enableAutoRecovery;
    }

    
    /**
     * Optional with no default, so this returns null unless a thread count is configured; callers
     * must handle null rather than unbox it directly.
     */
    public Integer getNioThreadsCount() {
        return nioThreadsCount;
    }

    public void setNioThreadsCount(Integer nioThreadsCount) {
        this.nioThreadsCount = nioThreadsCount;
    }

    /**
     * Defaults to false, so SSL stays off unless it is enabled explicitly.
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * Defaults to "ilm-routing-key"; unlike every other parameter in this class, it may be given
     * as an expression.
     */
    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    /**
     * Defaults to false; the parameter description warns that enabling it can leave the resource
     * unconnected.
     */
    public boolean isIgnoreConnectionErrors() {
        return ignoreConnectionErrors;
    }

    public void setIgnoreConnectionErrors(boolean ignoreConnectionErrors) {
        this.ignoreConnectionErrors = ignoreConnectionErrors;
    }

    /**
     * Builds a one-line summary of this class's fields in a fixed order and writes "*****" instead
     * of the password so the text can be logged; null fields print as "null", and fields inherited
     * from the parent class are not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RabbitMQConnectionParameters [hostname=");
        builder.append(hostname);
        builder.append(", port=");
        builder.append(port);
        builder.append(", username=");
        builder.append(username);
        builder.append(", password=");
        builder.append("*****");
        builder.append(", useSSL=");
        builder.append(useSSL);
        builder.append(", virtualHost=");
        builder.append(virtualHost);
        builder.append(", queue=");
        builder.append(queue);
        builder.append(", exchange=");
        builder.append(exchange);
        builder.append(", exchangeType=");
        builder.append(exchangeType);
        builder.append(", routingKey=");
        builder.append(routingKey);
        builder.append(", enableAutoRecovery=");
        builder.append(enableAutoRecovery);
        builder.append(", nioThreadsCount=");
        builder.append(nioThreadsCount);
        builder.append(", ignoreConnectionErrors=");
        builder.append(ignoreConnectionErrors);
        builder.append("]");
        return builder.toString();
    }
    

}
