/*
 * Stand-in for the Mule runtime's Registry service: lookups by name and by type over the host's
 * Spring registry.
 */
package cz.evtelor.stubs.host;

import java.util.Collection;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.springframework.context.ApplicationContext;

/** The application registry as an extension sees it. */
public class HostRegistry implements Registry {

  private final ApplicationContext context;

  public HostRegistry(MuleHost host) {
    this.context = host.getContext();
  }

  @Override
  public <T> Optional<T> lookupByType(Class<T> type) {
    return Optional.ofNullable(context.getBeanProvider(type).getIfUnique());
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> Optional<T> lookupByName(String name) {
    return context.containsBean(name) ? Optional.of((T) context.getBean(name)) : Optional.empty();
  }

  @Override
  public <T> Collection<T> lookupAllByType(Class<T> type) {
    return context.getBeansOfType(type).values();
  }
}
