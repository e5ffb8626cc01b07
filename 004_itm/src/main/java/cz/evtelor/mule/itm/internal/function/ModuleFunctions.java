package cz.evtelor.mule.itm.internal.function;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.CacheException;
import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.itm.internal.metadata.JavaMetadataResolver;
import cz.evtelor.mule.itm.internal.operation.CacheDelegate;

import java.text.MessageFormat;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module level functions
 * 
 */
public final class ModuleFunctions {
	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ModuleFunctions.class);

	/**
	 * Mule registry that allows to lookup objects registered in Mule configuration
	 */
	@Inject
	private Registry registry;

	/**
	 * Clears the whole data in the cache
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 */
	@Alias("cacheClear")
	@Throws(GenericErrorTypeProvider.class)
	public void clear(final String cacheManagerName, final String cacheName) {
		// A new delegate is built on every call, so the cache manager is looked up in the registry
		// by name each time; an unknown name fails here with ITM_CACHE_007 before any cache is
		// touched.
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Clearing cache {}", cacheName);
		delegate.clear(cacheName);
	}

	/**
	 * Evicts from the cache data under given key
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 * @param key The key to be evicted from the cache
	 */
	@Alias("cacheEvict")
	@Throws(GenericErrorTypeProvider.class)
	public void evict(final String cacheManagerName, final String cacheName, final Object key) {
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Removing from cache {} key {}", cacheName, key);
		delegate.evict(cacheName, key);
	}

	/**
	 * Gets the data from the cache for the given key
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 * @param key The key to be fetched from the cache
	 * @param clazzName Optional fully qualified name of the expected value type
	 * @return The data stored in the cache under the key
	 */
	@MediaType(value = ANY, strict = false)
	@Alias("cacheGet")
	@Throws(GenericErrorTypeProvider.class)
	@OutputResolver(output = JavaMetadataResolver.class)
	public Object get(final String cacheManagerName, final String cacheName, final Object key, @Optional final String clazzName) {
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Getting value from cache {} under key {}", cacheName, key);
		Object value = null;
		// A blank or absent class name reads the value untyped; otherwise the stored value must be
		// of the named type.
		if (StringUtils.isBlank(clazzName)) {
			value = delegate.get(cacheName, key);
		} else {
			Class<?> clazz = null;
			try {
				LOGGER.debug("Loading class from {}", clazzName);
				// Class.forName(String) resolves through the class loader of this class, so the
				// named type must be visible to the module.
				clazz = Class.forName(clazzName);
			} catch (ClassNotFoundException e) {
				// An unknown class name is reported as ITM_CACHE_006 and the cache is never read.
				throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_006, MessageFormat.format("Problem loading class type {0} while trying to get data from the cache ''{1}'': {2}", clazzName, cacheName, e.getLocalizedMessage()), e);
			}
			// A stored value of another type is not returned; the delegate reports it as
			// ITM_CACHE_003.
			value = delegate.get(cacheName, key, clazz);
		}
		
		// Null both when the key is absent and when null was stored under it.
		return value;
	}

	/**
	 * Puts the data under given key into the cache
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 * @param key The key to be stored in the cache for the data
	 * @param value The value to be stored in the cache
	 */
	@Alias("cachePut")
	@Throws(GenericErrorTypeProvider.class)
	public void put(final String cacheManagerName, final String cacheName, final Object key, final Object value) {
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Adding to the cache {} key: {} value: {}", cacheName, key, value);
		delegate.put(cacheName, key, value);
	}

	/**
	 * Puts the data under given key into the cache, but only if no value
	 * already exists for that key. Returns the old value or {@code null} if none
	 * existed previously.
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 * @param key The key to be stored in the cache for the data
	 * @param value The value to be stored in the cache
	 */
	@Alias("cachePutIfAbsent")
	@Throws(GenericErrorTypeProvider.class)
	@OutputResolver(output = JavaMetadataResolver.class)
	public Object putIfAbsent(final String cacheManagerName, final String cacheName, final Object key, final Object value) {
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Adding to the cache {} key: {} value: {}", cacheName, key, value);
		// Null means the new value was stored, or that null was already stored under the key;
		// otherwise the existing value is returned and left in place.
		return delegate.putIfAbsent(cacheName, key, value);
	}

	/**
	 * Gets all keys stored in the cache
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @param cacheName The name of the cache
	 */
	@MediaType(value = ANY, strict = false)
	@Alias("cacheGetAllKeys")
	@Throws(GenericErrorTypeProvider.class)
	@OutputResolver(output = JavaMetadataResolver.class)
	public Object getAllKeys(final String cacheManagerName, final String cacheName) {
		CacheDelegate delegate = new CacheDelegate(registry, cacheManagerName);
		
		LOGGER.debug("Getting all keys from cache {}", cacheName);
		// The returned set is the key view of the native map, not a copy, so it follows later
		// changes to the cache.
		return delegate.getAllKeys(cacheName);
	}

}
