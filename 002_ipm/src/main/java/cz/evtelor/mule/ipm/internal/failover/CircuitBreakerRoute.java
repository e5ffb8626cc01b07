/*
 * Inner route of the circuit-breaker operation; it adds nothing to Route.
 */
package cz.evtelor.mule.ipm.internal.failover;

import org.mule.runtime.extension.api.runtime.route.Route;

public class CircuitBreakerRoute extends Route {

}
