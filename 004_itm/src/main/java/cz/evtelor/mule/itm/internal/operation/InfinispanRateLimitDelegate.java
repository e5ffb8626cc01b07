package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.exception.RateLimitConfigurationException;
import cz.evtelor.mule.itm.api.http.RateLimitResult;
import cz.evtelor.mule.itm.internal.infinispan.RateLimitState;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.infinispan.Cache;
import org.infinispan.commons.CacheConfigurationException;
import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.spring.embedded.provider.SpringEmbeddedCacheManager;
import org.infinispan.transaction.TransactionMode;
import org.infinispan.util.function.SerializableBiFunction;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Rate-limit backend that keeps one fixed-window counter per key in an Infinispan cache. The cache
 * manager is resolved at construction; the cache itself is defined and fetched on first acquire.
 */
public class InfinispanRateLimitDelegate implements RateLimitDelegate {

	private static final String RATE_LIMIT_CACHE_NAME = "evtelor-toolbox-rate-limit-cache";

	private final EmbeddedCacheManager cacheManager;

	private final int numOwners;

	private final int expirationFactor;

	private volatile Cache<String, RateLimitState> rateLimitCache;

	public InfinispanRateLimitDelegate(final Registry registry, final String cacheManagerName,
			final int numOwners, final int expirationFactor) {

		final Optional<Object> cacheManagerOptional = registry.lookupByName(cacheManagerName);

		if (!cacheManagerOptional.isPresent()) {
			throw new IllegalStateException(I18nMessageFactory.createStaticMessage(
					"Could not find cache manager with the name %s", cacheManagerName)
							.getMessage());
		}

		final Object cacheManagerBean = cacheManagerOptional.get();

		// A Spring-wrapped manager is unwrapped to its native EmbeddedCacheManager, so the rest of
		// the class handles only one type.
		if (cacheManagerBean instanceof SpringEmbeddedCacheManager) {
			this.cacheManager = ((SpringEmbeddedCacheManager) cacheManagerBean)
					.getNativeCacheManager();
		} else if (cacheManagerBean instanceof EmbeddedCacheManager) {
			this.cacheManager = (EmbeddedCacheManager) cacheManagerBean;
		} else {
			throw new IllegalStateException(I18nMessageFactory.createStaticMessage(
					"Bean '%s' is not an Infinispan EmbeddedCacheManager or SpringEmbeddedCacheManager. Actual type is %s",
					cacheManagerName, cacheManagerBean.getClass().getName()).getMessage());
		}

		this.numOwners = numOwners;
		this.expirationFactor = expirationFactor;
	}

	/**
	 * Acquires a rate-limit permit for the provided key.
	 *
	 * <p>
	 * The method increments the stored request counter and returns a
	 * {@link RateLimitResult} containing the current rate-limit state.
	 *
	 * <p>
	 * The update is performed atomically in the Infinispan cache. Depending on
	 * the cache mode:
	 *
	 * <ul>
	 * <li>LOCAL - consistency exists only within the local node</li>
	 * <li>CLUSTERED - consistency exists across the whole cluster</li>
	 * </ul>
	 */
	@Override
	public RateLimitResult acquire(final String key, final long limit, final long periodMillis) {
		final Cache<String, RateLimitState> cache = getRateLimitCache();

		// Entries live for period times expirationFactor. For example, 60000 ms × 2 gives 120000
		// ms, so an idle key outlives its window and is then dropped by the cache.
		final long lifespan = calculateLifespan(periodMillis);

		// compute applies the function atomically per key, so concurrent requests never count from
		// the same old value. In a distributed cache the function may run on the owning node,
		// which is why it is serializable.
		final RateLimitState state = cache.compute(key,
				new RateLimitComputeFunction(limit, periodMillis), lifespan,
				TimeUnit.MILLISECONDS);

		// The compute function caps the count at limit + 1, so a denied request always reports
		// remaining 0.
		final boolean allowed = state.getRequestCount() <= limit;
		final long remaining = Math.max(0L, limit - state.getRequestCount());
		// Example: period 60000, window started at 1000, evaluated at 16000. Elapsed is 15000 and
		// reset is 45000 ms. Both values are clamped at zero.
		final long elapsed = Math.max(0L, state.getEvaluatedAt() - state.getWindowStart());
		final long reset = Math.max(0L, periodMillis - elapsed);

		return new RateLimitResult(allowed, remaining, limit, reset);
	}

	/**
	 * Lazily initializes the cache in a thread-safe manner using the
	 * double-checked locking pattern.
	 *
	 * @return Initialized rate-limit cache
	 */
	private Cache<String, RateLimitState> getRateLimitCache() {
		// Read the volatile field once, so the fast path does a single volatile read and returns
		// the value it checked.
		Cache<String, RateLimitState> result = rateLimitCache;

		if (result == null) {
			synchronized (this) {
				// Re-check under the lock, because another thread may have set the cache while
				// this one waited.
				result = rateLimitCache;

				if (result == null) {
					// The configuration must be defined before getCache so the cache is created
					// with it.
					defineRateLimitCache();
					result = cacheManager.getCache(RATE_LIMIT_CACHE_NAME);
					// Publish only once the cache is fully obtained, so other threads never see a
					// partial value.
					rateLimitCache = result;
				}
			}
		}

		return result;
	}

