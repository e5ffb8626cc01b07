package cz.evtelor.mule.security.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Clock;

/**
 * A one-time password challenge as kept in the OTP cache: the secret and interval of its TOTP, when
 * it was made and how many wrong codes were given for it. The clustered cache serializes it, and
 * aerogear's Totp is not serializable, so the TOTP is made anew from the secret and interval.
 */
public class OtpWrapper implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String secret;
  private final int interval;
  private final LocalDateTime createDate = LocalDateTime.now();
  private final AtomicInteger failedAttemptsCount = new AtomicInteger();

  /**
   * @param secret the TOTP's Base32 secret
   * @param interval seconds a code lasts
   */
  public OtpWrapper(String secret, int interval) {
    this.secret = secret;
    this.interval = interval;
  }

  public Totp getTotp() {
    return new Totp(secret, new Clock(interval));
  }

  public LocalDateTime getCreateDate() {
    return createDate;
  }

  public AtomicInteger getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
