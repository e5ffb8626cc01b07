/*
 * Holds the otp-authorize operation's options and, as Initialisable, rejects two bad settings when
 * the framework initialises it: a date-time pattern that DateTimeFormatter cannot parse, and a
 * count below one while invalidation is enabled. Getters return the fields as injected, except
 * getExcludeRealmsArray, which splits the realm list on commas and trims each entry. Nothing here
 * evaluates skipWhen or formats a date; the pattern is only checked.
 */
package cz.evtelor.mule.security.internal.parameter;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Parameters of the otp-authorize operation.
 */
public class OtpParameters implements Initialisable {

  @Parameter
  @Optional(defaultValue = "otp.sms.text")
  @Alias("sms-template-key")
  @Summary("Key of the SMS text in the localized message resource of the config.")
  private String smsTemplateKey;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.SUPPORTED)
  @Alias("skip-when")
  @Summary("OTP is skipped when this evaluates to true.")
  private String skipWhen;

  @Parameter
  @Optional
  @Alias("exclude-realms")
  @Summary("Comma separated realms whose authenticated tokens skip OTP; '*' skips every request.")
  private String excludeRealms;

  /**
   * Not range-checked here, so any int reaches the caller as given.
   */
  @Parameter
  @Optional(defaultValue = "3")
  @Alias("last-visible-chars")
  @Summary("Trailing digits of the mobile number shown in the challenge response.")
  private int lastVisibleChars;

  @Parameter
  @Optional(defaultValue = "dd.MM.yyyy HH:mm:ss")
  @Alias("date-time-pattern")
  @Summary("Pattern of the code expiration in the SMS (${smsCodeExpiration}).")
  private String dateTimePattern;

  @Parameter
  @Optional(defaultValue = "true")
  @Alias("otp-challenge-invalidation-enabled")
  @Summary("Invalidates a challenge after the given count of wrong codes.")
  private boolean otpChallengeInvalidationEnabled;

  /**
   * Checked only while invalidation is enabled; with invalidation disabled, zero or a negative
   * value passes initialise.
   */
  @Parameter
  @Optional(defaultValue = "3")
  @Alias("otp-challenge-invalidation-count")
  @Summary("Count of wrong codes that invalidates a challenge.")
  private int otpChallengeInvalidationCount;

  /**
   * Checks the date-time pattern and the invalidation count.
   */
  @Override
  public void initialise() throws InitialisationException {
    try {
      // The formatter is built only to validate the pattern and is then discarded. Catching
      // RuntimeException rather than only IllegalArgumentException turns any failure of ofPattern
      // into an InitialisationException.
      DateTimeFormatter.ofPattern(dateTimePattern);
    } catch (RuntimeException e) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Invalid date-time pattern: " + dateTimePattern), e, this);
    }
    // For example, enabled with a count of 0 stops initialisation here, while disabled with a
    // count of 0 passes; the default of 3 passes either way.
    if (otpChallengeInvalidationEnabled && otpChallengeInvalidationCount < 1) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("The OTP challenge invalidation count must be positive."), this);
    }
  }

  public String getSmsTemplateKey() {
    return smsTemplateKey;
  }

  public String getSkipWhen() {
    return skipWhen;
  }

  public String getExcludeRealms() {
    return excludeRealms;
  }

  public String[] getExcludeRealmsArray() {
    // A blank or null value gives an empty array rather than one empty entry. "other, DEMO"
    // becomes ["other", "DEMO"], and "a,,b" keeps an empty middle entry. A trailing comma adds
    // nothing, because split drops trailing empty strings.
    return StringUtils.isBlank(excludeRealms) ? new String[0]
        : Arrays.stream(excludeRealms.split(",")).map(String::trim).toArray(String[]::new);
  }

  public int getLastVisibleChars() {
    return lastVisibleChars;
  }

  public String getDateTimePattern() {
    return dateTimePattern;
  }

  public boolean isOtpChallengeInvalidationEnabled() {
    return otpChallengeInvalidationEnabled;
  }

  public int getOtpChallengeInvalidationCount() {
    return otpChallengeInvalidationCount;
  }
}
