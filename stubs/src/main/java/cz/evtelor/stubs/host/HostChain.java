/*
 * Stand-in for the Mule runtime's Chain: the processors nested in a scope, run in order on the
 * result that enters the scope.
 */
package cz.evtelor.stubs.host;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.route.Chain;

/** Runs its processors one after the other; the first failure ends the chain with an error. */
public class HostChain implements Chain {

  private final Result input;
  private final List<UnaryOperator<Result>> processors;

  @SafeVarargs
  public HostChain(Result input, UnaryOperator<Result>... processors) {
    this.input = input;
    this.processors = List.of(processors);
  }

  @Override
  public void process(Consumer<Result> onSuccess, BiConsumer<Throwable, Result> onError) {
    Result current = input;
    try {
      for (UnaryOperator<Result> processor : processors) {
        current = processor.apply(current);
      }
    } catch (RuntimeException e) {
      onError.accept(e, current);
      return;
    }
    onSuccess.accept(current);
  }

  @Override
  public void process(Object payload, Object attributes, Consumer<Result> onSuccess,
      BiConsumer<Throwable, Result> onError) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void process(Result input, Consumer<Result> onSuccess, BiConsumer<Throwable, Result> onError) {
    throw new UnsupportedOperationException();
  }
}
