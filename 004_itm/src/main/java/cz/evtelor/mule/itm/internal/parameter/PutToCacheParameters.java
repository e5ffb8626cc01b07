package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of cache-put and cache-put-if-absent: the cache, the key and the value.
 */
public class PutToCacheParameters {

	@Parameter
	private String cacheName;

	@Parameter
	private Object key;

	@Parameter
	private Object value;

	public String getCacheName() {
		return cacheName;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
