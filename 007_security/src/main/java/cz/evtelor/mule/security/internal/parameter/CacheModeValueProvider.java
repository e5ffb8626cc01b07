/*
 * Builds the choices for a cache-mode parameter from the name of every Infinispan CacheMode
 * constant, so the offered values follow the Infinispan library on the classpath rather than a
 * hand-kept list.
 */
package cz.evtelor.mule.security.internal.parameter;

import java.util.Arrays;
import java.util.Set;

import org.infinispan.configuration.cache.CacheMode;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;

/**
 * Offers the Infinispan cache modes for the OTP cache clustering.
 */
public class CacheModeValueProvider implements ValueProvider {

  @Override
  public Set<Value> resolve() {
    return ValueBuilder.getValuesFor(Arrays.stream(CacheMode.values()).map(Enum::name).toArray(String[]::new));
  }
}
