package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of cache-get-all-keys: the cache to list.
 */
public class GetAllKeysCacheParameters {

	@Parameter
	private String cacheName;

	public String getCacheName() {
		return cacheName;
	}
}
