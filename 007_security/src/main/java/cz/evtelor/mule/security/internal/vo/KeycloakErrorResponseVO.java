package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of the identity server's token endpoints: {"error_code": ..., "error_message": ...},
 * or the OAuth form {"error": ..., "error_description": ...}. "SSO_ERR_001" asks for a retry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakErrorResponseVO {

  @JsonProperty("error_code")
  @JsonAlias("error")
  private String errorCode;

  @JsonProperty("error_message")
  @JsonAlias("error_description")
  private String errorMessage;

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "KeycloakErrorResponseVO [errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
  }
}
