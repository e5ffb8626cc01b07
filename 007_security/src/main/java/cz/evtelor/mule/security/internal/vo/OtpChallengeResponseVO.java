/*
 * An immutable body that Jackson writes under the snake_case names in @JsonProperty. With no
 * NON_NULL rule, a null field is written as null. The test expects mobile to arrive already
 * masked, for example "**********456".
 */
package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of the 202 answer that begins an OTP challenge.
 */
public class OtpChallengeResponseVO {

  @JsonProperty("message")
  private final String message;

  @JsonProperty("mobile")
  private final String mobile;

  @JsonProperty("challenge_id")
  private final String challengeId;

  public OtpChallengeResponseVO(String message, String mobile, String challengeId) {
    this.message = message;
    this.mobile = mobile;
    this.challengeId = challengeId;
  }

  public String getMessage() {
    return message;
  }

  public String getMobile() {
    return mobile;
  }

  public String getChallengeId() {
    return challengeId;
  }
}
