/*
 * Declares the `rate-limit-config` element that backs `RateLimitOperations` and collects the cache
 * manager name, the number of cache owners and an expiration factor from the XML. The runtime
 * injects the Registry and fills these parameters before `initialise`, with `numOwners` and
 * `expirationFactor` defaulting to 2. `initialise` first rejects non-positive numbers and then
 * builds an `InfinispanRateLimitDelegate` from the registry and the three parameters. Operations
 * obtain it through `getRateLimitDelegate`, which returns null until `initialise` has run.
 */
package cz.evtelor.mule.itm.internal.config;

import cz.evtelor.mule.itm.internal.operation.InfinispanRateLimitDelegate;
import cz.evtelor.mule.itm.internal.operation.RateLimitDelegate;
import cz.evtelor.mule.itm.internal.operation.RateLimitOperations;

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
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents configuration for the rate limiting policies.
 */
@Operations(RateLimitOperations.class)
@Configuration(name = "rate-limit-config")
@ExternalLibs({
        // The Spring ranges accept `4.0.0.RELEASE` or later. The Infinispan entry is tied to the
        // `EmbeddedCacheManager` class through `requiredClassName` and accepts `13.0.22.Final` or
        // later. No range has an upper bound.
        @ExternalLib(name = "Spring Core", coordinates = "org.springframework:spring-core:[4.0.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
        @ExternalLib(name = "Spring Context", coordinates = "org.springframework:spring-context:[4.0.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
        @ExternalLib(name = "Spring Context Support",
                coordinates = "org.springframework:spring-context-support:[4.0.0.RELEASE,)",
                type = ExternalLibraryType.DEPENDENCY),
        @ExternalLib(name = "Infinispan Core", description = "Infinispan library required for embedded rate limiting",
                requiredClassName = "org.infinispan.manager.EmbeddedCacheManager",
                coordinates = "org.infinispan:infinispan-core:[13.0.22.Final,)", type = ExternalLibraryType.DEPENDENCY) })
public class RateLimitConfiguration implements Initialisable {

    // Used for the start and end messages of `initialise`.
    private static final Logger LOGGER = LoggerFactory.getLogger(RateLimitConfiguration.class);

    /**
     * Rate limit delegate.
     */
    @Ignore
    private RateLimitDelegate rateLimitDelegate;

    // Injected by the runtime and passed to the delegate in `initialise` together with
    // `cacheManagerName`.
    @Inject
    private Registry registry;

    /**
     * Name of cache manager declared somewhere in the registry.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("cache-manager-name")
    private String cacheManagerName;

    /**
     * The number of distributed cache owners. Defaults to 2.
     */
    @Parameter
    @Optional(defaultValue = "2")
    @Alias("num-owners")
    @Summary("The number of distributed cache owners.")
    private int numOwners;

    /**
     * The expiration factor of the entries in the embedded cache.
     */
    @Parameter
    @Optional(defaultValue = "2")
    @Alias("expiration-factor")
    @Summary("The multiplier of the expiration period in the cache (for the clean up)")
    private int expirationFactor;

    /**
     * The name of this configuration.
     */
    @RefName
    private String configName;

    /**
     * Getter.
     *
     * @return the configName
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * @return the rateLimitDelegate
     */
    public RateLimitDelegate getRateLimitDelegate() {
        // Null before `initialise`; afterwards an `InfinispanRateLimitDelegate`, since that is the
        // only type assigned here.
        return rateLimitDelegate;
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
     * Getter.
     *
     * @return the numOwners
     */
    public int getNumOwners() {
        // Once `initialise` has passed, this is at least 1, as `validateConfiguration` refuses 0
        // and negatives.
        return numOwners;
    }

    /**
     * Getter.
     *
     * @return the expirationFactor
     */
    public int getExpirationFactor() {
        // Also at least 1 after a successful `initialise`, for the same reason.
        return expirationFactor;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Initialisable#initialise()
     */
    @Override
    public void initialise() throws InitialisationException {
        LOGGER.info("Initializing config with name {}", configName);
        // Validation runs before the delegate is built, so a bad value fails start-up with an
        // `IllegalArgumentException` and no delegate is created.
        validateConfiguration();
        this.rateLimitDelegate = new InfinispanRateLimitDelegate(registry, cacheManagerName, numOwners,
                expirationFactor);
        LOGGER.info("Initializing config with name {} done", configName);
    }

    // Checks only the two numbers: `num-owners` 0 or -1 is rejected while 1 passes, and the same
    // holds for `expiration-factor`; `cacheManagerName` is not checked here.
    private void validateConfiguration() {
        if (numOwners <= 0) {
            throw new IllegalArgumentException("numOwners must be greater than zero");
        }
        if (expirationFactor <= 0) {
            throw new IllegalArgumentException("expirationFactor must be greater than zero");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists the parameters and `configName` but not the delegate, so it can be called before
        // `initialise`.
        StringBuilder builder = new StringBuilder();
        builder.append("RateLimitConfiguration [cacheManagerName=");
        builder.append(cacheManagerName);
        builder.append(", numOwners=");
        builder.append(numOwners);
        builder.append(", expirationFactor=");
        builder.append(expirationFactor);
        builder.append(", configName=");
        builder.append(configName);
        builder.append("]");
        return builder.toString();
    }

}
