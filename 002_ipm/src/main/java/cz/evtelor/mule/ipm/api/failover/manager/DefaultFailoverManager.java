/*
 * Picks hosts from an ordered list while a concurrent set tracks which are down. getFirst and
 * getNext return the first host that is not down, starting at index 0 or just after the last host
 * returned, wrapping round and remembering the choice in current. hostDown and hostUp change a
 * whole group (else a name) at once and, when notifications are on, tell each registered observer,
 * whose failures are only logged. start schedules testHosts on one daemon thread, and close stops
 * it so start can run again. When no host is up, find fires NO_HOST_AVAILABLE and then throws or
 * returns null.
 */
package cz.evtelor.mule.ipm.api.failover.manager;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.NoHostAvailableException;
import cz.evtelor.mule.ipm.api.failover.FailoverEvent;
import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;
import cz.evtelor.mule.ipm.api.failover.FailoverNotificationObserver;
import cz.evtelor.mule.ipm.api.failover.FailoverTestingStrategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Failover manager over an ordered list of hosts. Once started, its testing strategy checks every
 * host each test interval: a group (else a name) whose hosts all fail goes down, a down one with a
 * host that passes comes back up.
 */
@Alias("default-failover-manager")
public class DefaultFailoverManager implements FailoverManager<FailoverHost> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFailoverManager.class);

    /**
     * The list order is the order find tries hosts in, and downHosts holds only members of this
     * list.
     */
    @Parameter
    @Alias("hosts")
    private List<FailoverHost> hosts;

    @Parameter
    @Alias("testing-strategy")
    private FailoverTestingStrategy<FailoverHost> failoverTestingStrategy;

    /**
     * With a fixed delay the interval runs from the end of one round to the start of the next, so
     * slow host tests lengthen the period.
     */
    @Parameter
    @Optional(defaultValue = "10000")
    @Alias("test-interval")
    @Summary("Milliseconds between two checks of the hosts")
    private long testInterval;

    @Parameter
    @Optional(defaultValue = "true")
    @Alias("notification-enabled")
    private boolean notificationEnabled;

    @Parameter
    @Optional(defaultValue = "true")
    @Alias("exception-on-no-hosts")
    private boolean exceptionOnNoHosts;

    /**
     * A concurrent set, because the tester thread and callers of the unsynchronized hostDown and
     * hostUp change it without a shared lock.
     */
    private final Set<FailoverHost> downHosts = ConcurrentHashMap.newKeySet();
    private final List<FailoverNotificationObserver<FailoverHost>> observers = new CopyOnWriteArrayList<>();
    /**
     * Index of the host find returned last; written only inside the synchronized getFirst and
     * getNext.
     */
    private int current;
    /**
     * Null while stopped; start and close switch it under the instance lock.
     */
    private ScheduledExecutorService tester;

    @Override
    public synchronized FailoverHost getFirst() {
        return find(0);
    }

    @Override
    public synchronized FailoverHost getNext() {
        // Example with three hosts and current 2: find starts at 3, which wraps to index 0, so a
        // host list is cycled rather than ended.
        return find(current + 1);
    }

    /**
     * The first host that is up, looking from index {@code from} on and wrapping round.
     */
    private FailoverHost find(final int from) {
        for (int i = 0; i < hosts.size(); i++) {
            // The modulo wraps the search; with from 3 and three hosts it tries indices 0, 1 and 2
            // in turn.
            int index = (from + i) % hosts.size();
            if (!downHosts.contains(hosts.get(index))) {
                current = index;
                return hosts.get(index);
            }
        }
        // Reached when every host is down, and also for an empty list, where the loop never runs
        // and so never divides by zero.
        fire(FailoverEvent.NO_HOST_AVAILABLE, null);
        if (exceptionOnNoHosts) {
            throw new NoHostAvailableException(ProxyErrorCode.IPM_ANY_007, "No failover host available: " + hosts);
        }
        // Callers must handle null here when exceptionOnNoHosts is false.
        return null;
    }

    @Override
    public void hostDown(final FailoverHost host) {
        boolean changed = false;
        for (FailoverHost h : hosts) {
            // The && short-circuits, so add is tried only for hosts of the same group or name, and
            // changed becomes true if any of them was newly added; with A and B in group g,
            // hostDown(A) marks both.
            changed |= h.isSameGroupOrName(host) && downHosts.add(h);
        }
        if (changed) {
            LOGGER.info("Host down: {}", host);
            fire(FailoverEvent.HOST_DOWN, host);
            // The set holds only list hosts, so equal sizes mean every host is down and the extra
            // event fires once, on the change that took the last host down.
            if (downHosts.size() == hosts.size()) {
                fire(FailoverEvent.NO_HOST_AVAILABLE, null);
            }
        }
    }

    @Override
    public void hostUp(final FailoverHost host) {
        // removeIf clears every host of the group or name and is true only if at least one was
        // down, so repeated hostUp calls fire nothing.
        if (downHosts.removeIf(h -> h.isSameGroupOrName(host))) {
            LOGGER.info("Host up: {}", host);
            fire(FailoverEvent.HOST_UP, host);
        }
    }

    private void fire(final FailoverEvent event, final FailoverHost host) {
        // With notifications off no event reaches observers, but find still throws when no host is
        // available.
        if (notificationEnabled) {
            for (FailoverNotificationObserver<FailoverHost> observer : observers) {
                try {
                    observer.notify(event, this, host);
                } catch (RuntimeException e) {
                    LOGGER.warn("Failover observer " + observer + " failed on " + event, e);
                }
            }
        }
    }

    /**
     * One round of the testing strategy over all hosts. A host is up while any host of its group
     * (else of its name) passes the test.
     */
    private void testHosts() {
        // Every host is tested exactly once per round before any state changes, so one host's
        // result can bring up its whole group.
        Set<FailoverHost> available = new HashSet<>();
        for (FailoverHost host : hosts) {
            if (failoverTestingStrategy.isAvailable(host)) {
                available.add(host);
            }
        }
        for (FailoverHost host : hosts) {
            // A host counts as up when any host that passed shares its group, or its name when it
            // has none.
            boolean up = available.stream().anyMatch(host::isSameGroupOrName);
            // Only changes of state act; since hostDown marks the whole group, later hosts of that
            // group are already down and are skipped.
            if (up && downHosts.contains(host)) {
                hostUp(host);
            } else if (!up && !downHosts.contains(host)) {
                hostDown(host);
            }
        }
    }

    @Override
    public synchronized void start() {
        // A second start while the tester runs does nothing.
        if (tester == null) {
            tester = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "ipm-failover-test");
                // A daemon thread, so the tester never keeps the JVM running on its own.
                thread.setDaemon(true);
                return thread;
            });
            // An initial delay of 0 runs the first round at once.
            tester.scheduleWithFixedDelay(this::testHosts, 0, testInterval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void close() {
        if (tester != null) {
            // shutdownNow interrupts a round in progress, and clearing the field lets a later
            // start build a new executor.
            tester.shutdownNow();
            tester = null;
        }
    }

    @Override
    public FailoverTestingStrategy<FailoverHost> getFailoverTestingStrategy() {
        return failoverTestingStrategy;
    }

    @Override
    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    @Override
    public boolean isExceptionOnNoHosts() {
        return exceptionOnNoHosts;
    }

    @Override
    public void registerObserver(final FailoverNotificationObserver<FailoverHost> observer) {
        // The copy-on-write list lets fire iterate while observers are added or removed; the same
        // observer added twice is notified twice.
        observers.add(observer);
    }

    @Override
    public void unregisterObserver(final FailoverNotificationObserver<FailoverHost> observer) {
        observers.remove(observer);
    }

    @Override
    public String toString() {
        return "DefaultFailoverManager [hosts=" + hosts + ", down=" + downHosts + "]";
    }
}
