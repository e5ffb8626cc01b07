/*
 * Stand-in for the Mule runtime's SourceCallback: runs the flow a source's message goes to, then
 * calls the source's @OnSuccess or @OnError method and its @OnTerminate method, as the runtime does.
 */
package cz.evtelor.stubs.host;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.notification.NotificationActionDefinition;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.mule.runtime.extension.api.tx.TransactionHandle;

/** Runs the flow on the calling thread and records what it returned or threw. */
public class HostSourceCallback<T, A> implements SourceCallback<T, A> {

  private final Object source;
  private final Function<Result<T, A>, Object> flow;
  private final List<Object> outputs = new CopyOnWriteArrayList<>();
  private final List<Throwable> errors = new CopyOnWriteArrayList<>();

  public HostSourceCallback(Object source, Function<Result<T, A>, Object> flow) {
    this.source = source;
    this.flow = flow;
  }

  @Override
  public void handle(Result<T, A> result) {
    handle(result, createContext());
  }

  @Override
  public void handle(Result<T, A> result, SourceCallbackContext context) {
    HostError error = null;
    try {
      // The flow runs on the calling thread, so handle returns only after the callbacks have run.
      // The runtime dispatches the message to the flow asynchronously.
      outputs.add(String.valueOf(flow.apply(result)));
    } catch (RuntimeException e) {
      errors.add(e);
      error = new HostError(e);
    }
    SourceResult sourceResult = error == null ? SourceResult.success(context) : SourceResult.invocationError(error, context);
    call(error == null ? OnSuccess.class : OnError.class, context, error, sourceResult);
    call(OnTerminate.class, context, error, sourceResult);
  }

  /** Calls the source's method with the annotation, its arguments chosen by type. */
  private void call(Class<? extends Annotation> annotation, SourceCallbackContext context, Error error, SourceResult result) {
    for (Method method : source.getClass().getMethods()) {
      if (method.isAnnotationPresent(annotation)) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < args.length; i++) {
          Class<?> type = parameters[i].getType();
          // Any parameter other than the context, error or result gets null. The runtime also
          // binds the source's response parameters.
          args[i] = type == SourceCallbackContext.class ? context : type == Error.class ? error : type == SourceResult.class ? result : null;
        }
        try {
          method.invoke(source, args);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  @Override
  public void onConnectionException(ConnectionException e) {
    // The failure is only recorded; the runtime would also stop and reconnect the source.
    errors.add(e);
  }

  @Override
  public SourceCallbackContext createContext() {
    return new Context();
  }

  /** What the flow returned for each message, as text. */
  public List<Object> getOutputs() {
    return outputs;
  }

  public List<Throwable> getErrors() {
    return errors;
  }

  /** A message's context: its variables. */
  private final class Context implements SourceCallbackContext {

    private final Map<String, Object> variables = new ConcurrentHashMap<>();
    private String correlationId;

    @Override
    public boolean hasVariable(String name) {
      return variables.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> Optional<V> getVariable(String name) {
      return Optional.ofNullable((V) variables.get(name));
    }

    @Override
    public void addVariable(String name, Object value) {
      variables.put(name, value);
    }

    @Override
    public void setCorrelationId(String correlationId) {
      this.correlationId = correlationId;
    }

    @Override
    public Optional<String> getCorrelationId() {
      return Optional.ofNullable(correlationId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X, Y> SourceCallback<X, Y> getSourceCallback() {
      return (SourceCallback<X, Y>) HostSourceCallback.this;
    }

    @Override
    public TransactionHandle bindConnection(Object connection) {
      // This context throws for connections, transactions and notifications, which the runtime's
      // supports.
      throw new UnsupportedOperationException();
    }

    @Override
    public <C> C getConnection() {
      throw new UnsupportedOperationException();
    }

    @Override
    public TransactionHandle getTransactionHandle() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void fireOnHandle(NotificationActionDefinition<?> action, TypedValue<?> data) {
      throw new UnsupportedOperationException();
    }
  }

  /** The error a flow ended with. */
  private static final class HostError implements Error {

    private static final long serialVersionUID = 1L;

    private final Throwable cause;

    HostError(Throwable cause) {
      this.cause = cause;
    }

    @Override
    public String getDescription() {
      return cause.getMessage();
    }

    @Override
    public String getDetailedDescription() {
      return cause.toString();
    }

    @Override
    public ErrorType getErrorType() {
      // No error type is given, though the runtime's errors always carry one.
      return null;
    }

    @Override
    public Throwable getCause() {
      return cause;
    }

    @Override
    public Message getErrorMessage() {
      return null;
    }

    @Override
    public List<Error> getChildErrors() {
      return List.of();
    }
  }
}
