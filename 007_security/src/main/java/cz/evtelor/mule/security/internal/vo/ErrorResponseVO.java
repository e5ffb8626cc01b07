/*
 * An immutable error body serialised by Jackson. NON_NULL inclusion drops error_code when the
 * one-argument constructor leaves it null, so the JSON is then just {"message": ...}.
 */
package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of an OTP error response: {"error_code": ..., "message": ...}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponseVO {

  @JsonProperty("error_code")
  private final String errorCode;

  @JsonProperty("message")
  private final String errorMessage;

  public ErrorResponseVO(String errorMessage) {
    this(null, errorMessage);
  }

  public ErrorResponseVO(String errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