	/**
	 * Creates the runtime cache definition when no cache configuration with the
	 * rate-limit cache name exists yet.
	 *
	 * <p>
	 * Behavior depends on cluster configuration:
	 *
	 * <ul>
	 * <li>CLUSTERED EmbeddedCacheManager → distributed synchronous cache</li>
	 * <li>LOCAL EmbeddedCacheManager → local cache</li>
	 * </ul>
	 */
	private void defineRateLimitCache() {
		final Configuration existingConfiguration =
				cacheManager.getCacheConfiguration(RATE_LIMIT_CACHE_NAME);

		// An existing definition with this name wins and is left untouched, and numOwners is then
		// not applied.
		if (existingConfiguration != null) {
			return;
		}

		try {
			final ConfigurationBuilder cacheConfiguration = new ConfigurationBuilder();

			if (isClustered()) {
				// Each counter is kept on numOwners nodes, and a write waits for them before
				// compute returns.
				cacheConfiguration.clustering().cacheMode(CacheMode.DIST_SYNC).hash()
						.numOwners(numOwners);
			} else {
				cacheConfiguration.clustering().cacheMode(CacheMode.LOCAL);
			}

			// Atomicity comes from compute alone, not from transactions.
			cacheConfiguration.transaction().transactionMode(TransactionMode.NON_TRANSACTIONAL);

			cacheManager.defineConfiguration(RATE_LIMIT_CACHE_NAME, cacheConfiguration.build());

		} catch (final CacheConfigurationException e) {
			// Kept as a distinct exception so the operation reports it as a configuration error
			// and does not fail open.
			throw new RateLimitConfigurationException(
					"Unable to define clustered rate-limit cache 'evtelor-toolbox-rate-limit-cache'",
					e);
		}
	}

	/**
	 * Calculates the cache entry lifespan for the configured rate-limit period.
	 *
	 * @param periodMillis
	 *            Rate-limit window size in milliseconds
	 *
	 * @return Cache entry lifespan in milliseconds
	 */
	private long calculateLifespan(final long periodMillis) {
		try {
			// multiplyExact throws on long overflow instead of wrapping to a negative lifespan.
			return Math.multiplyExact(periodMillis, expirationFactor);
		} catch (final ArithmeticException e) {
			throw new IllegalArgumentException("Rate-limit expiration lifespan is too large", e);
		}
	}

	/**
	 * Determines whether the Infinispan cache manager is configured as
	 * clustered.
	 *
	 * @return {@code true} when the cache manager uses a clustered
	 *         configuration
	 */
	private boolean isClustered() {
		return cacheManager.getCacheManagerConfiguration().isClustered();
	}

	/**
	 * Serializable compute function used for distributed cache execution.
	 *
	 * <p>
	 * The function executes atomically within the Infinispan cache and ensures
	 * that rate-limit updates are not lost due to concurrent access.
	 */
	private static final class RateLimitComputeFunction
			implements SerializableBiFunction<String, RateLimitState, RateLimitState>, Serializable {

		private static final long serialVersionUID = 1L;

		private final long limit;

		private final long periodMillis;

		private RateLimitComputeFunction(final long limit, final long periodMillis) {
			this.limit = limit;
			this.periodMillis = periodMillis;
		}

		/**
		 * Updates the rate-limit state for the current request.
		 *
		 * <p>
		 * Behavior:
		 *
		 * <ul>
		 * <li>Creates a new window if the cache entry does not exist</li>
		 * <li>Resets the window if the period has expired</li>
		 * <li>Increments the request counter otherwise</li>
		 * <li>Avoids unlimited counter growth after the limit is exceeded</li>
		 * </ul>
		 */
		@Override
		public RateLimitState apply(final String key, final RateLimitState currentState) {
			// Time is taken where the function runs, not from the caller.
			final long now = System.currentTimeMillis();

			if (currentState == null || isWindowExpired(currentState, now)) {
				// A missing or expired window restarts with this request counted as 1.
				return new RateLimitState(now, 1L, now);
			}

			final long newRequestCount;

			// Example with limit 3: counts go 1, 2, 3 (allowed), then 4 (denied), and stay at 4
			// until the window expires.
			if (currentState.getRequestCount() >= limit) {

				/*
				 * Once the limit is exceeded the counter no longer needs to grow infinitely.
				 * limit + 1 preserves enough information to mark the request as denied.
				 */
				newRequestCount = limit + 1L;
			} else {
				newRequestCount = currentState.getRequestCount() + 1L;
			}

			// windowStart is kept, so this is a fixed window and reset is measured from its start.
			return new RateLimitState(currentState.getWindowStart(), newRequestCount, now);
		}

		/**
		 * Checks whether the rate-limit window expired.
		 *
		 * <p>
		 * Expiration occurs when:
		 *
		 * <ul>
		 * <li>System time moved backwards</li>
		 * <li>The configured period elapsed</li>
		 * </ul>
		 */
		private boolean isWindowExpired(final RateLimitState currentState, final long now) {
			// When the clock moves backwards, now - windowStart is negative and would never reach
			// periodMillis, so the window is restarted instead.
			return now < currentState.getWindowStart()
					|| now - currentState.getWindowStart() >= periodMillis;
		}
	}
}
