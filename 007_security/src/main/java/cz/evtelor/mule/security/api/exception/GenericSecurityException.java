/*
 * Base module exception for the security module. It pairs a Mule error type with a
 * SecurityErrorCode and prefixes every message with that code. The three shorter constructors
 * chain into the four-argument one, which hands text, type and cause to ModuleException and stores
 * the code. toString lists the code, the prefixed message and, when one is found, the root cause's
 * message.
 */
package cz.evtelor.mule.security.api.exception;

import cz.evtelor.mule.security.api.SecurityErrorCode;

import java.text.MessageFormat;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

public class GenericSecurityException extends ModuleException {

  private static final long serialVersionUID = -5934797201138722001L;

  private final SecurityErrorCode errorCode;

  /**
   * The code is SEC_ANY_001 and the text comes from the cause: a cause saying "timeout" gives
   * "Security exception occurred: timeout". A null cause throws NullPointerException here.
   */
  public <T extends Enum<T>> GenericSecurityException(ErrorTypeDefinition<T> errorType, Throwable cause) {
    this(errorType, SecurityErrorCode.SEC_ANY_001,
        "Security exception occurred: " + cause.getLocalizedMessage(), cause);
  }

  public <T extends Enum<T>> GenericSecurityException(ErrorTypeDefinition<T> errorType,
      SecurityErrorCode errorCode, Throwable cause) {
    this(errorType, errorCode,
        "Security exception occurred: " + cause.getLocalizedMessage(), cause);
  }

  public <T extends Enum<T>> GenericSecurityException(ErrorTypeDefinition<T> errorType,
      SecurityErrorCode errorCode,
      String msg) {
    this(errorType, errorCode, msg, null);
  }

  public <T extends Enum<T>> GenericSecurityException(ErrorTypeDefinition<T> errorType,
      SecurityErrorCode errorCode,
      String msg, Throwable cause) {
    super(msg, errorType, cause);
    // A null code is replaced by SEC_ANY_001, so getErrorCode never returns null.
    this.errorCode = errorCode == null ? SecurityErrorCode.SEC_ANY_001 : errorCode;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("GenericSecurityException [");
    sb.append("errorCode=").append(errorCode).append(", ");
    sb.append("message=").append(getMessage()).append(", ");
    // When getRootCause yields null, the rootCauseMessage entry is left out.
    Throwable rootCause = ExceptionUtils.getRootCause(getCause());
    if (rootCause != null) {
      sb.append("rootCauseMessage=").append(rootCause.getLocalizedMessage()).append(", ");
    }
    // Each appended entry ends with ", ", so cutting the last two characters drops the trailing
    // separator before the closing bracket.
    return new StringBuilder(sb.substring(0, sb.length() - 2)).append("]").toString();
  }

  public SecurityErrorCode getErrorCode() {
    return errorCode;
  }

  @Override
  public String getMessage() {
    // The code goes in brackets ahead of the stored text: SEC_ANY_001 with "boom" gives
    // "[SEC_ANY_001] boom". toString calls this too, so its message entry carries the prefix as
    // well.
    return MessageFormat.format("[{0}] {1}", errorCode, super.getMessage());
  }
}
