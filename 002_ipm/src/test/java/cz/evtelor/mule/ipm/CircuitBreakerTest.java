/*
 * Drives the circuit-breaker operation over a failover manager whose single host is a loopback
 * port tested by ping, so opening and closing a ServerSocket on that port takes the host up and
 * down. Handler flows registered by name on the host record each CircuitBreakerAttributes event
 * they receive, as "flow:EVENT". The route helper shows whether the breaker runs its route or
 * refuses it.
 */
package cz.evtelor.mule.ipm;

import static cz.evtelor.mule.ipm.FailoverTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.evtelor.mule.ipm.api.error.ProxyModuleError;
import cz.evtelor.mule.ipm.api.exception.CircuitOpenException;
import cz.evtelor.mule.ipm.api.exception.InitializationException;
import cz.evtelor.mule.ipm.api.failover.CircuitBreakerAttributes;
import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.manager.DefaultFailoverManager;
import cz.evtelor.mule.ipm.api.failover.strategy.PingTestingStrategy;
import cz.evtelor.mule.ipm.internal.failover.CircuitBreakerRoute;
import cz.evtelor.mule.ipm.internal.failover.operation.CircuitBreaker;
import cz.evtelor.stubs.host.HostChain;
import cz.evtelor.stubs.host.HostFlow;
import cz.evtelor.stubs.host.RouterCompletionCallbackRecorder;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.route.Route;

class CircuitBreakerTest extends IpmTestSupport {

    private DefaultFailoverManager manager(final int port) {
        FailoverHost host = create(FailoverHost.class, "hostname", "127.0.0.1", "port", port);
        return create(DefaultFailoverManager.class, "hosts", List.of(host), "testing-strategy", new PingTestingStrategy(200),
                "test-interval", 20);
    }

    /** Runs the breaker round a route whose chain turns any input into "routed". */
    private static Object route(final CircuitBreaker breaker) throws Exception {
        CircuitBreakerRoute route = new CircuitBreakerRoute();
        // The chain lives in a field declared by Route itself, so the lookup is made on Route
        // rather than on CircuitBreakerRoute, and setAccessible is needed to write it.
        Field chain = Route.class.getDeclaredField("processors");
        chain.setAccessible(true);
        chain.set(route, new HostChain(Result.builder().output("in").build(), r -> Result.builder().output("routed").build()));
        // The recorder captures what the breaker hands to the router callback; a refusal instead
        // reaches the caller as a CircuitOpenException thrown from this helper.
        RouterCompletionCallbackRecorder callback = new RouterCompletionCallbackRecorder();
        breaker.circuitBreaker(route, callback);
        return callback.getResult().getOutput();
    }

    @Test
    void noHostAvailableOpensTheCircuitAndHostUpClosesIt() throws Exception {
        // Copy-on-write so the test can poll and compare the list while handler flows may still be
        // adding to it.
        List<String> handled = new CopyOnWriteArrayList<>();
        for (String flow : List.of("opened", "closed", "down", "up")) {
            host.register(flow, HostFlow.of(flow, event -> handled.add(
                    flow + ":" + ((CircuitBreakerAttributes) event.getMessage().getAttributes().getValue()).getEvent())));
        }
        // Port 0 picks a free port on loopback with a backlog of 50; its number is kept so the
        // same port can be listened on again later.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        CircuitBreaker breaker = create(CircuitBreaker.class, "failoverManager", manager(port), "onOpen", "opened",
                "onClose", "closed", "onHostDown", "down", "onHostUp", "up");
        assertEquals("routed", route(breaker));

        // Closing the socket makes pings fail: the breaker is expected to report HOST_DOWN and
        // then open with NO_HOST_AVAILABLE, as the ordered list below records.
        server.close();
        await(() -> handled.contains("opened:NO_HOST_AVAILABLE"));
        assertEquals(ProxyModuleError.CIRCUIT_OPEN, assertThrows(CircuitOpenException.class, () -> route(breaker)).getType());

        // Listening again on the same port brings the host back, which should fire HOST_UP to the
        // up flow and then close the circuit.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try {
            await(() -> handled.contains("closed:HOST_UP"));
            // The order is exact: each event reaches its own flow, down precedes opened, and up
            // precedes closed.
            assertEquals(List.of("down:HOST_DOWN", "opened:NO_HOST_AVAILABLE", "up:HOST_UP", "closed:HOST_UP"), handled);
            assertEquals("routed", route(breaker));
        } finally {
            server.close();
        }
    }

    @Test
    void aDisabledBreakerAlwaysRunsTheRouteAndAMissingHandlerFlowStopsTheStart() throws Exception {
        // The manager points at a port from freePort on which the test opens no socket, and the
        // pause gives its tests time to run; a disabled breaker must still run the route.
        CircuitBreaker disabled = create(CircuitBreaker.class, "failoverManager", manager(freePort()), "enabled", false);
        Thread.sleep(200);
        assertEquals("routed", route(disabled));
        // Naming a handler flow that is not registered on the host fails the breaker's creation
        // itself, not a later call.
        assertThrows(InitializationException.class,
                () -> create(CircuitBreaker.class, "failoverManager", manager(freePort()), "onOpen", "noSuchFlow"));
    }
}
