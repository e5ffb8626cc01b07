package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of cache-clear: the cache to clear.
 */
public class ClearCacheParameters {

	@Parameter
	private String cacheName;

	public String getCacheName() {
		return cacheName;
	}
}
