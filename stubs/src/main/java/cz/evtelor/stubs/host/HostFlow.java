/*
 * Stand-in for a flow of the hosted application (org.mule.runtime.core.api.construct.Flow): a named
 * body that an extension may look up in the registry and execute with an event; the body may answer
 * with a message, the result event's message.
 */
package cz.evtelor.stubs.host;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.api.component.execution.ExecutionResult;
import org.mule.runtime.api.component.execution.InputEvent;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.construct.Flow;

/** Makes flows whose execute runs the body on the calling thread. */
public final class HostFlow {

  private HostFlow() {
  }

  public static Flow of(String name, Consumer<InputEvent> body) {
    return answering(name, event -> {
      body.accept(event);
      return null;
    });
  }

  /** A flow whose result event holds the message the body answers (no event for null). */
  public static Flow answering(String name, Function<InputEvent, Message> body) {
    return (Flow) Proxy.newProxyInstance(Flow.class.getClassLoader(), new Class<?>[] {Flow.class}, (proxy, method, args) -> {
      Class<?> owner = method.getDeclaringClass();
      if (owner == Initialisable.class || owner == Startable.class || owner == Stoppable.class || owner == Disposable.class) {
        return null;
      }
      switch (method.getName()) {
        case "getName":
          return name;
        case "toString":
          return "HostFlow " + name;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "execute":
          if (args[0] instanceof InputEvent) {
            CompletableFuture<ExecutionResult> future = new CompletableFuture<>();
            try {
              Message message = body.apply((InputEvent) args[0]);
              Event event = message == null ? null : (Event) Proxy.newProxyInstance(Event.class.getClassLoader(),
                  new Class<?>[] {Event.class}, (e, m, a) -> {
                    if ("getMessage".equals(m.getName())) {
                      return message;
                    }
                    throw new UnsupportedOperationException(m.toString());
                  });
              future.complete(new ExecutionResult() {
                @Override
                public Event getEvent() {
                  return event;
                }

                @Override
                public void complete() {
                }
              });
            } catch (RuntimeException e) {
              future.completeExceptionally(e);
            }
            return future;
          }
          throw new UnsupportedOperationException("execute(Event)");
        default:
          throw new UnsupportedOperationException(method.toString());
      }
    });
  }
}
