/*
 * Stand-in for the Mule runtime's expression language (DataWeave is not served): an expression
 * #[a.b.c] is a path over the given bindings and the app globals (app.name, server.*, mule.version);
 * each step reads a map entry, a getter or a field.
 */
package cz.evtelor.stubs.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ValidationResult;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;

/** Path expressions over bindings and app globals. */
public class HostExpressionManager implements ExpressionManager {

  private final Map<String, Object> globals = new HashMap<>();

  public HostExpressionManager(MuleHost host) {
    Map<String, Object> server = new HashMap<>();
    try {
      server.put("host", InetAddress.getLocalHost().getHostName());
    } catch (Exception e) {
      server.put("host", "localhost");
    }
    server.put("javaVersion", System.getProperty("java.version"));
    server.put("javaVendor", System.getProperty("java.vendor"));
    globals.put("server", server);
    globals.put("app", Map.of("name", host.getAppName()));
    // mule.version is a fixed value in this stub, whereas the runtime reports its own version.
    globals.put("mule", Map.of("version", "4.1.1"));
  }

  @Override
  public boolean isExpression(String expression) {
    String e = expression == null ? "" : expression.trim();
    return e.startsWith("#[") && e.endsWith("]");
  }

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    String path = expression.trim();
    if (isExpression(path)) {
      path = path.substring(2, path.length() - 1).trim();
    }
    String[] steps = path.split("\\.");
    Optional<TypedValue> bound = context == null ? Optional.empty() : context.lookup(steps[0]);
    Object value = bound.isPresent() ? bound.get().getValue() : globals.get(steps[0]);
    for (int i = 1; i < steps.length && value != null; i++) {
      value = step(value, steps[i]);
    }
    return TypedValue.of(value);
  }

  @Override
  public TypedValue<?> evaluate(String expression, DataType expectedOutputType, BindingContext context) {
    Object value = evaluate(expression, context).getValue();
    // Only String is coerced, by toString; any other expected type leaves the value as found,
    // whereas the runtime's expression language transforms the result to the type asked for.
    if (value != null && String.class.equals(expectedOutputType.getType())) {
      return TypedValue.of(value.toString());
    }
    return TypedValue.of(value);
  }

  private static Object step(Object value, String name) {
    if (value instanceof Map) {
      return ((Map<?, ?>) value).get(name);
    }
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String getter : new String[] {"get" + suffix, "is" + suffix, name}) {
      try {
        Method method = value.getClass().getMethod(getter);
        method.setAccessible(true);
        return method.invoke(value);
      } catch (NoSuchMethodException e) {
        // try the next form
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot read " + name + " of " + value, e);
      }
    }
    for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(value);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot read " + name + " of " + value, e);
      }
    }
    return null;
  }

  /**
   * Event-based evaluation, validation, splitting, global bindings and log templates all throw in
   * this stub, whereas the runtime evaluates them against the event.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public void addGlobalBindings(BindingContext bindingContext) {
    throw unsupported();
  }

  @Override
  public TypedValue<?> evaluateLogExpression(String expression, BindingContext context) {
    throw unsupported();
  }

  @Override
  public ValidationResult validate(String expression) {
    throw unsupported();
  }

  @Override
  public Iterator<TypedValue<?>> split(String expression, BindingContext context) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression) {
    return evaluate(expression, (BindingContext) null);
  }

  @Override
  public TypedValue evaluate(String expression, CoreEvent event) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression, CoreEvent event, ComponentLocation location) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression, CoreEvent event, BindingContext context) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression, CoreEvent event, ComponentLocation location, BindingContext context) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression, DataType expectedOutputType) {
    return evaluate(expression, expectedOutputType, null);
  }

  @Override
  public TypedValue evaluate(String expression, DataType expectedOutputType, BindingContext context, CoreEvent event) {
    throw unsupported();
  }

  @Override
  public TypedValue evaluate(String expression, DataType expectedOutputType, BindingContext context, CoreEvent event,
      ComponentLocation location, boolean failOnNull) {
    throw unsupported();
  }

  @Override
  public boolean evaluateBoolean(String expression, CoreEvent event, ComponentLocation location) {
    throw unsupported();
  }

  @Override
  public boolean evaluateBoolean(String expression, CoreEvent event, ComponentLocation location, boolean nullReturnsTrue,
      boolean nonBooleanReturnsTrue) {
    throw unsupported();
  }

  @Override
  public Iterator<TypedValue<?>> split(String expression, CoreEvent event, ComponentLocation location, BindingContext context) {
    throw unsupported();
  }

  @Override
  public Iterator<TypedValue<?>> split(String expression, CoreEvent event, BindingContext context) {
    throw unsupported();
  }

  @Override
  public String parseLogTemplate(String template, CoreEvent event, ComponentLocation location, BindingContext context) {
    throw unsupported();
  }
}
