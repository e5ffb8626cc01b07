/*
 * Describes one log persistence strategy as configured in the extension: the name of the class to
 * use, an upper bound on its queue, and a list of key/value parameters. Mule fills the three
 * fields from the XML element with this alias. That element can only be nested, never defined at
 * top level, and its attributes are literal values rather than expressions. Equality and hashing
 * cover all three fields, so two configurations match only when the class name, the queue size and
 * the ordered parameter list are all equal.
 */
package cz.evtelor.mule.ilm.api.persistence;

import java.util.List;
import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * The log persistence strategy configuration object.
 * 
 * 
 */
@TypeDsl(allowTopLevelDefinition = false)
@Alias(value = "log-persistence-strategy")
public class PersistenceParameters
{
	/**
	 * The persistence class.
	 */
	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "class",  description = "The Java class which implements cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy")
	@Placement(tab = "Advanced")
	private String clazz;

	/**
	 * Maximum log handler queue size. Defaults to 10000.
	 */
	@Parameter 
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Optional(defaultValue = "10000")
	@Alias(value = "max-queue-size",  description = "The maximum queue size. Defaults to 10000")
	@Placement(tab = "Advanced")
	private Integer maxQueueSize;
	
	/**
	 * Configured persistence parameters.
	 */
	@Parameter
	@Optional
	@NullSafe
	@Placement(tab = "Advanced")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "log-persistence-parameters")
	private List<LogPersistenceParameter> parameters;

	public String getClazz()
	{
		return clazz;
	}

	/**
	 * Returns a boxed Integer; when the attribute is omitted, the declared default of 10000
	 * applies.
	 */
	public Integer getMaxQueueSize()
	{
		return maxQueueSize;
	}

	public List<LogPersistenceParameter> getParameters()
	{
		// Because of @NullSafe, an omitted parameter list is supplied as an empty list instead of
		// null.
		return parameters;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PersistenceParameters [clazz=").append(clazz).append(", maxQueueSize=").append(maxQueueSize).append(", parameters=").append(parameters).append("]");
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(clazz, maxQueueSize, parameters);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Comparing runtime classes instead of using instanceof means a subclass instance never
		// equals a plain PersistenceParameters, which keeps equals symmetric between the two.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PersistenceParameters other = (PersistenceParameters) obj;
		return Objects.equals(clazz, other.clazz) && Objects.equals(maxQueueSize, other.maxQueueSize) && Objects.equals(parameters, other.parameters);
	}
}
