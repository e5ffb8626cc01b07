/*
 * Reads only the status from the SMS service's reply and ignores every other field. A reply
 * without a status leaves it null, which is neither OK nor ERROR.
 */
package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The SMS service's answer to a sent SMS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmsEntityResponse {

  public enum SmsResponseEntityStatus {
    OK, ERROR
  }

  private SmsResponseEntityStatus status;

  public SmsResponseEntityStatus getStatus() {
    return status;
  }

  public void setStatus(SmsResponseEntityStatus status) {
    this.status = status;
  }
}
