/*
 * Holds one key/value pair of post processor configuration, bound by Mule from literal attribute
 * values. Equality and hashing use both fields, so pairs with the same key and value are
 * interchangeable in sets and list comparisons.
 */
package cz.evtelor.mule.ilm.api.processor;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The parameter for the given post processor class.
 * 
 */
public class LogProcessorParameter
{
	@Parameter
	@Alias("key")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	private String key;

	@Parameter
	@Alias("value")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	private String value;
	
	/**
	 * Leaves key and value null until they are populated.
	 */
	public LogProcessorParameter()
	{
		super();
	}
	
	public LogProcessorParameter(String key, String value)
	{
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof LogProcessorParameter)
		{
			LogProcessorParameter parameter = (LogProcessorParameter) obj;
			// Objects.equals makes null match null, so two pairs with unset fields are equal and
			// hash alike.
			return Objects.equals(key, parameter.key) && Objects.equals(value, parameter.value);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(key, value);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("LogHandlerParameter [key=").append(key).append(", value=").append(value).append("]");
		return sb.toString();
	}
}
