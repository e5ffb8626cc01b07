/*
 * Holds one key/value pair that Mule binds from configuration, with both attributes taken
 * literally and never evaluated as expressions. Equality and hashing use both fields, so pairs
 * with the same key and value match inside sets and in the list comparison done by
 * PersistenceParameters.equals.
 */
package cz.evtelor.mule.ilm.api.persistence;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The parameter for the given persistence class.
 * 
 */
public class LogPersistenceParameter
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
	public LogPersistenceParameter()
	{
		super();
	}
	
	public LogPersistenceParameter(String key, String value)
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
		if (obj instanceof LogPersistenceParameter)
		{
			LogPersistenceParameter parameter = (LogPersistenceParameter) obj;
			// Objects.equals treats null as equal to null, so two pairs with unset fields are
			// equal and hash alike.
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
		sb.append("LogPersistenceParameter [key=").append(key).append(", value=").append(value).append("]");
		return sb.toString();
	}
}
