package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of cache-get: the cache, the key and optionally the fully qualified type of the value.
 */
public class GetFromCacheParameters {

	@Parameter
	private String cacheName;

	@Parameter
	private Object key;

	@Parameter
	@Optional
	private String clazz;

	public String getCacheName() {
		return cacheName;
	}

	public Object getKey() {
		return key;
	}

	public String getClazz() {
		return clazz;
	}
}
