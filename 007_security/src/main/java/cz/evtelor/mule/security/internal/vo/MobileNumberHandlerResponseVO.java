package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * What the application's lookup flow answers: {"requireOtp": true, "mobileNumber": "+420...",
 * "context": {...}}; the context values fill the template's "${lookupContext.key}".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileNumberHandlerResponseVO {

  private boolean requireOtp;
  private String mobileNumber;
  private Map<String, Object> context;

  public boolean isRequireOtp() {
    return requireOtp;
  }

  public void setRequireOtp(boolean requireOtp) {
    this.requireOtp = requireOtp;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  public void setContext(Map<String, Object> context) {
    this.context = context;
  }

  /**
   * The mobile number with all but its last characters replaced by '*'.
   */
  public String getHiddenMobileNumber(int lastVisibleChars) {
    if (mobileNumber == null) {
      return null;
    }
    int hidden = Math.max(0, mobileNumber.length() - Math.max(0, lastVisibleChars));
    return "*".repeat(hidden) + mobileNumber.substring(hidden);
  }

  @Override
  public String toString() {
    return "MobileNumberHandlerResponseVO [requireOtp=" + requireOtp + ", mobileNumber=" + mobileNumber + ", context=" + context + "]";
  }
}
