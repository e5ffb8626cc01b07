/*
 * Builds a named authorization configuration for a Mule extension by loading the URL-to-permission
 * mappings bean from the Mule registry. The Mule lifecycle calls initialise once, and it stores
 * the bean that url-mappings-bean-name points to. Authorization operations then read that mapping
 * through getAuthorizationProperties. A missing bean fails initialisation, so no config exists
 * without its mappings.
 */
package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.OrderedProperties;
import cz.evtelor.mule.security.internal.operation.AuthorizationOperations;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an authorization extension configuration, holding the URL mappings
 * to be able to validate them when authorization is invoked.
 */
@Operations(AuthorizationOperations.class)
@Configuration(name = "authorization-config")
@ExternalLibs({
  @ExternalLib(name = "Keycloak Spring Security Adapter", coordinates = "org.keycloak:keycloak-spring-security-adapter:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Keycloak Admin Client", coordinates = "org.keycloak:keycloak-admin-client:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Keycloak Adapter SPI", coordinates = "org.keycloak:keycloak-adapter-spi:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY)
})
public class AuthorizationConfig implements Initialisable {

  // Injected from the Mule registry
  @Inject
  private Registry registry;

  /**
   * Authorization properties holder.
   */
  @Ignore
  private OrderedProperties authorizationProperties;

  private static final Logger logger = LoggerFactory.getLogger(AuthorizationConfig.class);

  /**
   * Config name specification.
   */
  @RefName
  private String configName;

  /**
   * Name of URL mappings bean in the registry.
   */
  @Parameter
  @Optional(defaultValue = "urlMappings")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "url-mappings-bean-name", description = "The name of bean holding URL mappings")
  private String urlMappingsName;

  public String getUrlMappingsName() {
    return urlMappingsName;
  }

  public void setUrlMappingsName(String urlMappingsName) {
    this.urlMappingsName = urlMappingsName;
  }

  // Returns null until initialise has run; @Ignore keeps the loaded mappings out of the
  // extension's parameter model.
  @Ignore
  public OrderedProperties getAuthorizationProperties() {
    return authorizationProperties;
  }

  // The lookup uses the configured bean name, "urlMappings" by default, and needs the bean to be
  // an OrderedProperties instance.
  public void initialise() throws InitialisationException {
    logger.info("Initializing config with name " + this.configName);

    // Try to find URL mappings bean in the current context!
    final java.util.Optional<Object> _urlMappings = registry.lookupByName(this.urlMappingsName);
    if (_urlMappings.isPresent()) {
      // A bean found under that name but of another type makes this cast throw ClassCastException,
      // not InitialisationException.
      this.authorizationProperties = (OrderedProperties) _urlMappings.get();
    }
    else {
      // Throwing here stops initialisation of the config, so operations never see it without
      // mappings.
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Unable to find authorization mapping bean with name: %s", this.urlMappingsName), this);
    }
    logger.info("Initializing config with name " + this.configName + " done");
  }

  // Shows only the reference name and the bean name, not the loaded mappings.
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AuthorizationConfig [configName=");
    builder.append(configName);
    builder.append(", urlMappingsName=");
    builder.append(urlMappingsName);
    builder.append("]");
    return builder.toString();
  }
}
