/*
 * Stand-in for the Mule runtime's handling of a configuration properties element (e.g.
 * <idpp:config .../>): it finds the factory through SPI and hands it the element's attributes.
 */
package cz.evtelor.stubs.host;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.config.api.dsl.model.ConfigurationParameters;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProviderFactory;
import org.mule.runtime.config.internal.dsl.model.ClassLoaderResourceProvider;

public final class PropertiesProviders {

  private PropertiesProviders() {}

  /** The provider for the element namespace:name with the given attributes (absent ones read as null). */
  public static ConfigurationPropertiesProvider create(String namespace, String name, Map<String, String> attributes) {
    ComponentIdentifier element = ComponentIdentifier.builder().namespace(namespace).name(name).build();
    for (ConfigurationPropertiesProviderFactory factory : ServiceLoader.load(ConfigurationPropertiesProviderFactory.class)) {
      if (factory.getSupportedComponentIdentifier().equals(element)) {
        return factory.createProvider(new Attributes(attributes),
            new ClassLoaderResourceProvider(Thread.currentThread().getContextClassLoader()));
      }
    }
    throw new IllegalArgumentException("No configuration properties provider for " + element);
  }

  /** The attributes of a simple element, without nested elements. */
  private static final class Attributes implements ConfigurationParameters {
    private final Map<String, String> attributes;

    Attributes(Map<String, String> attributes) {
      this.attributes = attributes;
    }

    @Override
    public String getStringParameter(String name) {
      return attributes.get(name);
    }

    @Override
    public List<ConfigurationParameters> getComplexConfigurationParameter(ComponentIdentifier identifier) {
      return List.of();
    }

    @Override
    public List<Pair<ComponentIdentifier, ConfigurationParameters>> getComplexConfigurationParameters() {
      return List.of();
    }
  }
}
