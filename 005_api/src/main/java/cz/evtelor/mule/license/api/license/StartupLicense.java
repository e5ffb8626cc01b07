package cz.evtelor.mule.license.api.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.evtelor.mule.license.api.Pair;
import cz.evtelor.mule.license.api.Utils;
import cz.evtelor.mule.license.api.exception.InvalidLicenseException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Start-up license has limited count.
 * 
 */
public final class StartupLicense extends AbstractLimitedLicense {

  /**
   * Creates new instance.
   * 
   * @param id ID of license
   * @param version version
   * @param validTo valid to
   * @param maxCalls max. calls
   * @param licenseUsage license usage
   */
  public @JsonCreator StartupLicense(@JsonProperty("id") final String id,
      @JsonProperty("version") final String version,
      @JsonProperty("validTo") final Instant validTo,
      @JsonProperty("maxCalls") final int maxCalls,
      @JsonProperty("licenseUsage") final LicenseUsage licenseUsage) {
    // The JSON form takes no count or generatedAt, and those fields feed the count and range
    // checks in isValid. The type is assigned after super returns, so every constructor sets it
    // again.
    super(id, validTo, version, licenseUsage, maxCalls);

    // set license type
    this.type = LicenseType.startup;
  }

  /**
   * Creates instance.
   * 
   * @param id ID
   * @param version version of license format
   * @param count count
   * @param generatedAt generated at
   * @param validTo valid to
   * @param maxCalls max. calls
   * @param licenseUsage licence usage
   */
  public StartupLicense(final String id, final String version, final int count, final Instant generatedAt,
      final Instant validTo, final int maxCalls, final LicenseUsage licenseUsage) {
    super(id, version, count, validTo, generatedAt, licenseUsage, maxCalls, null, null, null);

    // set license type
    this.type = LicenseType.startup;
  }

  /**
   * Creates instance with customer information.
   * 
   * @param id ID
   * @param version version of license format
   * @param count count
   * @param generatedAt generated at
   * @param validTo valid to
   * @param maxCalls max. calls
   * @param licenseUsage licence usage
   * @param issuedFor issued for
   * @param userName user name
   * @param userEmail user email
   */
  public StartupLicense(final String id, final String version, final int count, final Instant generatedAt,
      final Instant validTo, final int maxCalls, final LicenseUsage licenseUsage, final String issuedFor,
      final String userName, final String userEmail) {
    super(id, version, count, validTo, generatedAt, licenseUsage, maxCalls, issuedFor, userName, userEmail);

    // set license type
    this.type = LicenseType.startup;
  }

  @Override
  public String printLicense(final List<Pair<String, String>> notifications) {
    // This delegates with 80 columns, which gives 79-character box lines.
    return printLicense(LicenseTextFormatter.DEFAULT_LINE_SIZE, notifications);
  }

  @Override
  public void printLicense(final OutputStream out, final List<Pair<String, String>> notifications)
      throws IOException {
    printLicense(out, LicenseTextFormatter.DEFAULT_LINE_SIZE, notifications);
  }

