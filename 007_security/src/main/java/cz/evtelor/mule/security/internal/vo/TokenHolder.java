package cz.evtelor.mule.security.internal.vo;

import cz.evtelor.mule.security.api.SecurityUtils;

import java.io.IOException;
import java.io.Serializable;

import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.RefreshToken;

/**
 * A token response as kept in the SSO token cache, with its access and refresh tokens read for
 * their expiry.
 */
public class TokenHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  private final AccessTokenResponse accessTokenResponse;

  public TokenHolder(AccessTokenResponse accessTokenResponse) {
    this.accessTokenResponse = accessTokenResponse;
  }

  public AccessTokenResponse getAccessTokenResponse() {
    return accessTokenResponse;
  }

  /** The parsed access token; null when absent or unreadable. */
  public AccessToken getAccessToken() {
    return parse(accessTokenResponse.getToken(), AccessToken.class);
  }

  /** The parsed refresh token; null when absent or unreadable. */
  public RefreshToken getRefreshToken() {
    return parse(accessTokenResponse.getRefreshToken(), RefreshToken.class);
  }

  private static <T> T parse(String token, Class<T> type) {
    try {
      return SecurityUtils.parseToken(token, type);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
