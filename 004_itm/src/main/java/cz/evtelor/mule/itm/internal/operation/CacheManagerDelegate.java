/*
 * Looks up a Spring CacheManager by bean name in the Mule registry once, at construction, and
 * keeps it for later callers. Construction fails with IllegalStateException when no bean of that
 * name is present.
 */
package cz.evtelor.mule.itm.internal.operation;

import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.springframework.cache.CacheManager;

public class CacheManagerDelegate {

	private final CacheManager cacheManager;

	public CacheManagerDelegate(final Registry registry, final String cacheManagerName) {
		Optional<CacheManager> cacheMgrOpt = registry.lookupByName(cacheManagerName);
		if (!cacheMgrOpt.isPresent()) {
			// The missing name is placed into the message so the failing configuration can be
			// identified.
			throw new IllegalStateException(I18nMessageFactory.createStaticMessage("Could not find cache manager with the name %s", cacheManagerName).getMessage());		//$NON-NLS-1$
		}
		this.cacheManager = cacheMgrOpt.get();
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

}
