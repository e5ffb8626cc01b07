/*
 * Stand-in for the Mule runtime's MuleContext: the context of the one hosted application. Only the
 * members the hosted modules call answer; its lifecycle is the host's.
 */
package cz.evtelor.stubs.host;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.MuleContext;
import org.springframework.beans.factory.FactoryBean;

/** Makes the application's MuleContext. */
public class HostMuleContext implements FactoryBean<MuleContext> {

  private final MuleContext context;

  public HostMuleContext(MuleHost host) {
    String id = host.getAppName() + "-" + UUID.randomUUID();
    context = (MuleContext) Proxy.newProxyInstance(MuleContext.class.getClassLoader(), new Class<?>[] {MuleContext.class},
        (proxy, method, args) -> {
          Class<?> owner = method.getDeclaringClass();
          if (owner == Initialisable.class || owner == Startable.class || owner == Stoppable.class || owner == Disposable.class) {
            return null;
          }
          switch (method.getName()) {
            case "getId":
            case "toString":
              return id;
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              // Only getId, toString, hashCode and equals answer here. Any other MuleContext
              // method throws, and the lifecycle methods do nothing, where the runtime's context
              // serves them.
              throw new UnsupportedOperationException("MuleContext." + method.getName() + " is not used by the hosted modules");
          }
        });
  }

  @Override
  public MuleContext getObject() {
    return context;
  }

  @Override
  public Class<?> getObjectType() {
    return MuleContext.class;
  }
}
