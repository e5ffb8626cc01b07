package cz.evtelor.mule.ilm.api.rabbitmq;

import cz.evtelor.mule.ilm.api.AbstractLoggingModuleAttributes;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class RabbitmqLoggingModuleAttributes extends AbstractLoggingModuleAttributes
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only in the constructor, so the attributes cannot change after creation.
	 */
	@Parameter
	private final String usedExchange;
	
	@Parameter
	private final String usedRoutingKey;
		
	/**
	 * Records the exchange and routing key the message was sent with. Only null and the written
	 * length go to the superclass, and toString reads the error state back from there.
	 */
	public RabbitmqLoggingModuleAttributes(String usedExchange, String usedRoutingKey, long writtenLength)
	{
		super(null, writtenLength);

		this.usedExchange = usedExchange;
		this.usedRoutingKey = usedRoutingKey;
	}

	/**
	 * The exchange name used for the message.
	 * 
	 * @return the usedExchange The exchange name used for the message
	 */
	public final String getUsedExchange()
	{
		return usedExchange;
	}

	/**
	 * The routing key used for the message.
	 * 
	 * @return the usedRoutingKey The routing key used for the message
	 */
	public final String getUsedRoutingKey()
	{
		return usedRoutingKey;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("RabbitmqLoggingModuleAttributes [");
		sb.append("writtenLength=").append(getWrittenLength()).append(", ");
		sb.append("usedExchange=").append(usedExchange).append(", ");
		sb.append("usedRoutingKey=").append(usedRoutingKey).append(", ");
		sb.append("hasError=").append(hasError()).append(", ");
		sb.append("exception=").append(getException()).append(", ");
		sb.append("errorMessage=").append(getErrorMessage()).append("]");
		return sb.toString();
	}
}
