/*
 * Describes one log post processor in configuration: the name of its implementing class and an
 * optional list of key/value parameters. Both are given as literal values and may appear only
 * nested, not at top level. Unlike PersistenceParameters, it defines no equals or hashCode, so two
 * instances compare by identity.
 */
package cz.evtelor.mule.ilm.api.processor;

import java.util.List;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * The log postprocessor configuration parameters.
 * 
 * 
 */
@TypeDsl(allowTopLevelDefinition = false)
@Alias(value = "log-post-processor")
public class LogPostProcessorParameters
{
	/**
	 * The post processor class.
	 */
	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "class",  description = "The Java class which implements cz.evtelor.mule.ilm.api.processor.LogPostProcessor")
	@Placement(tab = "Advanced")
	private String clazz;

	/**
	 * Configured post processor parameters.
	 */
	@Parameter
	@Optional
	@NullSafe
	@Placement(tab = "Advanced")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "log-post-processor-parameters")
	private List<LogProcessorParameter> parameters;

	public String getClazz()
	{
		return clazz;
	}

	public List<LogProcessorParameter> getParameters()
	{
		// With @NullSafe, an omitted parameter list arrives as an empty list rather than null.
		return parameters;
	}

	@Override
	public String toString()
	{
		// The parameter list is printed through each element's own toString.
		StringBuilder sb = new StringBuilder();
		sb.append("LogPostProcessorParameters [clazz=").append(clazz).append(", parameters=").append(parameters).append("]");
		return sb.toString();
	}
}
