/*
 * Creates or reuses the Infinispan cache that holds OTP entries and remembers which Spring cache
 * manager serves it. defineDynamicCache must run before the getters mean much: until then
 * getOtpCache returns null and getCacheManager returns the manager given to the constructor. In
 * local mode the cache is defined on that default manager, derived from a parent template with
 * expiration and an entry limit. In clustered mode a manager is looked up by name in a shared
 * repository; if none is registered, a new manager with a JGroups transport is built from a
 * rendered JGroups file and registered for reuse. In both modes a newly defined cache takes its
 * base settings from the parent template on the default manager.
 */
package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.exception.OtpInitializationException;
import cz.evtelor.mule.security.api.parameter.OtpClusteringParameters;
import cz.evtelor.mule.security.internal.component.OtpClusteredCacheManagerRepository;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.infinispan.commons.marshall.JavaSerializationMarshaller;
import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.infinispan.spring.embedded.provider.SpringEmbeddedCacheManager;
import org.jgroups.JChannel;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Cache creation facility.
 */
public class OtpCacheAccessor {

    private static final Logger     logger                        = LoggerFactory.getLogger(OtpCacheAccessor.class);

    /** Default cache mamager set in setting. */
    private final CacheManager cacheManager;

    /** Currently active cache manager */
    private CacheManager            activeCacheManager;
    /** Cache instance where OTP message information is stored. */
    private Cache                   otpCache;

    /**
     * Set by defineDynamicCache: true when clustering parameters are given and their cache mode is
     * anything other than LOCAL.
     */
    private boolean clustered;

    /**
     * Shared store of clustered cache managers keyed by name, so configurations naming the same
     * clustered manager reuse one manager and transport instead of each building its own.
     */
    private final OtpClusteredCacheManagerRepository clusteredCacheManagerRepository;

    /**
     * Creates instance.
     * 
     * @param cacheManager Cache manager set in <cache:manager>
     * @param clusteredCacheManagerRepository repository of clustered cache managers
     */
    OtpCacheAccessor(CacheManager cacheManager, OtpClusteredCacheManagerRepository clusteredCacheManagerRepository) {
        this.cacheManager = cacheManager;
        // Starts as the default manager and is replaced only in clustered mode, so getCacheManager
        // is non-null even before defineDynamicCache runs.
        this.activeCacheManager = cacheManager;
        this.clusteredCacheManagerRepository = clusteredCacheManagerRepository;
    }


