package cz.evtelor.mule.itm.internal.operation;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.CacheException;
import cz.evtelor.mule.itm.internal.config.CacheConfig;
import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.itm.internal.metadata.JavaMetadataResolver;
import cz.evtelor.mule.itm.internal.parameter.ClearCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.EvictFromCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.GetAllKeysCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.GetFromCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.PutToCacheParameters;

import java.text.MessageFormat;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a container for operations, every public method in this class
 * will be taken as an extension operation.
 */
public class CacheOperation {
  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CacheOperation.class);
  
  
  /**
   * Clears the whole data in the cache
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   */
  @Execution(ExecutionType.BLOCKING)
  @Alias("cache-clear")
  @Throws(GenericErrorTypeProvider.class)
  public void clear(
      @Config final CacheConfig config,
      @ParameterGroup(name = "Cache parameters") final ClearCacheParameters parameters	//NOSONAR
      ) {
    // The config's delegate holds the manager found when the configuration was created, so no
    // registry lookup happens per call.
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Clearing cache {}", parameters.getCacheName());
    delegate.clear(parameters.getCacheName());
  }

  /**
   * Evicts from the cache data under given key
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   */
  @Execution(ExecutionType.BLOCKING)
  @Alias("cache-evict")
  @Throws(GenericErrorTypeProvider.class)
  public void evict(
      @Config final CacheConfig config,
      @ParameterGroup(name = "Cache parameters") final EvictFromCacheParameters parameters	//NOSONAR
      ) {
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Removing from cache {} key {}", parameters.getCacheName(), parameters.getKey());
    delegate.evict(parameters.getCacheName(), parameters.getKey());
  }
  
  /**
   * Gets the data from the cache for the given key
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   * @return Result with the data fetched from the cache
   */
  @Execution(ExecutionType.BLOCKING)
  @MediaType(value = ANY, strict = false)
  @Alias("cache-get")
  @Throws(GenericErrorTypeProvider.class)
  @OutputResolver(output = JavaMetadataResolver.class)
  public Result<Object, Void> get(
      @Config final CacheConfig config,
      @ParameterGroup(name = "Cache parameters") final GetFromCacheParameters parameters	//NOSONAR
      ) {
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Getting value from cache {} under key {}", parameters.getCacheName(), parameters.getKey());
    Object value = null;
    // A blank class name reads the value untyped; otherwise the stored value must be of the named
    // type.
    if (StringUtils.isBlank(parameters.getClazz())) {
      value = delegate.get(parameters.getCacheName(), parameters.getKey());
    } else {
      Class<?> clazz = null;
      try {
        LOGGER.debug("Loading class from {}", parameters.getClazz());
        // Class.forName(String) resolves through the class loader of this class, so the named type
        // must be visible to the module.
        clazz = Class.forName(parameters.getClazz());
      } catch (ClassNotFoundException e) {
        // An unknown class name is reported as ITM_CACHE_006 and the cache is never read.
        throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_006, MessageFormat.format("Problem loading class type {0} while trying to get data from the cache ''{1}'': {2}", parameters.getClazz(), parameters.getCacheName(), e.getLocalizedMessage()), e);
      }
      // A stored value of another type is not returned; the delegate reports it as ITM_CACHE_003.
      value = delegate.get(parameters.getCacheName(), parameters.getKey(), clazz);
    }
    
    Result.Builder<Object, Void> responseBuilder = Result.builder();
    
    // Tagged application/java because the value is an arbitrary Java object, possibly null, not
    // serialized content.
    return responseBuilder
              .output(value)
              .mediaType(org.mule.runtime.api.metadata.MediaType.APPLICATION_JAVA)
              .build();
  }

  /**
   * Puts the data under given key into the cache
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   */
  @Execution(ExecutionType.BLOCKING)
  @Alias("cache-put")
  @Throws(GenericErrorTypeProvider.class)
  public void put(
      @Config final CacheConfig config,
      @ParameterGroup(name = "Cache parameters") final PutToCacheParameters parameters	//NOSONAR
      ) {
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Adding to the cache {} key: {} value: {}", parameters.getCacheName(), parameters.getKey(), parameters.getValue());
    delegate.put(parameters.getCacheName(), parameters.getKey(), parameters.getValue());
  }

  /**
   * Puts the data under given key into the cache, but only if no value
   * already exists for that key. Returns the old value or {@code null} if none
   * existed previously.
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   * @return Result with the data replaced in the cache (becomes old value)
   */
  @Execution(ExecutionType.BLOCKING)
  @MediaType(value = ANY, strict = false)
  @Alias("cache-put-if-absent")
  @Throws(GenericErrorTypeProvider.class)
  @OutputResolver(output = JavaMetadataResolver.class)
  public Result<Object, Void> putIfAbsent(
      @Config final CacheConfig config,
      @ParameterGroup(name = "Cache parameters") final PutToCacheParameters parameters	//NOSONAR
      ) {
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Adding to the cache {} key: {} value: {}", parameters.getCacheName(), parameters.getKey(), parameters.getValue());
    // Null means the new value was stored, or that null was already stored under the key.
    Object oldValue = delegate.putIfAbsent(parameters.getCacheName(), parameters.getKey(), parameters.getValue());

    Result.Builder<Object, Void> responseBuilder = Result.builder();
    
    // The output is the value already in the cache, not the one supplied; it is null when the
    // supplied value was stored.
    return responseBuilder
              .output(oldValue)
              .mediaType(org.mule.runtime.api.metadata.MediaType.APPLICATION_JAVA)
              .build();
  }
  
  /**
   * Gets all keys stored in the cache
   * 
   * @param config The cache configuration
   * @param parameters The cache operation parameters
   * @return Result with all keys in the cache
   */
  @Execution(ExecutionType.BLOCKING)
  @MediaType(value = ANY, strict = false)
  @Alias("cache-get-all-keys")
  @Throws(GenericErrorTypeProvider.class)
  @OutputResolver(output = JavaMetadataResolver.class)
  public Result<Object, Void> getAllKeys(@Config final CacheConfig config, @ParameterGroup(name = "Cache parameters") final GetAllKeysCacheParameters parameters //NOSONAR
  ) {
    CacheDelegate delegate = new CacheDelegate(config.getCacheManagerDelegate());
    
    LOGGER.debug("Getting all keys from cache {}", parameters.getCacheName());
    // The set is the live key view of the native map; a cache whose native store is not a Map
    // fails with ITM_CACHE_008.
    Set<?> value = delegate.getAllKeys(parameters.getCacheName());

    Result.Builder<Object, Void> responseBuilder = Result.builder();
    
    return responseBuilder
              .output(value)
              .mediaType(org.mule.runtime.api.metadata.MediaType.APPLICATION_JAVA)
              .build();
  }
  
}
