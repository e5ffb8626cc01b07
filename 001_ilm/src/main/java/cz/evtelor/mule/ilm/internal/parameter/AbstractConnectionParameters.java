/*
 * Base for connection parameter sets. It gives each set a 'disabled' switch that can be set per
 * connection, or forced on for all of them by the ilm.logging.disabled system property.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Abstract parameters for a connection.
 */
public abstract class AbstractConnectionParameters {
    
	/*
     * Disable application connection. No real processing.
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "disabled", description = "Disable real connections")
    @Placement(tab="Connection", order = 1)
    private boolean disabled;
    /*
     * Logging disabled by system property
     */
    private boolean loggingDisabled;
	/**
	 * Default constructor
	 */
	public AbstractConnectionParameters() {
		// Only the property's presence counts: any value, even 'false', disables. It is read once,
		// when the object is constructed.
		if (System.getProperty("ilm.logging.disabled") != null) {
			loggingDisabled = true;
		}
	}

    
	public boolean isDisabled() {
	    // setDisabled cannot clear a disable that comes from the system property.
	    return disabled || loggingDisabled;
	}


	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
