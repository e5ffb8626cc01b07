/*
 * Authorizes an HTTP request within a Mule flow. After the license check and an
 * HttpRequestAttributes type check, it turns the comma-separated required authorities string into
 * a set on the parameters. It then hands the attributes and authentication handler to a new
 * AuthorizationFilter built from the config and those parameters.
 */
package cz.evtelor.mule.security.internal.operation;

import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.internal.AuthorizationFilter;
import cz.evtelor.mule.security.internal.config.AuthorizationConfig;
import cz.evtelor.mule.security.internal.error.AuthErrorTypeProvider;
import cz.evtelor.mule.security.internal.parameter.AuthorizationParameters;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

/**
 * This class is a container for Authorization operations, every public method in this type will end up as a Mule operation
 *
 */
public class AuthorizationOperations extends AbstractOperation {

  /**
   * Authorization operation
   *
   * @param authorizationConfig     - authorization configuration instance
   * @param authorizationParameters - authorization parameters instance
   * @param attributes              - Mule message attributes
   * @param handler                 - authentication handler
   */
  @Throws(AuthErrorTypeProvider.class)
  public void authorize(@Config AuthorizationConfig authorizationConfig,
                        @ParameterGroup(name = "Authorization Parameters") AuthorizationParameters authorizationParameters,
                        @Alias(value = "attributes", description = "Message attributes. Defaults to #[attributes]") @Optional(defaultValue = "#[attributes]") Object attributes,
                        AuthenticationHandler handler) {

    handleLicense();

    // A null attributes value also fails instanceof. So, unlike the other operations, a missing
    // value reports SEC_ANY_003 rather than SEC_ANY_002.
    if (!(attributes instanceof HttpRequestAttributes)) {
      throw new GenericSecurityException(SecurityModuleError.GENERIC_SECURITY, SecurityErrorCode.SEC_ANY_003,
          "Bad request attributes. It is expected that attributes are instance of HttpRequestAttributes.");
    }
    // Converts the comma-separated string into a set and stores it back on the parameters before
    // the filter is constructed from them. For example, admin,user,admin becomes {admin, user}.
    // Parts are not trimmed, so "admin, user" yields admin and " user". When the string is null,
    // any set already on the parameters is left unchanged.
    if(authorizationParameters.getRequiredAuthoritiesStr() != null){
      authorizationParameters.setRequiredAuthorities(Arrays.stream(authorizationParameters.getRequiredAuthoritiesStr().split(",")).collect(Collectors.toSet()));
    }
    AuthorizationFilter authorizationFilter = new AuthorizationFilter(authorizationConfig, authorizationParameters);
    authorizationFilter.authorize((HttpRequestAttributes)attributes, handler);
  }

}
