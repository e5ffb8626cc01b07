/*
 * Lists the error types specific to the one-time password operation, for the Mule extension model
 * to declare on it. Per the class comment, the authentication errors come from
 * AuthErrorTypeProvider and are not repeated here. Each call builds a new set and keeps no state.
 */
package cz.evtelor.mule.security.internal.error;

import static cz.evtelor.mule.security.api.error.SecurityModuleError.BAD_REQUEST;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_BEGIN_CHALLENGE;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_HANDLER_ERROR;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_INTERNAL_ERROR;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_MOBILE_INVALID;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_MOBILE_NOT_FOUND;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.TEMPLATE_PROCESSING;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors of the OTP operation beside those of {@link AuthErrorTypeProvider}.
 */
public class OTPErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Seven definitions cover the challenge start, the handler, mobile number lookup and
    // validation, internal and bad-request failures, and template processing; a HashSet ignores
    // the order of the additions.
    Set<ErrorTypeDefinition> errors = new HashSet<>();
    errors.add(OTP_BEGIN_CHALLENGE);
    errors.add(OTP_HANDLER_ERROR);
    errors.add(OTP_MOBILE_NOT_FOUND);
    errors.add(OTP_MOBILE_INVALID);
    errors.add(OTP_INTERNAL_ERROR);
    errors.add(BAD_REQUEST);
    errors.add(TEMPLATE_PROCESSING);
    return errors;
  }
}
