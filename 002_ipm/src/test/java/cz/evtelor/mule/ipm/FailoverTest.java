/*
 * Checks how the default failover manager picks hosts as their tests pass or fail, seen through
 * the get-failover-host operation, the module function and the manager directly. Hosts are either
 * loopback ports tested by ping, brought down and up by closing and reopening a ServerSocket, or
 * any ports tested by a lambda that fails hosts whose name is in a set. Testing runs in the
 * background, so results are checked with await, which polls a condition. The operation is also
 * checked for its error types and for counting each call against the licence helper.
 */
package cz.evtelor.mule.ipm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import cz.evtelor.mule.ipm.api.error.ProxyModuleError;
import cz.evtelor.mule.ipm.api.exception.GenericProxyException;
import cz.evtelor.mule.ipm.api.exception.NoHostAvailableException;
import cz.evtelor.mule.ipm.api.failover.FailoverEvent;
import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverTestingStrategy;
import cz.evtelor.mule.ipm.api.failover.manager.DefaultFailoverManager;
import cz.evtelor.mule.ipm.api.failover.strategy.PingTestingStrategy;
import cz.evtelor.mule.ipm.internal.failover.config.FailoverConfig;
import cz.evtelor.mule.ipm.internal.failover.operation.GetFailoverHostOperation;
import cz.evtelor.mule.ipm.internal.function.ModuleFunctions;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.stubs.host.CompletionCallbackRecorder;
import cz.evtelor.stubs.host.MuleHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class FailoverTest extends IpmTestSupport {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Name and group may be null; per the group test, a group goes down only when all its hosts
     * fail.
     */
    private FailoverHost host(final String name, final String group, final int port) {
        return create(FailoverHost.class, "name", name, "group", group, "hostname", "127.0.0.1", "port", port);
    }

    /**
     * Hosts are tested again at a test interval of 20, and list order sets preference;
     * exceptionOnNoHosts chooses whether having no host up is an error or a null result.
     */
    private DefaultFailoverManager manager(final boolean exceptionOnNoHosts, final FailoverTestingStrategy<FailoverHost> strategy,
                                           final FailoverHost... hosts) {
        return create(DefaultFailoverManager.class, "hosts", List.of(hosts), "testing-strategy", strategy, "test-interval", 20,
                "exception-on-no-hosts", exceptionOnNoHosts);
    }

    /**
     * Runs the operation once and returns its recorder, which holds either a result whose output
     * is the chosen host or an error.
     */
    private CompletionCallbackRecorder<FailoverHost, Void> get(final FailoverConfig config, final boolean ignoreExceptions) {
        CompletionCallbackRecorder<FailoverHost, Void> callback = new CompletionCallbackRecorder<>();
        create(GetFailoverHostOperation.class).getFailoverHost(config, ignoreExceptions, callback);
        return callback;
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, then asserts one final check,
     * so a condition that turns true on the last poll still passes. The circuit-breaker test
     * imports it statically.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    @Test
    void getFailoverHostFollowsPingAsHostsGoDownAndUp() throws Exception {
        // The first port is kept so that the same port can be reopened after the host has gone
        // down.
        ServerSocket first = new ServerSocket(0, 50, LOOPBACK);
        int firstPort = first.getLocalPort();
        try (ServerSocket second = new ServerSocket(0, 50, LOOPBACK)) {
            FailoverHost one = host(null, null, firstPort);
            FailoverHost two = host(null, null, second.getLocalPort());
            FailoverConfig config = create(FailoverConfig.class, "failover-manager",
                    manager(true, new PingTestingStrategy(200), one, two));
            // With both hosts reachable, the first listed host wins.
            assertEquals(one, get(config, false).getResult().getOutput());

            first.close();
            // Pings run in the background, so the test waits until the closed first host is passed
            // over in favour of two.
            await(() -> two.equals(get(config, false).getResult().getOutput()));
            // The module function reads the same manager and must agree with the operation.
            assertEquals(two, new ModuleFunctions().getFailoverHost(config.getFailoverManager()));

            // Reopening the first port makes host one reachable and preferred again; first is
            // reassigned so the finally block closes this new socket.
            first = new ServerSocket(firstPort, 50, LOOPBACK);
            await(() -> one.equals(get(config, false).getResult().getOutput()));
        } finally {
            first.close();
        }
    }

    @Test
    void groupsGoDownWhenAllTheirHostsFailAndGetNextSkipsThem() throws Exception {
        Set<String> failing = ConcurrentHashMap.newKeySet();
        // Ports do not matter here, because the lambda strategy decides up or down by name alone:
        // a and b form group g, while c and d have no group.
        FailoverHost a = host("a", "g", 1), b = host("b", "g", 2), c = host("c", null, 3), d = host("d", null, 4);
        DefaultFailoverManager manager = manager(true, h -> !failing.contains(h.getName()), a, b, c, d);
        List<FailoverEvent> events = new CopyOnWriteArrayList<>();
        manager.registerObserver((event, m, h) -> events.add(event));
        assertEquals(a, manager.getFirst());
        // getNext moves from the first host to the next in list order.
        assertEquals(b, manager.getNext());

        failing.add("a");
        // With only a failing, the pause lets several intervals pass, yet a stays first because
        // its group still has b up.
        Thread.sleep(100);
        assertEquals(a, manager.getFirst());
        failing.add("b");
        // Once both members of g fail, the group is down and c, the first ungrouped host, becomes
        // first.
        await(() -> manager.getFirst() == c);
        assertEquals(d, manager.getNext());
        // getNext cycles among the hosts still up: after d it wraps back to c.
        assertEquals(c, manager.getNext());

        failing.addAll(Set.of("c", "d"));
        await(() -> events.contains(FailoverEvent.NO_HOST_AVAILABLE));
        // With every host failing, the observer has seen NO_HOST_AVAILABLE, and because
        // exceptionOnNoHosts is true, getNext throws.
        assertThrows(NoHostAvailableException.class, manager::getNext);

        failing.remove("b");
        await(() -> events.contains(FailoverEvent.HOST_UP));
        // b alone coming back brings group g up, and getFirst returns a again even though the
        // failing set still holds a.
        assertEquals(a, manager.getFirst());
    }

    @Test
    void noHostAvailableIsAnErrorUnlessIgnoredOrTurnedOff() throws Exception {
        int closedPort = freePort();
        FailoverConfig throwing = create(FailoverConfig.class, "failover-manager",
                manager(true, new PingTestingStrategy(200), host(null, null, closedPort)));
        // Nothing listens on the closed port, but the first pings may not have run yet, so the
        // test waits until the operation reports an error.
        await(() -> get(throwing, false).getError() != null);
        GenericProxyException error = assertInstanceOf(NoHostAvailableException.class, get(throwing, false).getError());
        assertEquals(ProxyModuleError.NO_HOST_AVAILABLE, error.getType());
        // ignoreExceptions turns the same state into a success with null output.
        CompletionCallbackRecorder<FailoverHost, Void> ignored = get(throwing, true);
        assertNull(ignored.getError());
        assertNull(ignored.getResult().getOutput());

        FailoverConfig quiet = create(FailoverConfig.class, "failover-manager",
                manager(false, new PingTestingStrategy(200), host(null, null, closedPort)));
        // With exceptionOnNoHosts false, the manager yields null instead of an error, even though
        // ignoreExceptions is false.
        await(() -> get(quiet, false).getResult().getOutput() == null);
        assertNull(get(quiet, false).getError());
    }

    @Test
    void eachCallCountsAgainstTheLicenceAndIsRefusedWithoutOne() throws Exception {
        // A strategy that always passes keeps the host up, so each call reaches the licence check.
        FailoverConfig config = create(FailoverConfig.class, "failover-manager",
                manager(true, h -> true, host(null, null, 1)));
        get(config, false);
        // licenseHelper is a mock, so verify can count the single incCall.
        verify(licenseHelper, times(1)).incCall();

        // Licence failures are thrown from the operation call itself rather than passed to the
        // callback, hence assertThrows around get; each exception maps to its own error type.
        doThrow(new MaxCallsReachedException("limit")).when(licenseHelper).incCall();
        assertEquals(ProxyModuleError.MAX_CALLS_REACHED,
                assertThrows(GenericProxyException.class, () -> get(config, false)).getType());
        doThrow(new LicenseManagementException("none")).when(licenseHelper).incCall();
        assertEquals(ProxyModuleError.NO_LICENSE,
                assertThrows(GenericProxyException.class, () -> get(config, false)).getType());
    }

    @Test
    void theModuleDoesNotStartWithoutALicence() {
        // A host started under this name without a licence must refuse to start;
        // try-with-resources closes it either way.
        try (MuleHost unlicensed = new MuleHost("ipm-unlicensed")) {
            assertThrows(RuntimeException.class, unlicensed::start);
        }
    }
}