    /**
     * On initialization, dynamic cache is either created or retrieved (if it already exists in the cache manager).
     * 
     * @param configName name of the module configuration in Mule app
     * @param parentCacheName name of the cache configuration the new cache is based on
     * @param cacheName name of the cache to instantiate
     * @param timeout timeout of the cache in sec
     * @param defaultMaxCount max items count in the cache
     * @param clustering clustering settings
     */
    void defineDynamicCache(String configName, String parentCacheName, String cacheName, int timeout, int defaultMaxCount,
            OtpClusteringParameters clustering) {
        // A null clustering object and a cache mode of "LOCAL" both select the local branch; any
        // other string, such as "DIST_SYNC", selects clustering and must later parse as a
        // CacheMode constant, otherwise valueOf throws and the failure is wrapped as SEC_OTP_014.
        this.clustered = clustering != null && !CacheMode.LOCAL.name().equals(clustering.getCacheMode());
        if (this.clustered) {
            Optional<CacheManager> optionalCacheManager = clusteredCacheManagerRepository.lookup(clustering.getClusteredCacheManagerName());
            // The repository entry is cast to SpringEmbeddedCacheManager to reach the native
            // Infinispan manager; a missing entry leaves nativeCacheManager null, which marks that
            // a new manager must be built.
            EmbeddedCacheManager nativeCacheManager = optionalCacheManager.isPresent() ? ((SpringEmbeddedCacheManager)optionalCacheManager.get()).getNativeCacheManager() : null;
            boolean cacheIsNotRegistered = nativeCacheManager == null;

            // Reuse path: the named manager exists and already has this cache, so nothing is
            // defined and the timeout and max count passed in are ignored in favour of the
            // existing cache's settings.
            if (!cacheIsNotRegistered && nativeCacheManager.cacheExists(cacheName)) {
                this.activeCacheManager = optionalCacheManager.get();
                this.otpCache = activeCacheManager.getCache(cacheName);
                logger.warn("{}: Clustered cache {} already exists, so using it. Cache: {}", configName, cacheName,
                        activeCacheManager.getCache(cacheName));
            } else {
                // New cache does not exist => create a new one with a specified maxIdle time.
                try {
                    // Base settings for the new cache; both branches below read them from the
                    // parent template on the default manager, never from the clustered one.
                    org.infinispan.configuration.cache.Configuration config = null;
                    if (cacheIsNotRegistered) {
                        logger.info("{}: Creating new cache manager {} ...",configName, clustering.getClusteredCacheManagerName());
                        // nativeCacheManager points at the default manager only long enough to
                        // read its global settings and the parent template; it is replaced by the
                        // newly built manager once that exists.
                        nativeCacheManager = ((SpringEmbeddedCacheManager) this.cacheManager).getNativeCacheManager();
                        GlobalConfiguration managerConfig = nativeCacheManager.getCacheManagerConfiguration();
                        config = nativeCacheManager.getCacheConfiguration(parentCacheName);
                        logger.debug("Parent cache config: {}", config);

                        // Cache values are marshalled with Java serialization, and the allow list
                        // limits which classes may be deserialized.
                        GlobalConfigurationBuilder builder = new GlobalConfigurationBuilder();
                        builder.serialization().marshaller(new JavaSerializationMarshaller()).allowList()
                        .addRegexps("cz.evtelor.mule.security.*");

                        // The rendered JGroups configuration goes to a temp file whose name
                        // contains the cache name; the finally block deletes it whether or not
                        // channel creation succeeds.
                        Path configFile = Files.createTempFile("ism-jgroups-" + cacheName + "-", "-updated");
                        // The JGroups template is loaded as a resource relative to this class,
                        // using the file name from the clustering parameters.
                        String jgroupsContent = IOUtils.getResourceAsString(clustering.getJgroupsConfigFileName(), this.getClass());
                        logger.debug("JGroups file before: {}", jgroupsContent);
                        // Each comma-separated host gets the TCP port in brackets, e.g. hosts
                        // "a,b" with port 7800 become "a[7800],b[7800]"; split does not trim, so
                        // spaces around names are kept.
                        String stringHosts = Arrays.stream(clustering.getInitialHosts().split(","))
                                .map(host -> host + "[" + clustering.getTcpPortNumber() + "]")
                                .collect(Collectors.joining(","));
                        logger.debug("JGroups hosts: {}", stringHosts);
                        // Fills the ${ISM_PORT} placeholder with the port number and
                        // ${ISM_INITIAL_HOSTS} with the bracketed host list built above.
                        jgroupsContent = jgroupsContent
                                .replaceAll("\\$\\{ISM_PORT\\}", Integer.toString(clustering.getTcpPortNumber()))
                                .replaceAll("\\$\\{ISM_INITIAL_HOSTS\\}", stringHosts);
                        // WRITE with TRUNCATE_EXISTING overwrites the empty temp file just
                        // created, encoding the content as UTF-8.
                        Files.write(configFile, jgroupsContent.getBytes("UTF-8"), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                        logger.debug("JGroups file after: {}", jgroupsContent);
                        // The channel is read from the file while it still exists; the stream is
                        // closed before the finally block deletes the file.
                        try (InputStream inStr = new FileInputStream(configFile.toFile())) {
                            JChannel channel = new JChannel(inStr);
                            JGroupsTransport transport = new JGroupsTransport(channel);
                            // Copies the default manager's global settings, then sets the
                            // transport to the prepared channel along with the cluster, node,
                            // machine and rack identifiers from the clustering parameters.
                            GlobalConfiguration globalConfig = builder
                                    .read(managerConfig)
                                    .transport()
                                    .transport(transport)
                                    .clusterName(clustering.getClusterName())
                                    .nodeName(clustering.getNodeName())
                                    .machineId(clustering.getMachineId())
                                    .rackId(clustering.getRackId())
                                    .build();

                            EmbeddedCacheManager nativeManager = new DefaultCacheManager(globalConfig);
                            // Wrapped for Spring and registered under the clustered manager name,
                            // so a later configuration using the same name finds it and skips
                            // building another.
                            this.activeCacheManager = new SpringEmbeddedCacheManager(nativeManager);
                            this.clusteredCacheManagerRepository.put(clustering.getClusteredCacheManagerName(), activeCacheManager, false);
                            // Redirects the cache definition below to the new manager instead of
                            // the default one it pointed at.
                            nativeCacheManager = nativeManager;
                            logger.info("{}: Creating new cache manager {} done.", configName, clustering.getClusteredCacheManagerName());
                        } finally {
                            Files.deleteIfExists(configFile);
                        }
                    } else {
                        // The clustered manager exists but lacks this cache: the template still
                        // comes from the default manager while the cache is defined on the
                        // clustered manager.
                        config = ((SpringEmbeddedCacheManager) this.cacheManager).getNativeCacheManager().getCacheConfiguration(parentCacheName);
                        logger.debug("Parent cache config in existing cache manager: {}", config);
                        this.activeCacheManager = optionalCacheManager.get();
                    }

                    logger.info("{}: Creating new dynamic clustered cache {} with timeout {}.", configName, cacheName, timeout);
                    // Copies the parent template, marks the result as a concrete cache rather than
                    // a template, expires entries after timeout seconds both idle and absolute,
                    // keeps them on heap up to defaultMaxCount, and applies the requested cache
                    // mode with numOwners copies per entry; with timeout 600 an entry lives at
                    // most 600 s however often it is read.
                    nativeCacheManager.defineConfiguration(cacheName,
                            new ConfigurationBuilder().read(config)
                            .template(Boolean.FALSE)
                            .expiration()
                            .maxIdle(timeout, TimeUnit.SECONDS)
                            .lifespan(timeout, TimeUnit.SECONDS)
                            .memory()
                            .storage(StorageType.HEAP)
                            .maxCount(defaultMaxCount)
                            .clustering()
                            .cacheMode(CacheMode.valueOf(clustering.getCacheMode()))
                            .hash()
                            .numOwners(clustering.getOwnersNumber())
                            .build());

                    // Read through the Spring wrapper so callers get the Spring Cache view of the
                    // cache just defined.
                    this.otpCache = activeCacheManager.getCache(cacheName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure in this branch, including file IO, JGroups channel setup or an
                    // unknown cache mode, is rethrown as OtpInitializationException with code
                    // SEC_OTP_014 and the original cause.
                    throw new OtpInitializationException(SecurityErrorCode.SEC_OTP_014,
                            MessageFormat.format("Failed to instantiate clustered cache {0} defined in config {1}: {2}", cacheName,
                                    configName, ex.getLocalizedMessage()),ex);
                }
            }
        } else {
            // Local mode always uses the default manager; if it is not a
            // SpringEmbeddedCacheManager the cast throws ClassCastException.
            EmbeddedCacheManager manager = ((SpringEmbeddedCacheManager) cacheManager).getNativeCacheManager();
            // An existing cache of this name is reused unchanged, keeping whatever timeout and
            // size it was first defined with.
            if (!manager.cacheExists(cacheName)) {
                // New cache does not exist => create a new one with a specified maxIdle time.
                logger.info("{}: Creating new dynamic local cache {} with timeout {}.", configName, cacheName, timeout);
                org.infinispan.configuration.cache.Configuration config = manager.getCacheConfiguration(parentCacheName);
                // Same derivation as the clustered case but without clustering settings, so the
                // cache mode comes from the parent template.
                manager.defineConfiguration(cacheName,
                        new ConfigurationBuilder().read(config)
                        .template(Boolean.FALSE)
                        .expiration()
                        .maxIdle(timeout, TimeUnit.SECONDS)
                        .lifespan(timeout, TimeUnit.SECONDS)
                        .memory()
                        .storage(StorageType.HEAP)
                        .maxCount(defaultMaxCount)
                        .build());

                this.otpCache = cacheManager.getCache(cacheName);
            } else {
                this.otpCache = cacheManager.getCache(cacheName);
                logger.warn("{}: Local cache {} already exists, so using it. Cache: {}", configName, cacheName, cacheManager.getCache(cacheName));
            }
        }
    }

    /**
     * Returns the default manager in local mode and the clustered one after a clustered setup.
     */
    public CacheManager getCacheManager() {
        return this.activeCacheManager;
    }

    /**
     * Null until defineDynamicCache has run.
     */
    public Cache getOtpCache() {
        return otpCache;
    }

}
