package cz.evtelor.mule.security.api;

import java.util.Map;
import java.util.function.Supplier;

import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;

/**
 * Constants shared by the module and the applications using it.
 */
public final class SecurityConstants {

  /** User source used when a request names none. */
  public static final UserSource DEFAULT_USER_SOURCE = UserSource.DEFAULT;

  /** Data types of the bindings offered to SMS template expressions. */
  public static final DataType MESAGE_DATA_TYPE = DataType.fromType(Message.class);
  public static final DataType DATA_TYPE_DATA_TYPE = DataType.fromType(DataType.class);
  public static final DataType VARS_DATA_TYPE = DataType.fromType(Map.class);
  public static final DataType ERROR_DATA_TYPE = DataType.fromType(Error.class);
  public static final DataType AUTH_DATA_TYPE = DataType.fromType(Authentication.class);

  /** Binding value for an absent object. */
  public static final Supplier<TypedValue> NULL_TYPED_VALUE_SUPPLIER = () -> TypedValue.of(null);

  private SecurityConstants() {}

  /**
   * Placeholders an SMS template may hold as "${name}", e.g. "${smsCode}", "${created|HH:mm}" or
   * "${lookupContext.key}"; any other text must be a "${#[expression]}".
   */
  public enum SmsMessageReservedPlaceholders {
    id,
    correlationId,
    applicationName,
    created,
    errorDescription,
    errorType,
    javaVendor,
    javaVersion,
    lookupContext,
    muleNodeId,
    muleVersion,
    machineName,
    rootErrorDescription,
    threadName,
    smsCode,
    smsCodeExpiration,
    user,
    flowName
  }
}
