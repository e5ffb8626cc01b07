package cz.evtelor.mule.security.api;

import cz.evtelor.mule.security.api.exception.GenericSecurityException;

import java.util.function.Function;

import org.keycloak.representations.AccessTokenResponse;
import org.springframework.cache.Cache;

/**
 * Keeps the SSO tokens obtained for Basic credentials, one registered cache per authentication
 * config, so a repeated request need not ask the identity server again.
 */
public interface TokenCacheManager {

  /**
   * Stores the token response under the Authorization header, user source and realm.
   */
  boolean store(String cacheKey, String authHeader, AccessTokenResponse tokenResponse, UserSource userSource,
      String realmName) throws GenericSecurityException;

  /**
   * The cached token response, refreshed through the given function when only its access token has
   * expired; null when none is usable.
   */
  AccessTokenResponse get(String cacheKey, String authHeader, UserSource userSource, String realmName,
      Function<String, AccessTokenResponse> refreshAccessTokenFunction) throws GenericSecurityException;

  /**
   * Registers a cache under the key; false when one is registered there already.
   */
  boolean register(String cacheKey, Cache cache);
}
