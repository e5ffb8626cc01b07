/*
 * Holds the optional inputs of the authenticate operation, which the Mule extension framework
 * fills from the XML attributes named by each @Alias and which are read back through plain
 * getters. Nothing here checks or combines the values: each getter returns its field unchanged, so
 * defaults come only from the @Optional annotations, and the two string overrides stay null when
 * they are not set.
 */
package cz.evtelor.mule.security.internal.parameter;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Parameters of the authenticate operation.
 */
public class AuthenticationParameters {

  /**
   * Null when absent, which leaves the configured realm in force; the client override below
   * behaves the same way.
   */
  @Parameter
  @Optional
  @Alias("realm-name-override")
  @Summary("Realm to authenticate against instead of the configured one.")
  private String realmNameOverride;

  @Parameter
  @Optional
  @Alias("client-id-override")
  @Summary("Client ID to authenticate with instead of the configured one.")
  private String clientIdOverride;

  @Parameter
  @Optional(defaultValue = "false")
  @Alias("log-failed-tokens")
  @Summary("Writes failed tokens, and the user names of failed Basic credentials, to the security audit log.")
  private boolean logFailedTokens;

  @Parameter
  @Optional(defaultValue = "false")
  @Alias("disable-basic-auth")
  @Summary("Refuses Basic credentials, so only bearer tokens authenticate.")
  private boolean disableBasicAuth;

  @Parameter
  @Optional(defaultValue = "true")
  @Alias("fail-on-missing-header")
  @Summary("Fails with UNAUTHORIZED when the request has no Authorization header.")
  private boolean failOnMissingHeader;

  /**
   * This flag matters only if failOnMissingHeader is false, so with both defaults a request
   * without the header still fails.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Alias("use-anonymous-fallback")
  @Summary("Authenticates a request without Authorization header as the anonymous principal (when not failing on a missing header).")
  private boolean useAnonymousFallback;

  /**
   * Kept as one raw string, so splitting on commas and trimming spaces is up to whoever reads
   * getAuthorities.
   */
  @Parameter
  @Optional(defaultValue = "ROLE_ANONYMOUS")
  @Alias("anonymous-authorities")
  @Summary("Comma separated authorities of the anonymous principal.")
  private String authorities;

  /**
   * The summary names 'muleAnonymousKey' as the key that keycloak-security.xml accepts, so
   * changing this default needs a matching change there.
   */
  @Parameter
  @Optional(defaultValue = "muleAnonymousKey")
  @Alias("anonymous-key")
  @Summary("Key of the anonymous authentication; the anonymous provider of keycloak-security.xml accepts 'muleAnonymousKey'.")
  private String key;

  @Parameter
  @Optional(defaultValue = "anonymousUser")
  @Alias("anonymous-principal")
  @Summary("Name of the anonymous principal.")
  private String principal;

  public String getRealmNameOverride() {
    return realmNameOverride;
  }

  public String getClientIdOverride() {
    return clientIdOverride;
  }

  public boolean isLogFailedTokens() {
    return logFailedTokens;
  }

  public boolean isDisableBasicAuth() {
    return disableBasicAuth;
  }

  public boolean isFailOnMissingHeader() {
    return failOnMissingHeader;
  }

  public boolean isUseAnonymousFallback() {
    return useAnonymousFallback;
  }

  public String getAuthorities() {
    return authorities;
  }

  public String getKey() {
    return key;
  }

  public String getPrincipal() {
    return principal;
  }
}
