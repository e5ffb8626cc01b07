package cz.evtelor.mule.ilm.internal.parameter;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.values.OfValues;

/**
 * Base log parameters
 */
public class LogParameters {
    /*
     * Log level
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "level", description = "Log level")
    private String level;
    /*
     * Logger point
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "logger-point", description = "Logger point")
    private String loggerPoint;
    /*
     * User attribute
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "user", description = "User idetification")
    private String user;
    /*
     * Log message 
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "log-message", description = "Message to log")
    private String logMessage;
    /*
     * Custom correlation id
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "custom-correlation-id", description = "Custom correlation id")
    private String customCorrelationId;  
    /*
     * Message type. Can be normal or error. Optional and default is normal.
     */
    @Parameter
    @OfValues(MessageTypeValueProvider.class)
    @Optional(defaultValue = "normal")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "message-type", description = "The message type. Can be normal or error. Optional and default is normal.")
    private String messageType;
    /**
     * @return the level
     */
    public String getLevel() {
        // level is required and not an expression, so it is fixed in the flow definition; it is a
        // free string and is not checked here.
        return level;
    }
    /**
     * @param level the level to set
     */
    public void setLevel(String level) {
        this.level = level;
    }
    /**
     * @return the loggerPoint
     */
    public String getLoggerPoint() {
        // logger-point and log-message are required and may be expressions evaluated per event.
        return loggerPoint;
    }
    /**
     * @param loggerPoint the loggerPoint to set
     */
    public void setLoggerPoint(String loggerPoint) {
        this.loggerPoint = loggerPoint;
    }
    /**
     * @return the user
     */
    public String getUser() {
        // Null when user is omitted, since the parameter is optional without a default.
        return user;
    }
    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }
    /**
     * @return the logMessage
     */
    public String getLogMessage() {
        return logMessage;
    }
    /**
     * @param logMessage the logMessage to set
     */
    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
    /**
     * @return the customCorrelationId
     */
    public String getCustomCorrelationId() {
        // Null when no custom correlation id is given.
        return customCorrelationId;
    }
    /**
     * @param customCorrelationId the customCorrelationId to set
     */
    public void setCustomCorrelationId(String customCorrelationId) {
        this.customCorrelationId = customCorrelationId;
    }
	/**
	 * Only "normal" or "error" are offered, through MessageTypeValueProvider, and the default is
	 * "normal". There is no setter, so only the framework sets it.
	 */
	public String getMessageType() {
		return messageType;
	}
	@Override
	public String toString() {
		// Prints the user and the full log message unmasked.
		StringBuilder builder = new StringBuilder();
		builder.append("LogParameters [level=");
		builder.append(level);
		builder.append(", loggerPoint=");
		builder.append(loggerPoint);
		builder.append(", customCorrelationId=");
		builder.append(customCorrelationId);
		builder.append(", user=");
		builder.append(user);
		builder.append(", logMessage=");
		builder.append(logMessage);
		builder.append(", messageType=");
		builder.append(messageType);
		builder.append("]");
		return builder.toString();
	} 
    
}