  @Override
  public String printLicense(final int lineSize, final List<Pair<String, String>> notifications) {
    // create formatter
    LicenseTextFormatter formatter = new LicenseTextFormatter(lineSize);

    // content builder
    StringBuilder content = new StringBuilder();

    // whether there are any notifications
    boolean notificationsNotEmpty = notifications != null && !notifications.isEmpty();

    // append notifications
    if (notificationsNotEmpty) {
      // The leading newline starts the box on a fresh line. When notifications exist they open the
      // box, a separator divides them from the details, and both stay inside one box.
      content.append('\n').append(formatter.topBorder());

      // append notifications
      notifications.stream().forEach(
          p -> content.append(formatter.row(p.getFirst() + ": " + p.getSecond())));

      content.append(formatter.separator());
    }

    // append top border
    if (!notificationsNotEmpty) {
      // Exactly one top border opens the box, emitted here only when the notification block has
      // not already done so.
      content.append('\n').append(formatter.topBorder());
    }

    // license details
    content
        .append(formatter.row("License ID: " + id))
        .append(formatter.row("License is " + (isValid() ? "valid" : "invalid")))
        .append(formatter.row("Number of licenses: " + count))
        .append(formatter.row("Valid until: " + formatter.dateText(Utils.toLocalDateTime(validTo))))
        .append(formatter.row("Generated at: " + Utils.toLocalDateTime(generatedAt)))
        .append(formatter.row("License type: " + formatter.typeText(type)))
        .append(formatter.row("License usage: " + formatter.usageText(licenseUsage)))
        .append(formatter.row("Max calls: " + maxCalls))
        .append(formatter.row("Issued for: " + Utils.nan(issuedFor)))
        .append(formatter.row("User: " + Utils.nan(userName)))
        .append(formatter.row("User email: " + Utils.nan(userEmail)));

    // append end of license
    content.append(formatter.topBorder());

    // return content
    return content.toString();
  }

  /**
   * A null stream is rejected before any text is built. The text is encoded with the platform
   * default charset. The stream is flushed but not closed, so the caller keeps ownership of it.
   */
  @Override
  public void printLicense(final OutputStream out, final int lineSize,
      final List<Pair<String, String>> notifications) throws IOException {
    // check
    if (out == null) {
      throw new IllegalArgumentException("Output stream cannot be null!");
    }

    // write to stream
    out.write(printLicense(lineSize, notifications).getBytes());
    out.flush();
  }

  @Override
  @JsonIgnore
  public boolean isValid() {
    // get now
    Instant now = Instant.now();

    // check valid range
    if (validTo != null && !Utils.isBetween(now, generatedAt, validTo)) {
      return false;
    }
    // check count
    if (count <= 0) {
      return false;
    }
    // check that generated time must be before valid to time
    if (validTo != null && generatedAt.isAfter(validTo)) {
      return false;
    }
    // check that now is after token valid to date (if specified)
    if (validTo != null && Instant.now().isAfter(validTo)) {
      return false;
    }
    // check max calls
    if (maxCalls < 1) {
      return false;
    }

    // check passed, so the license is valid
    return true;
  }

  /**
   * This throws on the first failing condition, in the same order as isValid. The Utils.isBetween
   * range test that isValid performs is not part of this check.
   */
  @Override
  public void checkValid() throws InvalidLicenseException {
    // check count
    if (count <= 0) {
      throw new InvalidLicenseException(
          "License is invalid because the count is less or equal to zero!");
    }
    // check that generated time must be before valid to time
    if (validTo != null && generatedAt.isAfter(validTo)) {
      throw new InvalidLicenseException(
          "License is invalid because the validTo is before generatedAt!");
    }
    // check that now is after token valid to date (if specified)
    if (validTo != null && Instant.now().isAfter(validTo)) {

      // prepare valid to time
      LocalDateTime validTo = Utils.toLocalDateTime(this.validTo);

      // throw exception
      throw new InvalidLicenseException(
          MessageFormat.format("License is invalid because it expired at {0}", validTo));
    }
    // check max calls
    if (maxCalls < 1) {
      throw new InvalidLicenseException(MessageFormat.format(
          "License is invalid because maxCalls is {0} which is lower than 1", maxCalls));
    }
  }

  /**
   * Only version, usage, id, generatedAt and type are included; count, validTo, maxCalls and the
   * customer fields never appear here.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("StartupLicense [version=");
    builder.append(version);
    builder.append(", licenseUsage=");
    builder.append(licenseUsage);
    builder.append(", id=");
    builder.append(id);
    builder.append(", generatedAt=");
    builder.append(generatedAt);
    builder.append(", type=");
    builder.append(type);
    builder.append("]");
    return builder.toString();
  }

}
