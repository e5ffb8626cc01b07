/*
 * Enforces a per-key request limit. The enforce operation validates its inputs, converts the
 * period to milliseconds, builds a namespaced counter key and asks the configuration's
 * RateLimitDelegate for a permit. A denied permit becomes a RateLimitExceededException that
 * carries the result, and configuration failures become INVALID_CONFIGURATION errors. Other
 * runtime failures from the backend get an allow-all result when fail-open is set and are reported
 * as UNAVAILABLE otherwise. Validation must come before period conversion and key building,
 * because those helpers unbox and dereference the parameters without null checks.
 */
package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;
import cz.evtelor.mule.itm.api.exception.RateLimitConfigurationException;
import cz.evtelor.mule.itm.api.exception.RateLimitExceededException;
import cz.evtelor.mule.itm.api.http.RateLimitResult;
import cz.evtelor.mule.itm.internal.config.RateLimitConfiguration;
import cz.evtelor.mule.itm.internal.error.RateLimitErrorTypeProvider;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;

public class RateLimitOperations {

	@Alias("enforce")
	@Throws(RateLimitErrorTypeProvider.class)
	public RateLimitResult enforce(@Config final RateLimitConfiguration config,

			@Expression(ExpressionSupport.SUPPORTED) @Alias("application-name") @DisplayName("Application name") @Summary("Name of the Mule application used to isolate rate-limit counters between applications.") final String applicationName,

			@Expression(ExpressionSupport.SUPPORTED) @Alias("flow-name") @DisplayName("Flow name") @Summary("Name of the Mule flow for which the rate limit is applied.") final String flowName,

			@Expression(ExpressionSupport.SUPPORTED) @DisplayName("Rate limit key") @Summary("Identifier used for rate limiting, for example client ID, API key, username, or IP address.") final String key,

			@Expression(ExpressionSupport.SUPPORTED) @DisplayName("Request limit") @Summary("Maximum number of requests allowed during one rate-limit period.") final Integer limit,

			@Expression(ExpressionSupport.SUPPORTED) @DisplayName("Period") @Summary("Length of the rate-limit time window.") final Long period,

			@Expression(ExpressionSupport.SUPPORTED) @Alias("period-unit") @DisplayName("Period unit") @Summary("Time unit used for the rate-limit period.") @Optional(defaultValue = "SECONDS") final TimeUnit periodUnit,

			@Expression(ExpressionSupport.SUPPORTED) @Optional(defaultValue = "true") @Alias("fail-open") @DisplayName("Fail open") @Summary("When enabled, requests are allowed if the rate-limit backend is unavailable.") final boolean failOpen) {

		// Runs first so the later steps never see a null or non-positive value; each failure is a
		// ModuleException thrown before the delegate is called.
		validate(applicationName, flowName, key, limit, period, periodUnit);

		final long periodMillis = toPeriodMillis(period, periodUnit);

		// Limit and period are part of the key, so changing either starts a fresh counter rather
		// than reusing one counted under other settings.
		final String rateLimitKey = createRateLimitKey(applicationName, flowName, key,
				limit.intValue(), periodMillis);

		try {
			final RateLimitResult result = config.getRateLimitDelegate().acquire(rateLimitKey,
					limit.intValue(), periodMillis);

			if (!result.isAllowed()) {
				// The exception carries the denied result, so its remaining and reset values
				// travel with the error code.
				throw new RateLimitExceededException(ToolBoxModuleErrorCode.ITM_RATE_001,
						"Rate limit exceeded for flow '" + flowName + "' and key '" + key + "'",
						result);
			}

			return result;

		} catch (final ModuleException e) {
			// ModuleException is itself a RuntimeException, so it is rethrown here before the last
			// branch could turn it into a fail-open result.
			throw e;

		} catch (final RateLimitConfigurationException e) {
			// Cache definition failures count as misconfiguration and are never hidden by
			// fail-open.
			throw new ModuleException(e.getMessage(), ToolBoxModuleError.INVALID_CONFIGURATION, e);

		} catch (final RuntimeException e) {
			if (failOpen) {
				// The fail-open answer is allowed, with the full limit remaining and the whole
				// period as the reset time. For example, limit 100 over 60 s gives remaining 100
				// and reset 60000.
				return new RateLimitResult(true, limit.intValue(), limit.intValue(), periodMillis);
			}

			throw new ModuleException(
					"Unable to evaluate rate limit for flow '" + flowName + "' and key '" + key
							+ "'",
					ToolBoxModuleError.UNAVAILABLE, e);
		}
	}

	/**
	 * Expects validate to have run: a null period would fail during unboxing, and a null unit
	 * would fail on the toMillis call.
	 */
	private long toPeriodMillis(final long period, final TimeUnit periodUnit) {
		final long periodMillis;

		try {
			// Example: 5 MINUTES is 5 × 60000 = 300000 ms. multiplyExact throws on overflow rather
			// than wrapping. A sub-millisecond unit converts the whole period, which cannot overflow.
			periodMillis = periodUnit.toMillis(1L) > 0L ? Math.multiplyExact(period, periodUnit.toMillis(1L))
					: periodUnit.toMillis(period);
		} catch (final ArithmeticException e) {
			throw new ModuleException("Rate limit period is too large", ToolBoxModuleError.INVALID_CONFIGURATION, e);
		}

		// A period under one millisecond rounds to zero: 500 MICROSECONDS gives 0 ms and is
		// rejected here.
		if (periodMillis <= 0L) {
			throw new ModuleException("Rate limit period must be at least 1 millisecond",
					ToolBoxModuleError.INVALID_CONFIGURATION);
		}

		return periodMillis;
	}

	private void validate(final String applicationName, final String flowName, final String key,
			final Integer limit, final Long period, final TimeUnit periodUnit) {
		if (isBlank(applicationName)) {
			throw invalid("Application name must not be empty");
		}

		if (isBlank(flowName)) {
			throw invalid("Flow name must not be empty");
		}

		if (isBlank(key)) {
			throw invalid("Rate limit key must not be empty");
		}

		if (limit == null || limit <= 0) {
			throw invalid("Rate limit must be greater than zero");
		}

		if (period == null || period <= 0) {
			throw invalid("Rate limit period must be greater than zero");
		}

		if (periodUnit == null) {
			throw invalid("Rate limit period unit must not be null");
		}
	}

	private ModuleException invalid(final String message) {
		return new ModuleException(message, ToolBoxModuleError.INVALID_CONFIGURATION);
	}

	private String createRateLimitKey(final String applicationName, final String flowName,
			final String key, final long limit, final long periodMillis) {

		return "ratelimit" + ":" +

				sanitize(applicationName) + ":" +

				sanitize(flowName) + ":" +

				sanitize(key) + ":" +

				limit + ":" +

				periodMillis;
	}

	private String sanitize(final String value) {
		// Trims the value, then replaces each character outside letters, digits, underscore, dot
		// and hyphen with an underscore. A colon inside a value therefore cannot add a key
		// separator, and ' key ' and 'key' map to the same counter.
		return value.trim().replaceAll("[^a-zA-Z0-9_.-]", "_");
	}

	private boolean isBlank(final String value) {
		return value == null || value.trim().isEmpty();
	}
}
