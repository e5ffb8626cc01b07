/*
 * Mule configuration of the OTP operations: it holds the user's parameters and, on initialise,
 * builds the runtime objects that the getters expose. The initialised flag lets initialise do its
 * work once, whether it is triggered by the lifecycle or again by start, and dispose only clears
 * that flag. Initialisation sets up the OTP cache through OtpCacheAccessor with a timeout twice
 * the OTP timeout, checks that the message resources exist, resolves the handler flows and the
 * cost-center map from the registry, parses the SMS service URL and loads an optional value
 * escaper. A missing required piece stops initialisation with an OtpInitializationException that
 * carries a specific error code.
 */
package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.SecurityUtils;
import cz.evtelor.mule.security.api.ValueEscaper;
import cz.evtelor.mule.security.api.exception.OtpInitializationException;
import cz.evtelor.mule.security.api.parameter.OtpClusteringParameters;
import cz.evtelor.mule.security.internal.component.OtpClusteredCacheManagerRepository;
import cz.evtelor.mule.security.internal.component.TemplatePropertiesResolver;
import cz.evtelor.mule.security.internal.operation.OtpOperations;
import cz.evtelor.mule.security.internal.vo.CostCenter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.el.ExpressionManager;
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
import org.springframework.cache.CacheManager;

/**
 * The configuration definition of the One Time Password implementation.
 */
