/*
 * Builds a named authentication configuration for a Mule extension from beans that are already in
 * the Mule registry. initialise is called once by the Mule lifecycle and does three steps in a
 * fixed order. It looks up the Keycloak filter and deployment context by name and wraps them in a
 * KeycloakSecurityHolder. It then picks a Mule SecurityManager, adding the default Keycloak
 * provider when none has the configured provider name. If token caching is enabled, it creates or
 * reuses an Infinispan cache named after this config and registers it in the shared
 * TokenCacheManager. Operations read the results through the getters, which return null until
 * initialise has run.
 */
package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.TokenCacheManager;
import cz.evtelor.mule.security.internal.operation.AuthenticationOperations;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.spring.embedded.provider.SpringEmbeddedCacheManager;
import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;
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
import org.springframework.cache.CacheManager;

/**
 * This class represents an authentication extension configuration, holding the Keycloak adapter security and other elements
 * for authentication purpose.
 */
@Operations(AuthenticationOperations.class)
@Configuration(name = "authentication-config")
@ExternalLibs({
	// Each entry names a library that the application has to supply at runtime, and the open-ended
	// range accepts any release from the lower bound upwards.
	@ExternalLib(name = "Keycloak Spring Security Adapter", coordinates = "org.keycloak:keycloak-spring-security-adapter:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY),
	@ExternalLib(name = "Keycloak Admin Client", coordinates = "org.keycloak:keycloak-admin-client:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY),
	@ExternalLib(name = "Keycloak Adapter SPI", coordinates = "org.keycloak:keycloak-adapter-spi:[23.0.0,)", type = ExternalLibraryType.DEPENDENCY)
})
public class AuthenticationConfig implements Initialisable {

  /**
   * Default security provider bean name.
   */
  private static final String defaultProviderBeanName = "muleKeycloakSecurityProvider";
  /**
   * Token cache manager parent name.
   */
  private static final String parentCacheConfigName = "sso-parent-cache-configuration";

  // Injected from the Mule registry
  @Inject
  private Registry registry;

  // The single named TokenCacheManager bean is shared by every config instance, so each config
  // keeps its entry apart by registering under its own getCacheName key.
  @Inject
  @Named("ismSsoTokenCacheManager")
  private TokenCacheManager tokenCacheManager;

  private static final Logger logger = LoggerFactory.getLogger(AuthenticationConfig.class);

  /**
   * Config name specification.
   */
  @RefName
  private String configName;

  /**
   * Name of security provider.
   */
  @Parameter
  @Optional(defaultValue = "authProvider")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "security-provider-name", description = "The name of delegated security provider defined in delegate-security-provider element")
  private String securityProviderName;
  
  /**
   * Security provider manager.
   * 
   * These values are loaded on Mule context initialization.
   */
  private SecurityManager securityManager;

  /**
   * Keycloak filter delegated name.
   */
  @Parameter
  @Optional(defaultValue = "keycloakAuthenticationProcessingFilter")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "keycloak-filter-name", description = "The name of Spring bean of Keycloak authentication processing filter")
  private String keycloakAuthFilterName;

  /**
   * Keycloak deployment context name.
   */
  @Parameter
  @Optional(defaultValue = "adapterDeploymentContextBean")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "keycloak-deployment-context-name", description = "The name of Spring bean of Keycloak deployment context factory.")
  private String keycloakDeploymentContextName;
  
  /**
   * Security realm name.
   */
  @Parameter
  @Optional(defaultValue = "Mule")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "security-realm-name", description = "The security realm name")
  private String realmName;

  /**
   * Flag indication, if the token cache will be enabled for this security config.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias(value = "enable-token-cache", description = "Enables SSO token cache for basic authentication.")
  private boolean enableTokenCache;

  /**
   * Cache manager name, against which a new cache will be created for this config element.
   * 
   * Default value is 'cacheManager'.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "cacheManager")
  @Alias(value = "cache-manager-name", description = "Cache manager name for lookup.")
  private String cacheManagerName;

  /**
   * SSO token cache timeout [in seconds].
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "3600")
  @Alias(value = "token-cache-timeout", description = "Positive number representing SSO token cache timeout [in seconds].")
  private int tokenCacheTimeout;

  /**
   * Keycloak service connection timeout [in milliseconds].
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "15000")
  @Alias(value = "connection-timeout", description = "Positive number representing Keycloak connection timeout [in milliseconds].")
  private int connectionTimeout;

  /**
   * Keycloak service read timeout [in milliseconds].
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "-1")
  @Alias(value = "read-timeout", description = "Positive number representing read timeout from keycloak [in milliseconds].")
  private int readTimeout;

  // Set only by initialise and null before it; @Ignore keeps it out of the extension's parameter
  // model.
  @Ignore
  private KeycloakSecurityHolder keycloakSecurity;

  /**
   * Maximum cache entries in cache.
   */
  private static final int maxCacheEntries = 100000;

  public String getSecurityProviderName() {
    return securityProviderName;
  }

  public void setSecurityProviderName(String securityProviderName) {
    this.securityProviderName = securityProviderName;
  }

  public String getKeycloakAuthFilterName() {
    return keycloakAuthFilterName;
  }

  public void setKeycloakAuthFilterName(String keycloakAuthFilterName) {
    this.keycloakAuthFilterName = keycloakAuthFilterName;
  }

  public String getKeycloakDeploymentContextName() {
    return keycloakDeploymentContextName;
  }

  public void setKeycloakDeploymentContextName(String keycloakDeploymentContextName) {
    this.keycloakDeploymentContextName = keycloakDeploymentContextName;
  }

  public String getRealmName() {
    return realmName;
  }

  public void setRealmName(String realmName) {
    this.realmName = realmName;
  }

  // Holds the manager chosen in initialise, which overwrites any value set through the setter
  // earlier.
  public SecurityManager getSecurityManager() {
    return securityManager;
  }

  public void setSecurityManager(SecurityManager securityManager) {
    this.securityManager = securityManager;
  }

  public boolean isEnableTokenCache() {
    return enableTokenCache;
  }

  public TokenCacheManager getTokenCacheManager() {
    return tokenCacheManager;
  }

  public String getConfigName() {
    return configName;
  }

  public String getCacheManagerName() {
    return cacheManagerName;
  }
  
  @Ignore
  public String getCacheName() {
  	// Gives each config its own cache by appending the config reference name: a config named
  	// "authConfig" yields "sso-token-cache-authConfig", the same key that is used to define, fetch
  	// and register the cache.
  	return "sso-token-cache-" + configName;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  // Returns null until initialise has built the holder.
  @Ignore
  public KeycloakSecurityHolder getKeycloakSecurity() {
    return keycloakSecurity;
  }

  // The steps depend on each other in order: the Keycloak holder and security manager must be
  // resolved before the cache work, and a failure in any step aborts initialisation of this
  // config.
  public void initialise() throws InitialisationException {
    logger.info("Initializing config with name " + this.configName);
    // Initialize Keycloak security objects
    final Object _keycloakAuthFilter = registry.lookupByName(keycloakAuthFilterName).get();
    // Optional.get throws NoSuchElementException when no bean has the configured name, and the
    // casts on the next lines throw ClassCastException when a bean has another type.
    final Object _keycloakDeploymentContext = registry.lookupByName(keycloakDeploymentContextName).get();
    logger.debug("Looking up for {}: {}", KeycloakAuthenticationProcessingFilter.class.getName(), _keycloakAuthFilter);
    logger.debug("Looking up for {}: {}", AdapterDeploymentContext.class.getName(), _keycloakDeploymentContext);
    this.keycloakSecurity = new KeycloakSecurityHolder((KeycloakAuthenticationProcessingFilter)_keycloakAuthFilter, (AdapterDeploymentContext)_keycloakDeploymentContext);

    // All SecurityManager instances are collected so that one can be picked by the provider it
    // contains rather than by bean name.
    final Collection<SecurityManager> securityManagers = registry.lookupAllByType(SecurityManager.class);

    // Search for matching security manager to be able to use it in authentication basic process step.
    final java.util.Optional<SecurityManager> _securityManagerOpt = securityManagers.stream()
        .filter(sm -> sm.getProvider(securityProviderName) != null)
        .findFirst();
    
    // A manager counts as a match only when getProvider returns non-null for securityProviderName;
    // the first match in collection order wins, so with several matches the others are never used.
    if (_securityManagerOpt.isPresent()) {
      logger.info("Found security manager with provider name {}: {}", securityProviderName, _securityManagerOpt.get());
      this.securityManager = _securityManagerOpt.get();
    } else {
      // With no manager registered at all there is nothing to fall back to, so initialisation
      // fails with an InitialisationException instead of continuing without a manager.
      if (securityManagers.isEmpty())
        throw new InitialisationException(I18nMessageFactory.createStaticMessage("Failed to get security manager! Something wrong happened!"), this);
      // The fallback takes whichever manager the collection's iterator yields first.
      final SecurityManager _defaultSecurityManager = securityManagers.iterator().next();
      final SecurityProvider _muleKeycloakProvider = (SecurityProvider) registry.lookupByName(defaultProviderBeanName).get();
      logger.info("Setting up security provider in the default security manager: {}", _muleKeycloakProvider);
      // This changes the shared manager itself, so the Keycloak provider stays in it for every
      // later user of that manager.
      _defaultSecurityManager.addProvider(_muleKeycloakProvider);
      // Using default security provider
      this.securityManager = _defaultSecurityManager;
      logger.info("Not found security manager with provider name {}, so selecting the default: {}", securityProviderName, _defaultSecurityManager);
    }

    // Create a new cache according to the configuration if enabled.
    if (this.enableTokenCache) {
    	// Initialize Spring cache manager
    	final CacheManager _cacheManagerObject = (CacheManager) registry.lookupByName(this.cacheManagerName).get();
    	// Only an Infinispan-backed Spring manager is handled; for any other CacheManager type
    	// this branch is skipped, and no cache is defined or registered even though
    	// enableTokenCache is true.
    	if (_cacheManagerObject instanceof SpringEmbeddedCacheManager) {
    		logger.info("{}: Initializing dynamic SSO token cache {} with timeout {}.", this.configName, this.getCacheName(), this.tokenCacheTimeout);

        // If cache not exist, then create it!
        final SpringEmbeddedCacheManager _springCacheManager = (SpringEmbeddedCacheManager)_cacheManagerObject;
        // The native Infinispan manager is needed because cacheExists and defineConfiguration are
        // not part of the Spring CacheManager interface.
        final EmbeddedCacheManager _cacheManager = _springCacheManager.getNativeCacheManager();
    		// The cache is defined only if the name is still unknown, which keeps any existing
    		// definition under that name (for example one from XML configuration) from being
    		// redefined.
    		if (!_cacheManager.cacheExists(this.getCacheName())) {
          logger.info("{}: Creating new dynamic SSO token cache {} with timeout {}.", this.configName, this.getCacheName(), this.tokenCacheTimeout);
          // Token cache config
          final org.infinispan.configuration.cache.Configuration _parentCacheConfig = _cacheManager.getCacheConfiguration(parentCacheConfigName);
          
          // The new definition starts from the parent configuration and clears the template flag
          // so that it is a concrete cache; both maxIdle and lifespan use tokenCacheTimeout, so
          // with the default 3600 an entry expires after an hour without access or an hour after
          // it was stored, whichever comes first. Entries live on the heap with a cap of
          // maxCacheEntries.
          final org.infinispan.configuration.cache.Configuration _dynamicCacheConfig = new ConfigurationBuilder()
              .read(_parentCacheConfig)
              .template(false)
              .expiration()
                .maxIdle(this.tokenCacheTimeout, TimeUnit.SECONDS)
                .lifespan(this.tokenCacheTimeout, TimeUnit.SECONDS)
              .memory()
                .storage(StorageType.HEAP)
                .maxCount(maxCacheEntries)
              .build();
          // Define new cache configuration
          _cacheManager.defineConfiguration(this.getCacheName(), _dynamicCacheConfig);
        }
        else {
          // In this path the existing cache keeps its own expiration and size settings;
          // tokenCacheTimeout and maxCacheEntries are not applied to it.
          logger.warn("{}: Cache {} already exists, so using it. Please check if the defined cache is suitable for this purpose. Cache: {}", this.configName, this.getCacheName(), _springCacheManager.getCache(getCacheName()));
        }
        // Register cache in the holder!
        this.tokenCacheManager.register(this.getCacheName(), _springCacheManager.getCache(this.getCacheName()));
    	}
    }
    logger.info("Initializing config with name " + this.configName + " done");
  }

  // Lists only the name-based parameters and the cache flag; timeouts and resolved objects are
  // left out.
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AuthenticationConfig [securityProviderName=");
    builder.append(securityProviderName);
    builder.append(", keycloakAuthFilterName=");
    builder.append(keycloakAuthFilterName);
    builder.append(", keycloakDeploymentContextName=");
    builder.append(keycloakDeploymentContextName);
    builder.append(", realmName=");
    builder.append(realmName);
    builder.append(", enableTokenCache=");
    builder.append(enableTokenCache);
    builder.append(", cacheManagerName=");
    builder.append(cacheManagerName);
    builder.append(", configName=");
    builder.append(configName);
    builder.append("]");
    return builder.toString();
  }
}
