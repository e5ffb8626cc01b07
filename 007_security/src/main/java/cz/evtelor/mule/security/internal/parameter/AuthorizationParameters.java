/*
 * Carries the authorize operation's required authorities in two forms: the raw comma-separated
 * string the framework injects, and a parsed set that only the setter fills. The set stays null
 * until setRequiredAuthorities is called, so getRequiredAuthorities returns null if it is read
 * before that parsing step.
 */
package cz.evtelor.mule.security.internal.parameter;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Parameters of the authorize operation.
 */
public class AuthorizationParameters {

  @Parameter
  @Optional
  @Alias("required-authorities")
  @Summary("Comma separated authorities of which the principal needs one. When empty, the URL mappings of the config decide.")
  private String requiredAuthoritiesStr;

  /** Parsed from requiredAuthoritiesStr by the operation. */
  private Set<String> requiredAuthorities;

  public String getRequiredAuthoritiesStr() {
    return requiredAuthoritiesStr;
  }

  public Set<String> getRequiredAuthorities() {
    return requiredAuthorities;
  }

  public void setRequiredAuthorities(Set<String> requiredAuthorities) {
    this.requiredAuthorities = requiredAuthorities;
  }
}
