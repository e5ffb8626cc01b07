/*
 * Router operation that runs a flow's inner route only while a circuit is closed, where the
 * circuit is opened and closed by failover manager events rather than by counting failures. Start
 * registers this component as an observer and closes the circuit; stop unregisters it and opens
 * the circuit. Notifications go through notify to handleEvent, which moves the state and runs
 * optional handler flows resolved by name in initialise. The state is read and written under a
 * fair lock.
 */
package cz.evtelor.mule.ipm.internal.failover.operation;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.CircuitOpenException;
import cz.evtelor.mule.ipm.api.exception.InitializationException;
import cz.evtelor.mule.ipm.api.failover.CircuitBreakerAttributes;
import cz.evtelor.mule.ipm.api.failover.FailoverEvent;
import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;
import cz.evtelor.mule.ipm.api.failover.FailoverNotificationObserver;
import cz.evtelor.mule.ipm.internal.AbstractOperation;
import cz.evtelor.mule.ipm.internal.error.FailoverErrorTypeProvider;
import cz.evtelor.mule.ipm.internal.failover.CircuitBreakerRoute;
import cz.evtelor.mule.ipm.internal.failover.parameter.CircuitBreakerParameters;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.execution.InputEvent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.process.RouterCompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreaker extends AbstractOperation implements FailoverNotificationObserver, Initialisable, Startable,
        Stoppable {

    private static final Logger logger = LoggerFactory.getLogger(CircuitBreaker.class);

    @Inject
    private Registry registry;

    /**
     * Null until start runs; start sets CLOSED, stop sets OPEN, and handleEvent switches between
     * them through setState.
     */
    private CircuitState state;
    /**
     * Each handler flow stays null when its name is not configured, and executeHandler then skips
     * it.
     */
    private Flow onCloseFlow;
    private Flow onOpenFlow;
    private Flow onHostUpFlow;
    private Flow onHostDownFlow;
    /**
     * Fair lock guarding the state in getState and setState, granted to waiting threads in arrival
     * order.
     */
    private final ReentrantLock lock;

    public CircuitBreaker() {
        this.lock = new ReentrantLock(true);
    }

    /**
     * Supplies the enabled flag, the failover manager and the four optional handler flow names.
     */
    @ParameterGroup(name = "Circuit Breaker Parameters")
    private CircuitBreakerParameters parameters;

    /**
     * When enabled with the circuit open, fails at once with a circuit-open error and never runs
     * the route; otherwise runs the inner chain and hands its result or error to the callback.
     * When disabled, the state is ignored, so the route runs even after stop has opened the
     * circuit.
     */
    @Throws(FailoverErrorTypeProvider.class)
    @Alias("circuit-breaker")
    public void circuitBreaker(@Alias("route") final CircuitBreakerRoute route, final RouterCompletionCallback callback) {
        beforeOperation();
        if (parameters.isEnabled()) {
            logger.debug("Using failover manager: {}", parameters.getFailoverManager());
            logger.debug("Circuit breaker state: {}", getState());
            // This only reads the state; failures of the route itself never change it.
            if (CircuitState.OPEN.equals(getState())) {
                throw new CircuitOpenException(ProxyErrorCode.IPM_ANY_010,
                        "Circuit breaker is open. This means that the inner route is not available right now, please try later.");
            }

            // Continue with the flow
            route.getChain().process(callback::success, (e, result) -> callback.error(e));
        } else {
            // Continue with the flow without circuit breaker capabilities
            route.getChain().process(callback::success, (e, result) -> callback.error(e));
        }
    }

    /**
     * Resolves each configured handler name to a flow in the artifact registry, in the order
     * close, open, host down, host up. The first name with no entry aborts initialisation with
     * IPM_ANY_009; an entry that is not a Flow fails the cast.
     */
    @Override
    public void initialise() throws InitialisationException {
        if (parameters.getOnClose() != null) {
            Optional<Object> optional = registry.lookupByName(parameters.getOnClose());
            if (!optional.isPresent()) {
                throw new InitializationException(ProxyErrorCode.IPM_ANY_009,
                        MessageFormat.format("onClose handler flow not found: {0}", parameters.getOnClose()));
            }
            onCloseFlow = (Flow) optional.get();
        }

        if (parameters.getOnOpen() != null) {
            Optional<Object> optional = registry.lookupByName(parameters.getOnOpen());
            if (!optional.isPresent()) {
                throw new InitializationException(ProxyErrorCode.IPM_ANY_009,
                        MessageFormat.format("onOpen handler flow not found: {0}", parameters.getOnOpen()));
            }
            onOpenFlow = (Flow) optional.get();
        }

        if (parameters.getOnHostDown() != null) {
            Optional<Object> optional = registry.lookupByName(parameters.getOnHostDown());
            if (!optional.isPresent()) {
                throw new InitializationException(ProxyErrorCode.IPM_ANY_009,
                        MessageFormat.format("onHostDown handler flow not found: {0}", parameters.getOnHostDown()));
            }
            onHostDownFlow = (Flow) optional.get();
        }

        if (parameters.getOnHostUp() != null) {
            Optional<Object> optional = registry.lookupByName(parameters.getOnHostUp());
            if (!optional.isPresent()) {
                throw new InitializationException(ProxyErrorCode.IPM_ANY_009,
                        MessageFormat.format("onHostUp handler flow not found: {0}", parameters.getOnHostUp()));
            }
            onHostUpFlow = (Flow) optional.get();
        }
    }

    /**
     * Unregisters from the manager, then opens the circuit, so enabled requests arriving after
     * stop are rejected with a circuit-open error.
     */
    @Override
    public void stop() throws MuleException {
        parameters.getFailoverManager().unregisterObserver(this);
        // Set opened circuit
        state = CircuitState.OPEN;
        logger.debug("Stopped circuit breaker {}", this);
    }

    /**
     * Registers with the manager and starts closed, so requests pass until the manager reports
     * that no host is available.
     */
    @Override
    public void start() throws MuleException {
        parameters.getFailoverManager().registerObserver(this);
        // Set closed circuit
        state = CircuitState.CLOSED;
        logger.debug("Started circuit breaker {}", this);
    }

    /**
     * Synchronized, so notifications are handled one at a time; a disabled breaker ignores them.
     * Example: when CLOSED, NO_HOST_AVAILABLE sets OPEN and runs the open handler, and a second
     * one changes nothing. A later HOST_UP always runs the host-up handler, then sets CLOSED and
     * runs the close handler. HOST_DOWN only runs its handler.
     */
    @Ignore
    public synchronized void handleEvent(final FailoverEvent event, final FailoverManager<FailoverHost> failoverManager,
                            final FailoverHost failoverHost) {
        if (parameters.isEnabled()) {
            logger.debug("Circuit breaker {} has been notified from {}: event={} host={}", this, failoverManager, event,
                    failoverHost);

            // Each handler receives the event, the host and the current time in epoch milliseconds
            // as message attributes, with a null payload.
            CircuitBreakerAttributes attributes =
                    new CircuitBreakerAttributes(event, failoverHost, Instant.now().toEpochMilli());

            switch (event) {
                case HOST_UP:
                    executeHandler(onHostUpFlow, null, attributes, new HashMap<>());
                    // Set closed circuit
                    if (!CircuitState.CLOSED.equals(getState())) {
                        setState(CircuitState.CLOSED);
                        executeHandler(onCloseFlow, null, attributes, new HashMap<>());
                    }
                    break;
                case HOST_DOWN:
                    executeHandler(onHostDownFlow, null, attributes, new HashMap<>());
                    break;
                case NO_HOST_AVAILABLE:
                    // Set opened circuit
                    if (!CircuitState.OPEN.equals(getState())) {
                        setState(CircuitState.OPEN);
                        executeHandler(onOpenFlow, null, attributes, new HashMap<>());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing for a null handler. Starts the flow without waiting for it; on completion the
     * result is completed, or, when there is none, only a warning is logged and the error is
     * dropped. Exceptions thrown while starting are logged and swallowed, so a handler never fails
     * the notification.
     */
    private void executeHandler(final Flow handler, final Object payload, final CircuitBreakerAttributes attributes,
                                final Map<String, Object> variables) {
        if (handler != null) {
            try {
                handler.execute(InputEvent.create()
                        .message(Message.builder()
                                .payload(TypedValue.of(payload))
                                .attributes(TypedValue.of(attributes))
                                .build())
                        .variables(variables))
                        .whenCompleteAsync((result, error) -> {
                            if (result != null) {
                                logger.debug("Completing handler execution");
                                result.complete();
                            } else {
                                logger.warn("Problem completing handler execution");
                            }
                        });
            } catch (Exception e) {
                logger.error("Error while executing handler.", e);
            }
        }
    }

    /**
     * Assigns and logs only when the new state differs, so repeated transitions to the same state
     * are silent.
     */
    private void setState(final CircuitState state) {
        try {
            this.lock.lock();
            if (this.state != state) {
                logger.debug("Circuit breaker state transition: {} -> {}", this.state, state);
                this.state = state;
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Reads under the same lock as setState, so a state written there is visible to request
     * threads.
     */
    @Ignore
    public CircuitState getState() {
        try {
            this.lock.lock();
            return this.state;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The manager arrives raw-typed and the host is cast to FailoverHost, so a host of any other
     * type fails with ClassCastException.
     */
    @Override
    @Ignore
    public void notify(final FailoverEvent event, final FailoverManager failoverManager, final Object failoverHost) {
        this.handleEvent(event, failoverManager, (FailoverHost) failoverHost);
    }

    /**
     * Only two states: an open circuit closes only on HOST_UP or on start, never after a timeout.
     */
    private enum CircuitState {
        OPEN,
        CLOSED;
    }

}
