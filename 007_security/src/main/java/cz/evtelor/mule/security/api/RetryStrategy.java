package cz.evtelor.mule.security.api;

import java.util.List;
import java.util.function.Supplier;

/**
 * Calls a supplier again while it fails with one of the given exceptions, at most retryCount times
 * in all.
 */
public interface RetryStrategy {

  <T> T retry(Supplier<T> supplier, int retryCount, List<Class<? extends Exception>> exceptionsThatTriggerRetry);

  <T> T retry(Supplier<T> supplier, int retryCount, Class<? extends Exception> exceptionThatTriggerRetry);

  <T> T retry(Supplier<T> supplier, int retryCount, Class<? extends Exception>[] exceptionsThatTriggerRetry);
}
