/*
 * An outgoing SMS whose text, receiver, sender name and Priority are fixed at construction. Cost
 * centers, keyed by String, are the one part added afterwards through the setter.
 */
package cz.evtelor.mule.security.internal.vo;

import cz.evtelor.sms.api.Priority;

import java.util.Map;

/**
 * The SMS sent to the SMS service, as JSON.
 */
public class SmsEntity {

  private final String text;
  private final String mobile;
  private final String sender;
  private final Priority priority;
  /**
   * The only non-final field; it stays null unless setCostCenters is called, so a caller reading
   * it must allow for null.
   */
  private Map<String, CostCenter> costCenters;

  public SmsEntity(String text, String mobile, String sender, Priority priority) {
    this.text = text;
    this.mobile = mobile;
    this.sender = sender;
    this.priority = priority;
  }

  public String getText() {
    return text;
  }

  public String getMobile() {
    return mobile;
  }

  public String getSender() {
    return sender;
  }

  public Priority getPriority() {
    return priority;
  }

  public Map<String, CostCenter> getCostCenters() {
    return costCenters;
  }

  public void setCostCenters(Map<String, CostCenter> costCenters) {
    this.costCenters = costCenters;
  }
}
