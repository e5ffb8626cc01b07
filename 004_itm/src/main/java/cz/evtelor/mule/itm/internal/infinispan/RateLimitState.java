/*
 * Immutable, serializable snapshot of three long values: a window start, a request count and an
 * evaluation time. They are set once in the constructor and read back through getters or toString.
 */
package cz.evtelor.mule.itm.internal.infinispan;

import java.io.Serializable;

public class RateLimitState implements Serializable {
	/**
	 * Fixed serial version, so serialized instances stay readable as long as the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	private final long windowStart;
    private final long requestCount;
    private final long evaluatedAt;

    public RateLimitState(final long windowStart, final long requestCount, final long evaluatedAt) {
        this.windowStart = windowStart;
        this.requestCount = requestCount;
        this.evaluatedAt = evaluatedAt;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public long getEvaluatedAt() {
        return evaluatedAt;
    }

	/**
	 * Produces, for example, "RateLimitState [windowStart=5, requestCount=2, evaluatedAt=7]" for
	 * the values 5, 2 and 7.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RateLimitState [windowStart=");
		builder.append(windowStart);
		builder.append(", requestCount=");
		builder.append(requestCount);
		builder.append(", evaluatedAt=");
		builder.append(evaluatedAt);
		builder.append("]");
		return builder.toString();
	}

    
}
