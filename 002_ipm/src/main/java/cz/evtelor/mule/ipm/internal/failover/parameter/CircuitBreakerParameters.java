/*
 * Holds the circuit breaker settings that the Mule extension framework fills in from the annotated
 * parameters, and exposes them read-only through getters. Both flags default to true, the four
 * handler strings are optional, and the failover manager has no default.
 */
package cz.evtelor.mule.ipm.internal.failover.parameter;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;

import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Circuit breaker parameters.
 */
public final class CircuitBreakerParameters {

	/**
	 * Defaults to true when omitted and must be given as a literal, since expressions are not
	 * supported.
	 */
	@Parameter
	@Optional(defaultValue = "true")
	@Expression(NOT_SUPPORTED)
	@Alias("enableNotifications")
	@Summary("Enables notification to linked Failover Manager")
	private boolean enableNotifications;

	/**
	 * Defaults to true and, unlike the other flag, may be given as an expression.
	 */
	@Parameter
	@Optional(defaultValue = "true")
	@Expression(SUPPORTED)
	@Alias("enabled")
	@Summary("Disables circuit breaker.")
	private boolean enabled;

	/**
	 * Optional with no default, so it stays null when not configured.
	 */
	@Parameter
	@Optional
	@Expression(NOT_SUPPORTED)
	@Alias("onClose")
	private String onClose;

	@Parameter
	@Optional
	@Alias("onOpen")
	private String onOpen;

	@Parameter
	@Optional
	@Expression(NOT_SUPPORTED)
	@Alias("onHostDown")
	private String onHostDown;

	@Parameter
	@Optional
	@Expression(NOT_SUPPORTED)
	@Alias("onHostUp")
	private String onHostUp;

	/**
	 * Not marked optional, so every configuration must supply a manager.
	 */
	@Parameter
	@Alias("failoverManager")
	private FailoverManager<FailoverHost> failoverManager;

	/**
	 * Each handler getter returns null when that parameter was not set.
	 */
	public String getOnClose() {
		return onClose;
	}

	public String getOnOpen() {
		return onOpen;
	}

	public String getOnHostDown() {
		return onHostDown;
	}

	public String getOnHostUp() {
		return onHostUp;
	}

	public FailoverManager<FailoverHost> getFailoverManager() {
		return failoverManager;
	}

	public boolean isEnableNotifications() {
		return enableNotifications;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
