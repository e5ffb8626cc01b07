package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.CacheException;
import cz.evtelor.mule.itm.api.exception.CacheNotFoundException;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.artifact.Registry;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Wraps a Spring CacheManager and turns every cache failure into a CacheException or
 * CacheNotFoundException carrying a module error code.
 */
public class CacheDelegate {
	private final CacheManager cacheManager;
	/**
	 * Set only by the registry constructor; stays null when built from a CacheManagerDelegate,
	 * which has already looked up the manager.
	 */
	private Registry registry;

	/**
	 * Creates a new instance of the cache delegate from the cache manager delegate
	 * 
	 * @param cacheManagerDelegate The cache manager
	 */
	public CacheDelegate(final CacheManagerDelegate cacheManagerDelegate) {
		// A null manager fails here with NullPointerException; a null delegate argument throws
		// here too.
		Objects.requireNonNull(cacheManagerDelegate.getCacheManager(), "The cache manager must not be null!");
		
		cacheManager = cacheManagerDelegate.getCacheManager();
	}

	/**
	 * Creates a new instance of the cache delegate from Mule registry (looks up cache manager registred in config)
	 * 
	 * @param registry The Mule registry
	 * @param cacheManagerName The bean name of the cache manager
	 */
	public CacheDelegate(final Registry registry, final String cacheManagerName) {
		// A null name fails with NullPointerException here rather than as a registry lookup error.
		Objects.requireNonNull(cacheManagerName, "The cache manager name must not be null!");
		
		// Must be assigned before the lookup below, which reads this field.
		this.registry = registry;

		cacheManager = getCacheManagerOrThrow(cacheManagerName);
	}

	/**
	 * Clears the whole data in the cache
	 * 
	 * @param cacheName The name of the cache
	 */
	public void clear(final String cacheName) {
		getCacheOrThrow(cacheName).clear();
	}

	/**
	 * Gets the data from the cache for the given key
	 * 
	 * @param cacheName The name of the cache
	 * @param key The key to be fetched from the cache
	 * @return The data stored in the cache under the key
	 */
	public Object get(final String cacheName, final Object key) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			// A null wrapper means no entry for the key, a wrapper holding null means null was
			// stored; both return null.
			Cache.ValueWrapper wrapper = cache.get(key);
			if (wrapper == null) {
				return null;
			} else {
				return wrapper.get();	
			}
		} catch (Exception e) {
			// Any failure of the underlying cache, runtime exceptions included, is reported as
			// ITM_CACHE_003.
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_003, MessageFormat.format("Problem occurred while getting value from the cache ''{0}'' under key {1}. {2}", cacheName, key, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Gets the data from the cache for the given key
	 * 
	 * @param cacheName The name of the cache
	 * @param key The key to be fetched from the cache
	 * @return The data stored in the cache under the key
	 */
	public <T> T get(final String cacheName, final Object key, final Class<T> clazz) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			// Spring throws IllegalStateException when the stored value is not of the requested
			// type; that is reported as ITM_CACHE_003 like any read failure.
			return cache.get(key, clazz);
		} catch (Exception e) {
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_003, MessageFormat.format("Problem occurred while getting value from the cache ''{0}'' under key {1}. {2}", cacheName, key, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Gets all keys stored in the cache, the native cache is expected to be a {@link Map}
	 * 
	 * @param cacheName The name of the cache
	 * @return The keys of the cache
	 */
	public <T> Set<T> getAllKeys(final String cacheName) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			// Works only when the native store is a Map; any other native type throws
			// ClassCastException, reported as ITM_CACHE_008.
			@SuppressWarnings("unchecked")
			Map<T, ?> nativeCache = (Map<T, ?>) cache.getNativeCache();
			// The key view is backed by the native map, so it changes as entries are added or
			// evicted.
			return nativeCache.keySet();
		} catch (Exception e) {
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_008, MessageFormat.format("Problem occurred while getting all keys from the cache ''{0}''. {1}", cacheName, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Evicts from the cache data under given key
	 * 
	 * @param cacheName The name of the cache
	 * @param key The key to be evicted from the cache
	 */
	public void evict(final String cacheName, final Object key) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			cache.evict(key);
		} catch (Exception e) {
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_004, MessageFormat.format("Problem occurred while removing value from the cache ''{0}'' under key {1}. {2}", cacheName, key, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Puts the data under given key into the cache
	 * 
	 * @param cacheName The name of the cache
	 * @param key The key to be stored in the cache for the data
	 * @param value The value to be stored in the cache
	 */
	public void put(final String cacheName, final Object key, final Object value) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			cache.put(key, value);
		} catch (Exception e) {
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_005, MessageFormat.format("Problem occurred while storing value in the cache ''{0}'' under key {1}. {2}", cacheName, key, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Puts the data under given key into the cache, but only if no value
	 * already exists for that key. Returns the old value or {@code null} if none
	 * existed previously.
	 * 
	 * @param cacheName The name of the cache
	 * @param key The key to be stored in the cache for the data
	 * @param value The value to be stored in the cache
	 * @return the old value or {@code null} if none existed previously.
	 */
	public Object putIfAbsent(final String cacheName, final Object key, final Object value) {
		Cache cache = getCacheOrThrow(cacheName);
		try {
			// Spring returns null when the value was stored, otherwise a wrapper of the value
			// already present, which stays unchanged.
			Cache.ValueWrapper wrapper = cache.putIfAbsent(key, value);
			if (wrapper == null) {
				return null;
			} else {
				return wrapper.get();	
			}
		} catch (Exception e) {
			// Shares ITM_CACHE_005 with put, so a failed write has the same code for both
			// operations.
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_005, MessageFormat.format("Problem occurred while storing value in the cache ''{0}'' under key {1}. {2}", cacheName, key, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Gets the cache with given name, if the cache does not exist it throws an exception
	 * 
	 * @param cacheName The name of the cache
	 * @return The cache with given name
	 */
	private Cache getCacheOrThrow(final String cacheName) {
		try {
			Cache cache = cacheManager.getCache(cacheName);
			// A CacheManager may return null for an unknown name; that becomes ITM_CACHE_001.
			if (cache == null) {
				throw new CacheNotFoundException(ToolBoxModuleErrorCode.ITM_CACHE_001, MessageFormat.format("The cache ''{0}'' was not found!", cacheName));
			}
			return cache;
		} catch (CacheNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new CacheNotFoundException(ToolBoxModuleErrorCode.ITM_CACHE_002, MessageFormat.format("Problem occurred while getting the cache ''{0}''. {1}", cacheName, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Fetches the cache manager from registry by its name
	 * 
	 * @param cacheManagerName The bean name of the cache manager
	 * @return The cache manager
	 */
	private CacheManager getCacheManagerOrThrow(final String cacheManagerName) {
		try {
			Optional<CacheManager> cmOpt = registry.lookupByName(cacheManagerName);
			if (!cmOpt.isPresent()) {
				throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_007, MessageFormat.format("The cache manager ''{0}'' was not found!", cacheManagerName));
			}
			// A bean of another type under this name fails the cast on return and is reported as
			// ITM_CACHE_007.
			return cmOpt.get();
		} catch (Exception e) {
			throw new CacheException(ToolBoxModuleErrorCode.ITM_CACHE_007, MessageFormat.format("Problem occurred while fetching the cache manager ''{0}''. {1}", cacheManagerName, e.getLocalizedMessage()), e);
		}
	}

}
