/*
 * Stand-in for the Mule runtime's CompletionCallback: records how a non-blocking operation or
 * scope completed, for the caller to read.
 */
package cz.evtelor.stubs.host;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

/** Keeps the result or the error the operation completed with. */
public class CompletionCallbackRecorder<T, A> implements CompletionCallback<T, A> {

  private Result<T, A> result;
  private Throwable error;

  @Override
  public void success(Result<T, A> result) {
    this.result = result;
  }

  @Override
  public void error(Throwable error) {
    this.error = error;
  }

  public Result<T, A> getResult() {
    return result;
  }

  public Throwable getError() {
    return error;
  }
}
