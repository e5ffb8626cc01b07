/*
 * Signals a denied request as the module error RATE_EXCEEDED and keeps its RateLimitResult, so an
 * error handler can read the remaining requests and the reset time.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;
import cz.evtelor.mule.itm.api.http.RateLimitResult;

/**
 * Raised with error type RATE_EXCEEDED; carries the rate-limit state of the denied request.
 */
public class RateLimitExceededException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	private final RateLimitResult result;

	/**
	 * Takes no cause, so the base stores null as the cause.
	 */
	public RateLimitExceededException(final ToolBoxModuleErrorCode errorCode, final String message,
			final RateLimitResult result) {
		super(ToolBoxModuleError.RATE_EXCEEDED, errorCode, message);
		this.result = result;
	}

	public RateLimitResult getResult() {
		return result;
	}

}
