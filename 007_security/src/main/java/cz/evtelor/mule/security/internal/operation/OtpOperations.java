/*
 * Authorizes HTTP calls by one-time password. authorizeByOtp runs the license check, requires HTTP
 * request attributes and initialises the OTP parameters. It then builds a per-call
 * SecureCodeService from the config's cache manager, timeout and cache name together with the
 * parameters' pattern and invalidation options. Finally it passes that provider, the message,
 * variables, payload, error and execution ID to a new OTPSecurityFilter, which performs the
 * authorization.
 */
package cz.evtelor.mule.security.internal.operation;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.internal.OTPSecurityFilter;
import cz.evtelor.mule.security.internal.SecureCodeService;
import cz.evtelor.mule.security.internal.config.OtpConfig;
import cz.evtelor.mule.security.internal.error.AuthErrorTypeProvider;
import cz.evtelor.mule.security.internal.error.OTPErrorTypeProvider;
import cz.evtelor.mule.security.internal.parameter.OtpParameters;

import java.util.Map;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OTP operations.
 *
 */
public class OtpOperations extends AbstractOperation {

  private final static Logger otpLogger = LoggerFactory.getLogger(OtpOperations.class);

  /**
   * OTP authorization operation.
   *
   * @param otpConfig         - otp configuration instance
   * @param otpParameters     - otp parameters instance
   * @param message           - Mule message
   * @param payload           - message payload
   * @param variables         - message variables
   * @param attributes        - message attributes
   * @param handler           - authentication handler
   * @param componentLocation -  Component Location instance
   * @param error             - error instance
   * @param executionId       - Execution Id
   */
  @Throws({OTPErrorTypeProvider.class, AuthErrorTypeProvider.class})
  @Alias(value = "otp-authorize", description = "Authorizes calls by OTP")
  public void authorizeByOtp(@Config OtpConfig otpConfig,
                             @ParameterGroup(name = "OTP Parameters") OtpParameters otpParameters,
                             @Alias(value = "message", description = "Message. Defaults to #[message]") @Optional(defaultValue = "#[message]") Object message,
                             @Alias(value = "payload", description = "Payload. Defaults to #[payload]") @Optional(defaultValue = "#[payload]") Object payload,
                             @Alias(value = "variables", description = "Flow variables. Defaults to #[vars]") @Optional(defaultValue = "#[vars]") Map<String, Object> variables,
                             @Alias(value = "attributes", description = "Message attributes. Defaults to #[attributes]") @Optional(defaultValue = "#[attributes]") Object attributes,
                             AuthenticationHandler handler,
                             ComponentLocation componentLocation,
                             @Alias(value = "error", description = "Error which occurred. Defaults to #[error]") @Optional(defaultValue = "#[error]") org.mule.runtime.api.message.Error error,
                             @Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]") @Optional(defaultValue = "#[correlationId]") String executionId
  ) {

    // The license check runs first, before attributes or parameters are looked at.
    handleLicense();

    // Null and wrong-type attributes get distinct codes, SEC_ANY_002 and SEC_ANY_003, checked in
    // that order.
    if (attributes == null) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_002,
          "Missing request attributes in the incoming message. Do you have http:listener before?");
    }
    if (!(attributes instanceof HttpRequestAttributes)) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_003,
          "Bad request attributes. It is expected that attributes are instance of HttpRequestAttributes.");
    }

    // The message parameter is declared as Object. This cast requires the value, #[message] by
    // default, to be a Mule Message, otherwise it throws ClassCastException.
    Message castedMessage = (Message)message;

    // initialise runs before any getter on otpParameters is read below. Its
    // InitialisationException is wrapped as SEC_OTP_013, keeping the original exception as its
    // cause.
    try {
      otpParameters.initialise();
    } catch (InitialisationException e) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_OTP_013, "Failed to initialize OTP parameters", e);
    }

    // A new provider is created for each call. It combines the config's cache manager, OTP timeout
    // and cache name, this component's location, and the parameters' date-time pattern and
    // challenge invalidation count and flag.
    SecureCodeService otpProvider = new SecureCodeService(otpConfig.getOtpCacheHolder().getCacheManager(),
        componentLocation.getLocation(),
        otpConfig.getOtpTimeout(),
        otpConfig.getOtpCacheName(),
        otpParameters.getDateTimePattern(),
        otpParameters.getOtpChallengeInvalidationCount(),
        otpParameters.isOtpChallengeInvalidationEnabled());

    otpLogger.debug("Authorizing with OTP secure code provider {}", otpProvider);

    // The filter receives everything gathered here, including payload, error and execution ID,
    // which default to #[payload], #[error] and #[correlationId]. Any rejection comes from the
    // filter; this method adds no result of its own.
    OTPSecurityFilter otpSecurityFilter = new OTPSecurityFilter();
    otpSecurityFilter.authorize(otpConfig, otpParameters, otpProvider, castedMessage,
        variables, (HttpRequestAttributes)attributes, handler, componentLocation, payload, error, executionId);
  }
}
