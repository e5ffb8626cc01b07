/*
 * Declares the `cache-config` element whose instances back the `CacheOperation` operations and
 * carry a cache manager name taken from the XML. The runtime injects the Registry and sets
 * `configName` and `cacheManagerName` before it calls `initialise`, which wraps both in a new
 * `CacheManagerDelegate`. Operations then reach the cache manager through
 * `getCacheManagerDelegate`. Until `initialise` has run, the delegate field is null.
 */
package cz.evtelor.mule.itm.internal.config;

import cz.evtelor.mule.itm.internal.operation.CacheManagerDelegate;
import cz.evtelor.mule.itm.internal.operation.CacheOperation;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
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
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache configuration.
 */
@Operations(CacheOperation.class)
@Configuration(name = "cache-config")
@ExternalLibs({
        // Each range such as `[4.0.0.RELEASE,)` accepts that version or any later one, with no
        // upper bound.
        @ExternalLib(name = "Spring Core", coordinates = "org.springframework:spring-core:[4.0.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
        @ExternalLib(name = "Spring Context", coordinates = "org.springframework:spring-context:[4.0.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
        @ExternalLib(name = "Spring Context Support",
                coordinates = "org.springframework:spring-context-support:[4.0.0.RELEASE,)",
                type = ExternalLibraryType.DEPENDENCY) })
public class CacheConfig implements Initialisable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheConfig.class);

    /**
     * Cache manager delegate.
     */
    @Ignore
    private CacheManagerDelegate cacheManagerDelegate;

    // Supplied by the runtime through injection and passed, together with `cacheManagerName`, to
    // the delegate built in `initialise`.
    @Inject
    private Registry registry;

    /**
     * The name of this configuration.
     */
    @RefName
    private String configName;

    /**
     * Name of cache manager declared somewhere in the registry.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("cache-manager-name")
    private String cacheManagerName;

    /**
     * Getter.
     *
     * @return the configName
     */
    public String getConfigName() {
        // Holds the name this configuration is declared under in the app, as set through
        // `@RefName`; within this class it is used in the `initialise` log lines.
        return configName;
    }

    /**
     * Getter.
     *
     * @return the cacheManagerName
     */
    public String getCacheManagerName() {
        return cacheManagerName;
    }

    /**
     * @return the cacheManagerDelegate
     */
    public CacheManagerDelegate getCacheManagerDelegate() {
        // Null until `initialise` has run; each call to `initialise` replaces it with a fresh
        // delegate.
        return cacheManagerDelegate;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CacheConfig [cacheManager=");
        // Reads the manager through the delegate, so this call depends on `initialise` having run
        // first.
        builder.append(cacheManagerDelegate.getCacheManager());
        builder.append(", cacheManagerName=");
        builder.append(cacheManagerName);
        builder.append("]");
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Initialisable#initialise()
     */
    @Override
    public void initialise() throws InitialisationException {
        LOGGER.info("Initializing config with name {}", configName);
        // Built from the injected registry and the configured manager name; this is the only place
        // the delegate is created.
        this.cacheManagerDelegate = new CacheManagerDelegate(registry, cacheManagerName);
        LOGGER.info("Initializing config with name {} done", configName);
    }

}
