package cz.evtelor.mule.security.api;

/**
 * Codes of the module's failures. Every GenericSecurityException carries one, and its message
 * starts with it, e.g. "[SEC_SSO_002] User jdoe not found in realm demo!".
 * ANY: any operation, SSO: identity server, CACHE: SSO token cache, OTP: one-time passwords,
 * SMS: SMS service and mobile number lookup.
 */
public enum SecurityErrorCode {
  SEC_ANY_001,
  SEC_ANY_002,
  SEC_ANY_003,
  SEC_SSO_001,
  SEC_SSO_002,
  SEC_SSO_003,
  SEC_SSO_004,
  SEC_SSO_005,
  SEC_SSO_007,
  SEC_CACHE_001,
  SEC_OTP_001,
  SEC_OTP_003,
  SEC_OTP_004,
  SEC_OTP_005,
  SEC_OTP_007,
  SEC_OTP_008,
  SEC_OTP_009,
  SEC_OTP_010,
  SEC_OTP_011,
  SEC_OTP_012,
  SEC_OTP_013,
  SEC_OTP_014,
  SEC_SMS_001,
  SEC_SMS_002,
  SEC_SMS_003,
  SEC_SMS_004
}
