/*
 * Holds the token-validate operation's four options as injected fields with getters; nothing is
 * defaulted or parsed here beyond the @Optional defaults. realmName and clientId stay null when
 * not given, and per the class Javadoc the operation then reads them from the token, so null is an
 * expected value for both.
 */
package cz.evtelor.mule.security.internal.parameter;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Parameters of the token-validate operation. Realm and client, when not given, are read from the
 * token; their adapter file "keycloak-{realm}${client}.json" must be on the classpath.
 */
public class TokenValidationParameters {

  @Parameter
  @Optional
  @Alias("realm-name")
  @Summary("Realm the token must come from. Taken from the token's issuer when empty.")
  private String realmName;

  @Parameter
  @Optional
  @Alias("client-id")
  @Summary("Client the token must be issued for. Taken from the token's azp when empty.")
  private String clientId;

  /**
   * Shares its XML name with the authenticate option but is a separate field, so each operation
   * sets it on its own.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Alias("log-failed-tokens")
  @Summary("Writes failed tokens to the security audit log.")
  private boolean logFailedTokens;

  @Parameter
  @Optional(defaultValue = "false")
  @Alias("verify-audience")
  @Summary("Requires the client among the token's audiences.")
  private boolean verifyAudience;

  public String getRealmName() {
    return realmName;
  }

  public String getClientId() {
    return clientId;
  }

  public boolean isLogFailedTokens() {
    return logFailedTokens;
  }

  public boolean isVerifyAudience() {
    return verifyAudience;
  }
}
