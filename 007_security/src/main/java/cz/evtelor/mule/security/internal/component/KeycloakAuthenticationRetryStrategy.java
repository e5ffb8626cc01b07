/*
 * Calls a supplier until it succeeds, retrying only when the thrown exception's class is one of
 * the listed classes or a subclass of one, for at most retryCount calls in total. The single-class
 * and array overloads wrap their argument in a list and delegate to the list version. Unchecked
 * exceptions are rethrown as they are, and checked ones are wrapped in a RuntimeException.
 */
package cz.evtelor.mule.security.internal.component;

import cz.evtelor.mule.security.api.RetryStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default retry strategy to perform Keycloak authentication operations.
 *
 */
public class KeycloakAuthenticationRetryStrategy implements RetryStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(KeycloakAuthenticationRetryStrategy.class);

    @Override
    public <T> T retry(final Supplier<T> supplier, final int retryCount, final List<Class<? extends Exception>> exceptionsThatTriggerRetry) {
        // A null or empty list means no exception triggers a retry, so the first failure is
        // rethrown at once.
        final List<Class<? extends Exception>> exceptionsThatTriggerRetryList = exceptionsThatTriggerRetry == null || exceptionsThatTriggerRetry.isEmpty() ? new ArrayList<>() : exceptionsThatTriggerRetry;
        int counter = 0;
        Exception lastOccurredException = null;
        // retryCount is the total number of calls: with 3, the supplier runs at most three times.
        // With 0 or less the loop never runs, and the final throw wraps a null cause.
        while (counter < retryCount) {
            try {
                return supplier.get();
            } catch (Exception ex) {
                lastOccurredException = ex;
                // Check if exception should trigger retry
                if (exceptionsThatTriggerRetryList.stream().noneMatch(clazz -> clazz.isAssignableFrom(ex.getClass()))) {
                    throw lastOccurredException instanceof RuntimeException ? (RuntimeException) lastOccurredException : new RuntimeException(lastOccurredException);
                }
                counter++;

                LOG.warn("Retrying Keycloak authentication because of exception: {}", ex.getLocalizedMessage());
                if (counter >= retryCount) {
                    break;
                }
            }
        }

        // Reached only after the last permitted call has failed with a retriable exception, or
        // when no call was made.
        throw lastOccurredException instanceof RuntimeException ? (RuntimeException) lastOccurredException : new RuntimeException(lastOccurredException);
    }

    @Override
    public <T> T retry(final Supplier<T> supplier, final int retryCount, final Class<? extends Exception> exceptionThatTriggerRetry) {
        final List<Class<? extends Exception>> exceptionThatTriggerRetryList = new ArrayList<>(1);
        exceptionThatTriggerRetryList.add(exceptionThatTriggerRetry);

        return retry(supplier, retryCount, exceptionThatTriggerRetryList);
    }

    @Override
    public <T> T retry(final Supplier<T> supplier, final int retryCount, final Class<? extends Exception>[] exceptionsThatTriggerRetry) {
        return retry(supplier, retryCount, Arrays.asList(exceptionsThatTriggerRetry));
    }

}
