package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of cache-evict: the cache and the key to remove.
 */
public class EvictFromCacheParameters {

	@Parameter
	private String cacheName;

	@Parameter
	private Object key;

	public String getCacheName() {
		return cacheName;
	}

	public Object getKey() {
		return key;
	}
}
