package cz.evtelor.mule.security.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.aerogear.security.otp.Totp;

/**
 * A one-time password challenge as kept in the OTP cache: its TOTP, when it was made and how many
 * wrong codes were given for it.
 */
public class OtpWrapper implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Totp totp;
  private final LocalDateTime createDate = LocalDateTime.now();
  private final AtomicInteger failedAttemptsCount = new AtomicInteger();

  public OtpWrapper(Totp totp) {
    this.totp = totp;
  }

  public Totp getTotp() {
    return totp;
  }

  public LocalDateTime getCreateDate() {
    return createDate;
  }

  public AtomicInteger getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