@Operations(OtpOperations.class)
@Configuration(name = "otp-config")
@ExternalLibs({
    // Libraries the Mule app must provide at runtime; the Spring embedded Infinispan one supplies
    // the SpringEmbeddedCacheManager that OtpCacheAccessor casts to.
    @ExternalLib(name = "Infinispan Spring 5 Embedded", coordinates = "org.infinispan:infinispan-spring5-embedded:[13.0.0.Final,)", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(name = "SMS API", coordinates = "cz.evtelor.sms.api:sms-service-api:[1.3.0,)", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(name = "Aerogear LIB", coordinates = "org.jboss.aerogear:aerogear-otp-java:1.0.1", type = ExternalLibraryType.DEPENDENCY)
})
public class OtpConfig implements Disposable, Initialisable, Startable {

    // Name of the cache template that must exist in the configured cache manager; every
    // dynamically defined OTP cache copies its settings.
    private static final String     PARENT_CACHE_CONFIGURATION_NAME  = "otp-parent-cache-configuration";

    // Entry limit passed as the cache's max count, in both local and clustered mode.
    private static final int     DEFAULT_MAX_COUNT = 100000;

    /** Multiplier of the OTP timeout giving the cache timeout. */
    private static final int CACHE_TIMEOUT_FACTOR = 2;

    /**
     * Object for resolving properties in template according
     * the values provided in the Mule flow.
     */
    private TemplatePropertiesResolver propertiesResolver;

    /**
     * Escaper for template values; set only if escaping is enabled.
     */
    private ValueEscaper<String> valueEscaper;

    // Guard so initialise does its work once even when both the lifecycle and start call it;
    // dispose clears it.
    private boolean initialised;

    // Used to find the cache manager, the handler flows and the cost-center map by name.
    @Inject
    private Registry registry;

    @Inject
    private ExpressionManager expressionManager;

    // Injected under this name so every configuration shares one repository, which lets several
    // configs reuse one clustered cache manager.
    @Inject
    @Named("ismOtpClusteredCacheManagerRepository")
    private OtpClusteredCacheManagerRepository clusteredCacheManagerRepository;

    private static final Logger     logger                           = LoggerFactory.getLogger(OtpConfig.class);

    /** Name of this configuration in the Mule app. */
    @RefName
    private String configName;

    /**
     * Cache manager to be used for caching OTP information. 
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "cacheManager")
    @Alias(value = "cache-manager-name", description = "Cache manager name for lookup.")
    private String      cacheManagerName;

    /**
     * SMS service http URI
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "sms-service-uri", description = "Http URI of SMS service")
    private String      smsServiceUri;

    /**
     * SMS service username
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "sms-service-username", description = "SMS service username")
    private String      smsUsername;

    /**
     * SMS service password.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "sms-service-password", description = "SMS service password")
    private String      smsPassword;

    // Only stored and exposed through isPreemptiveAuth; nothing in this class reads it.
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "true")
    @Alias(value = "allow-preemptive-authentication", description = "If true (default) authorization header will be sent upon the first call to SMS service API.")
    private boolean     preemptiveAuth;
    
    /**
     * Base name of the localized SMS message resource.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "classpath:otp_messages")
    @Alias(value = "sms-template-filename", description = "Localized message resource file (see Java i18n for details). Locale is taken from receiver's mobile number.")
    private String smsTemplateFilename;

    /**
     * Default locale
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "cs")
    @Alias(value = "default-locale", description = "Default locale (language) to use.")
    private String      defaultLocaleStr;

    /**
     * Cache name where generated OTPs are stored.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "otp-cache-name", description = "Cache name. Caches are created dynamically if does not exist in the cache manager.")
    private String      otpCacheName;

    /**
     * OTP timeout in seconds.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "300")
    @Alias(value = "otp-timeout", description = "Positive number representing OTP timeout [in seconds].")
    private int         otpTimeout;

    /**
     * Flow name to match user requesting the OTP.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "lookup-handler", description = "Mule flow name for mobile number lookup. Defined sub-flow must be compliant to the handler contract (see documentation).")
    private String      lookupHandlerName;

    /**
     * Flow where successfully accepted OTPs are sent.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Alias(value = "success-handler", description = "Mule flow name for processing successful OTP messages. It gets triggered just after the OTP component decides to call target system. This handle must not change the message payload and can be processed asynchronously.")
    private String      successHandlerName;

    /**
     * Flow where OTPs that were not accepted are delivered.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Alias(value = "error-handler", description = "Mule flow name for processing failed OTP messages. It gets triggered after OTP component decides that the request is not valid. This handle must not change the message payload and can be processed asynchronously.")
    private String      errorHandlerName;

    /**
     * A reference to cost center map. The map must contain country code
     * in lower case as a key and instance of cz.evtelor.sms.api.vo.CostCenter
     * as value.    
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Alias(value = "cost-centers-ref", description = "A reference to cost center map. The map must contain country code in lower case as a key and instance of cz.evtelor.sms.api.vo.CostCenter as value.")
    private String      costCentersRef;
    
    /**
     * SMS sender name presented to the receiver of the message.
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "sms-sender-name", description = "Sender name of the SMS message.")
    private String smsSenderName;

    /**
     * Determines if it should be considered an exception if the properties
     * in the message template cannot be resolved.
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "fail-on-missing-properties", description = "This determines if the module should throw an exception if it is not possible to resolve properties in the message template.")
    private boolean failOnMissing;

    /**
     * If failOnMissing is set to false. Then this value represents
     * the value to be added if the property was not resolved.
     */
    @Parameter
    @Optional(defaultValue = "null")
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "replace-if-missing-with", description = "This represents a value added if the property was not resolved and 'fail-on-missing-properties' is set to false.")
    private String replaceMissingWith;

    /**
     * Flag that decides if values should be escaped.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "escape-values", description = "If true, all values will be escaped according to the set up Escaper class in the field 'escaper-class'")
    private boolean escapeValues;

    /**
     * Name of the escaper class used for escaping values.
     * The class must define default constructor.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "escaper-class", description = "This sets the class (with a default constructor) which is responsible for escaping value characters in the sms message template.")
    private String escaperClassName;

    // Left null when not configured, which makes OtpCacheAccessor create a local cache; a cache
    // mode of LOCAL has the same effect.
    @Parameter
    @Alias("otp-cache-clustering")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Summary("Clustering support for the OTP cache. The default is TCP strategy. One can either set initial hosts and port or provide JGroups configuration file.")
    private OtpClusteringParameters otpClustering;

    // ----- Runtime parameters

    @Ignore
    private SpringMessages messages;

    /** Parsed URL of the SMS gate service API. */
    private URI         smsServiceUrl;

    // Replaced on each initialise that runs; holds the OTP cache and the manager that actually
    // serves it.
    @Ignore
    private OtpCacheAccessor otpCacheHolder;

    /**
     * Object with data describing cost centers
     */
    @Ignore
    private Map<String, CostCenter> costCenters;

    /**
     * Flow where matching user is identified
     */
    private Flow        lookupHandler;

    /**
     * Flow where successfully accepted OTPs are delivered
     */
    private Flow        successHandler;

    /**
     * Flow where error results are delivered
     */
    private Flow        errorHandler;

    // Built from defaultLocaleStr, e.g. "cs" gives a locale with language "cs", which also selects
    // the default message resource file.
    private Locale defaultLocale;

    // Marked @Ignore so the extension model does not treat the getter as part of the
    // configuration.
    @Ignore
    public ExpressionManager getExpressionManager() {
        return expressionManager;
    }

    public String getSmsUsername() {
        return smsUsername;
    }

    public String getSmsPassword() {
        return smsPassword;
    }

    // Null until initialise has run.
    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    // Null until initialise has parsed smsServiceUri.
    public URI getSmsServiceUrl() {
        return smsServiceUrl;
    }

    // Null when no reference is configured or the referenced map is not in the registry.
    public Map<String, CostCenter> getCostCenters() {
        return costCenters;
    }

    // Null until initialise; afterwards always set, because a missing lookup flow aborts
    // initialisation.
    public Flow getLookupHandler() {
        return lookupHandler;
    }

    // Null when no success handler name is configured.
    public Flow getSuccessHandler() {
        return successHandler;
    }

    // Null when no error handler name is configured.
    public Flow getErrorHandler() {
        return errorHandler;
    }

    public String getOtpCacheName() {
        return otpCacheName;
    }

    // In seconds; the cache keeps entries for twice this long.
    public int getOtpTimeout() {
        return otpTimeout;
    }

    public boolean isPreemptiveAuth() {
        return preemptiveAuth;
    }

    public String getSmsSenderName() {
        return smsSenderName;
    }

    public boolean isFailOnMissing() {
        return failOnMissing;
    }

    public String getReplaceMissingWith() {
        return replaceMissingWith;
    }

    public boolean isEscapeValues() {
        return escapeValues;
    }

    public String getEscaperClassName() {
        return escaperClassName;
    }

    @Ignore
    public TemplatePropertiesResolver getPropertiesResolver() {
        return propertiesResolver;
    }

    @Ignore
    public ValueEscaper<String> getValueEscaper() {
        // Null when escapeValues is false.
        return valueEscaper;
    }

    @Ignore
    public SpringMessages getMessages() {
        // Null until initialise has passed both resource checks.
        return messages;
    }

    @Ignore
    public OtpCacheAccessor getOtpCacheHolder() {
        // Null until initialise has run.
        return otpCacheHolder;
    }

    public OtpClusteringParameters getOtpClustering() {
        return otpClustering;
    }


    // ----- Initialisable/Disposable/Startable life cycle support
    @Override
    public void initialise() throws InitialisationException {

        // A second call, e.g. from start after the lifecycle initialise, returns here so the cache
        // and flows are not set up twice.
        if (initialised) {
            logger.info("Cache config {} with cache {} is already initialized.", configName, otpCacheName);
            return;
        }
        logger.info("Initializing config with name " + configName);

        // Cache timeout must be longer than the otp timeout in order to give
        // some extra time for processing otps received close to timeout.
        int cacheTimeout = CACHE_TIMEOUT_FACTOR * otpTimeout;
        // With the default otpTimeout of 300 the cache expires entries after 600 s; get() throws
        // NoSuchElementException if the registry holds no bean named cacheManagerName.
        otpCacheHolder = new OtpCacheAccessor(
                registry.<CacheManager>lookupByName(cacheManagerName).get()
                , clusteredCacheManagerRepository);
        // The cache is set up before any resource or flow check, so a later failure in this method
        // happens after the cache has been defined.
        otpCacheHolder.defineDynamicCache(configName, PARENT_CACHE_CONFIGURATION_NAME, otpCacheName, cacheTimeout,
                DEFAULT_MAX_COUNT, otpClustering);

        // Only the language is set, and no validation takes place: any string, known code or not,
        // yields a Locale.
        this.defaultLocale = new Locale(defaultLocaleStr);
        // Two files must exist: the base name plus ".properties", e.g.
        // "classpath:otp_messages.properties", and the default-language variant, e.g.
        // "classpath:otp_messages_cs.properties"; a missing one fails with SEC_OTP_001.
        boolean genericResourceExists = SecurityUtils.getResource(smsTemplateFilename + ".properties").exists();
        if (!genericResourceExists) {
            throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_001,
                    MessageFormat.format("{0}: Generic message resource not found: {1}", configName, smsTemplateFilename));
        }
        
        genericResourceExists = SecurityUtils.getResource(smsTemplateFilename + "_" + defaultLocale.getLanguage() + ".properties").exists();
        if (!genericResourceExists) {
            throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_001,
                    MessageFormat.format("{0}: Default message resource not found: {1}", configName, smsTemplateFilename));
        }
        // Created only after both resource checks pass, with the base name and the default locale.
        messages = new SpringMessages(smsTemplateFilename, defaultLocale);

        // The lookup handler is mandatory; an unknown flow name fails with SEC_OTP_003.
        java.util.Optional<Flow> optFlow = registry.lookupByName(lookupHandlerName);
        if (!optFlow.isPresent()) {
            throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_003,
                    MessageFormat.format("{0}: Lookup handler flow not found: {1}", configName, lookupHandlerName));
        }
        lookupHandler = optFlow.get();
        logger.info("{}: Lookup handler {} has been found.", configName, lookupHandlerName);

        // Success and error handlers are optional: a blank name only logs a warning and leaves the
        // field null, but a name that does not resolve to a flow fails with SEC_OTP_004 or
        // SEC_OTP_005.
        if (StringUtils.isNotBlank(successHandlerName)) {
            java.util.Optional<Flow> optional = registry.lookupByName(successHandlerName);
            if (!optional.isPresent()) {
                throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_004,
                        MessageFormat.format("{0}: Success handler flow not found: {1}", configName, successHandlerName));
            }
            successHandler = optional.get();
            logger.info("{}: Success handler {} has been found.", configName, successHandlerName);
        } else {
            logger.warn("{}: Success handler is not defined.", configName);
        }

        if (StringUtils.isNotBlank(errorHandlerName)) {
            java.util.Optional<Flow> optional = registry.lookupByName(errorHandlerName);
            if (!optional.isPresent()) {
                throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_005,
                        MessageFormat.format("{0}: Error handler flow not found: {1}", configName, errorHandlerName));
            }
            errorHandler = optional.get();
            logger.info("{}: Error handler {} has been found.", configName, errorHandlerName);
        } else {
            logger.warn("{}: Error handler is not defined.", configName);
        }

        try {
            smsServiceUrl = new URL(smsServiceUri).toURI();
        } catch (URISyntaxException | MalformedURLException ex) {
            throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_007,
                    MessageFormat.format("{0}: SMS service URL is invalid: {1}", configName, ex.getLocalizedMessage()),ex);
        }

        // An unresolved reference only logs a warning and leaves costCenters null; keys are cast
        // to String, so the referenced map must use String keys such as lower-case country codes,
        // and each value is converted with CostCenter.from.
        if (StringUtils.isNotBlank(costCentersRef)) {
            java.util.Optional<Map<?, ?>> optional = registry.lookupByName(costCentersRef);
            if (optional.isPresent()) {
                HashMap<String, CostCenter> cc = new HashMap<>();
                optional.get().entrySet().stream().forEach(e -> cc.put((String) e.getKey(), CostCenter.from(e.getValue())));
                costCenters = cc;
                logger.info("{}: Cost centers {} have been found.", configName, costCenters);
            } else {
                logger.warn("{}: Cost centers are not defined under {}.", configName, costCentersRef);
            }
        }

        // The resolver gets the whole configuration and the expression manager; it is created only
        // after every earlier check has passed.
        this.propertiesResolver = new TemplatePropertiesResolver(this, expressionManager);

        // Initialize escaper.
        if (this.escapeValues) {
            // The escaper class is loaded by name, must be a ValueEscaper and needs a no-argument
            // constructor; any failure, including the type check's IllegalArgumentException or a
            // null class name, is rethrown as SEC_OTP_009.
            try {
                Class<?> esc = Class.forName(escaperClassName);
                if (!ValueEscaper.class.isAssignableFrom(esc)) {
                    throw new IllegalArgumentException(MessageFormat.format("Value escaper class {0} must extend {1}", escaperClassName, ValueEscaper.class.getName()));
                }
                // Unchecked cast: only the ValueEscaper type is verified, not its String type
                // argument.
                this.valueEscaper = (ValueEscaper<String>) esc.newInstance();
            } catch (Exception ex) {
                throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_009,
                        MessageFormat.format("Failed to instantiate value escaper {0} defined in config {1}.", escaperClassName, configName),ex);
            }
        }

        // Set only at the end, so a failed initialise leaves it false and the next call repeats
        // every step, including the cache setup, which then reuses the existing cache.
        initialised = true;
        logger.info("Initializing config with name " + configName + " done");
    }

    @Override
    public void dispose() {
        logger.info("Disposing config with name " + configName);
        // Only the guard is reset; the cache holder, flows and other runtime fields keep their
        // values until the next initialise overwrites them.
        this.initialised = false;
        logger.info("Disposing config with name " + configName + " done");
    }

    @Override
    public void start() throws MuleException {
        logger.info("Eagerly inititializing config {} and cache: {}", configName, otpCacheName);
        // Delegates to initialise; if the lifecycle has already run it, the guard makes this a
        // no-op.
        this.initialise();
    }

    @Override
    public String toString() {
        // Lists the configured parameters for logging but not the runtime objects; the password
        // appears as "****" when set and as null otherwise.
        StringBuilder builder = new StringBuilder();
        builder.append("OtpConfig [configName=");
        builder.append(configName);
        builder.append(", cacheManagerName=");
        builder.append(cacheManagerName);
        builder.append(", smsServiceUri=");
        builder.append(smsServiceUri);
        builder.append(", smsSenderName=");
        builder.append(smsSenderName);
        builder.append(", smsUsername=");
        builder.append(smsUsername);
        builder.append(", smsPassword=");
        builder.append(smsPassword == null ? null : "****");
        builder.append(", smsTemplateFilename=");
        builder.append(smsTemplateFilename);
        builder.append(", defaultLocaleStr=");
        builder.append(defaultLocaleStr);
        builder.append(", otpCacheName=");
        builder.append(otpCacheName);
        builder.append(", otpTimeout=");
        builder.append(otpTimeout);
        builder.append(", lookupHandlerName=");
        builder.append(lookupHandlerName);
        builder.append(", successHandlerName=");
        builder.append(successHandlerName);
        builder.append(", errorHandlerName=");
        builder.append(errorHandlerName);
        builder.append(", costCentersRef=");
        builder.append(costCentersRef);
        builder.append(", replaceMissingWith=");
        builder.append(replaceMissingWith);
        builder.append(", failOnMissing=");
        builder.append(failOnMissing);
        builder.append(", escapeValues=");
        builder.append(escapeValues);
        builder.append(", escapeClassName=");
        builder.append(escaperClassName);
        builder.append(", otpClustering=");
        builder.append(otpClustering);
        builder.append("]");
        return builder.toString();
    }

}
