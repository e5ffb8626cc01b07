package cz.evtelor.mule.itm.api.http;

import java.io.Serializable;

/**
 * Outcome of a rate-limit check: whether the request is allowed, the requests left in the window,
 * the limit and the milliseconds until the window resets.
 */
public class RateLimitResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean allowed;
	private final long remaining;
	private final long limit;
	private final long reset;

	public RateLimitResult(final boolean allowed, final long remaining, final long limit, final long reset) {
		this.allowed = allowed;
		this.remaining = remaining;
		this.limit = limit;
		this.reset = reset;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public long getRemaining() {
		return remaining;
	}

	public long getLimit() {
		return limit;
	}

	public long getReset() {
		return reset;
	}

	@Override
	public String toString() {
		return "RateLimitResult [allowed=" + allowed + ", remaining=" + remaining + ", limit=" + limit + ", reset="
				+ reset + "]";
	}
}
