package cz.evtelor.mule.security.internal.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Cost center an SMS is charged to, per country of the receiver.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CostCenter {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String code;
  private String name;

  /**
   * The cost center of a registry value: a CostCenter, or a map or bean with its properties (such
   * as the SMS API's CostCenter).
   */
  public static CostCenter from(Object value) {
    return value instanceof CostCenter ? (CostCenter) value : MAPPER.convertValue(value, CostCenter.class);
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "CostCenter [code=" + code + ", name=" + name + "]";
  }
}
