/*
 * Keeps Spring caches registered under names and stores Keycloak access token responses in them,
 * keyed by realm, user source and Authorization header value. register must have put a cache under
 * a key before store or get use that key; otherwise both throw GenericSecurityException with
 * SEC_CACHE_001. get returns the cached response while its access token is still valid. When only
 * the refresh token is valid, it refreshes through a caller-supplied function and caches the
 * result. When both have expired, it evicts the entry and returns null.
 */
package cz.evtelor.mule.security.internal.component;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.TokenCacheManager;
import cz.evtelor.mule.security.api.UserSource;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.internal.vo.TokenHolder;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.keycloak.common.util.Time;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;

/**
 * Implementation of {@link TokenCacheManager} which is used for cluster-aware storing of SSO tokens obtained.
 *
 */
public class InfinispanTokenCacheManager implements TokenCacheManager {

    private static final Logger LOG = LoggerFactory.getLogger(InfinispanTokenCacheManager.class);

    /**
     * Added to the current time before comparing with a token's expiration, so a token that
     * expires within five seconds already counts as expired and is not handed out just before it
     * lapses.
     */
    private static final int TOKEN_EXPIRY_SKEW_SECONDS = 5;

    /**
     * Internal map to hold registered caches
     */
    private final Map<String, Cache> cachesByKey = new ConcurrentHashMap<>();

    /**
     * Reentrant lock to work with {@link #cachesByKey} map
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    public InfinispanTokenCacheManager() {
        LOG.info("Constructing SSO token cache manager");
    }

    /**
     * Checks every argument except tokenResponse for null, then wraps the response in a new
     * TokenHolder under the composed key. It returns true whenever no exception is thrown.
     */
    @Override
    public boolean store(final String cacheKey,
                         final String authHeader,
                         final AccessTokenResponse tokenResponse,
                         final UserSource userSource,
                         final String realmName) throws GenericSecurityException {

        Objects.requireNonNull(cacheKey, "The cache key must not be null");
        Objects.requireNonNull(authHeader, "The Authorization header value must not be null");
        Objects.requireNonNull(userSource, "The user source must not be null");
        Objects.requireNonNull(realmName, "The realm must not be null");

        final Cache cache = cachesByKey.get(cacheKey);
        if (cache == null) {
            throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_CACHE_001,
                    "Failed to find cache under key " + cacheKey);
        }

        // A later store with the same realm, user source and header replaces the earlier holder.
        cache.put(buildCacheKey(authHeader, userSource, realmName), new TokenHolder(tokenResponse));
        return true;
    }

    /**
     * Returns null both on a cache miss and after evicting a fully expired entry, so a null result
     * tells the caller to obtain a new token itself.
     */
    @Override
    public AccessTokenResponse get(final String cacheKey,
                                   final String authHeader,
                                   final UserSource userSource,
                                   final String realmName,
                                   final Function<String, AccessTokenResponse> refreshAccessTokenFunction) throws GenericSecurityException {

        Objects.requireNonNull(cacheKey, "The cache key must not be null");
        Objects.requireNonNull(authHeader, "The Authorization header value must not be null");
        Objects.requireNonNull(userSource, "The user source must not be null");
        Objects.requireNonNull(realmName, "The realm must not be null");

        final Cache cache = cachesByKey.get(cacheKey);
        if (cache == null) {
            throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_CACHE_001,
                    "Failed to find cache under key " + cacheKey);
        }

        // The key is composed exactly as in store, so both methods address the same entry.
        final TokenHolder cachedToken = cache.get(buildCacheKey(authHeader, userSource, realmName), TokenHolder.class);
        if (cachedToken != null) {
            if (isAccessTokenValid(cachedToken)) {
                LOG.debug("Access token is still valid, so returning it");
                return cachedToken.getAccessTokenResponse();
            } else {
                LOG.debug("Access token is not valid, will try refresh...");

                // Access token is expired
                if (isRefreshTokenValid(cachedToken)) {
                    // The refresh function receives the raw refresh token string. If it throws,
                    // the exception propagates and the stale holder stays cached.
                    final AccessTokenResponse refreshedAccessTokenResponse = refreshAccessTokenFunction.apply(cachedToken.getAccessTokenResponse().getRefreshToken());
                    LOG.debug("Refreshed access token");

                    // The refreshed response replaces the stale holder, so later calls see the new
                    // expirations without refreshing again.
                    cache.put(buildCacheKey(authHeader, userSource, realmName), new TokenHolder(refreshedAccessTokenResponse));
                    return refreshedAccessTokenResponse;
                } else {
                    // Refresh token also expired, so drop the cached entry
                    LOG.debug("Also refresh token is not valid...");
                    // Evicting makes the next get a plain miss instead of re-checking tokens that
                    // can no longer be used.
                    cache.evict(buildCacheKey(authHeader, userSource, realmName));
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Returns false and keeps the first cache when the key is already taken. The fair lock makes
     * the containsKey check and the put one step against concurrent register calls.
     */
    @Override
    public boolean register(final String cacheKey, final Cache cache) {
        Objects.requireNonNull(cacheKey, "The cache key must not be null");
        Objects.requireNonNull(cache, "The cache must not be null");

        try {
            lock.lock();
            if (cachesByKey.containsKey(cacheKey)) {
                return false;
            }
            cachesByKey.put(cacheKey, cache);
            return true;
        } finally {
            lock.unlock();
        }
    }

    private String buildCacheKey(final String authHeader, final UserSource userSource, final String realmName) {
        // Example: realm r1, a user source whose name() is A, and header value h give
        // "ssokey-r1-A-h". Different header values therefore get separate entries.
        return MessageFormat.format("ssokey-{0}-{1}-{2}", realmName, userSource.name(), authHeader);
    }

    private boolean isAccessTokenValid(TokenHolder tokenHolder) {
        // The token must be present and report itself active before its expiration is compared.
        if (tokenHolder.getAccessToken() != null && tokenHolder.getAccessToken().isActive()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Access token expiration is {} and current time is {}", tokenHolder.getAccessToken().getExpiration(), Time.currentTime() + TOKEN_EXPIRY_SKEW_SECONDS);
            }
            // Example: expiration 1000 and current time 995 give 995 + 5 - 1000 = 0, which is not
            // below zero, so the token is treated as invalid. At current time 994 the result is -1
            // and the token is valid.
            return Time.currentTime() + TOKEN_EXPIRY_SKEW_SECONDS - tokenHolder.getAccessToken().getExpiration() < 0;
        }
        return false;
    }
    private boolean isRefreshTokenValid(TokenHolder tokenHolder) {
        // Same rule as for the access token: the refresh token must be present, active and more
        // than five seconds from expiry.
        if (tokenHolder.getRefreshToken() != null && tokenHolder.getRefreshToken().isActive()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Refresh token expiration is {} and current time is {}", tokenHolder.getRefreshToken().getExpiration(), Time.currentTime() + TOKEN_EXPIRY_SKEW_SECONDS);
            }
            return Time.currentTime() + TOKEN_EXPIRY_SKEW_SECONDS - tokenHolder.getRefreshToken().getExpiration() < 0;
        }
        return false;
    }
}
