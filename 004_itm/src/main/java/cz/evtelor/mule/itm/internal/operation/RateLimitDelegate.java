/*
 * Contract for granting or denying one request against a keyed, time-windowed request limit.
 */
package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.http.RateLimitResult;

public interface RateLimitDelegate {

	RateLimitResult acquire(String key, long limit, long periodMillis);
}
