/*
 * A license kind that adds a call limit to the date and count rules and renders itself as a framed
 * text block. Every printLicense overload ends in the lineWidth version: the OutputStream forms
 * write its bytes and flush, and the forms without a width use
 * LicenseTextFormatter.DEFAULT_LINE_SIZE. isValid answers with a boolean, while checkValid throws
 * InvalidLicenseException with a reason. Every constructor fixes type to demo.
 */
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
import java.util.List;

/**
 * Demo license limited by {@linkplain AbstractLimitedLicense#getMaxCalls() maxCalls}.
 */
public final class DemoLicense extends AbstractLimitedLicense {

    /**
     * Jackson passes "id", "version", "validTo", "maxCalls" and "licenseUsage" here, and count and
     * generatedAt start at 1 and the current time. A JSON without "maxCalls" gives 0 for this int,
     * which later fails the maxCalls check.
     */
    @JsonCreator
    public DemoLicense(@JsonProperty("id") final String id, @JsonProperty("version") final String version, @JsonProperty("validTo") final Instant validTo, @JsonProperty("maxCalls") final int maxCalls, @JsonProperty("licenseUsage") final LicenseUsage licenseUsage) {
        super(id, validTo, version, licenseUsage, maxCalls);
        this.type = LicenseType.demo;
    }

    /**
     * Full constructor without issuer or user details; a null generatedAt becomes the current time
     * in AbstractLicense.
     */
    public DemoLicense(String id, String version, int count, Instant validTo, Instant generatedAt, int maxCalls, LicenseUsage licenseUsage) {
        super(id, version, count, validTo, generatedAt, licenseUsage, maxCalls, null, null, null);
        this.type = LicenseType.demo;
    }

    public DemoLicense(String id, String version, int count, Instant validTo, Instant generatedAt, int maxCalls, LicenseUsage licenseUsage, String issuedFor, String userName, String userEmail) {
        super(id, version, count, validTo, generatedAt, licenseUsage, maxCalls, issuedFor, userName, userEmail);
        this.type = LicenseType.demo;
    }

    @Override
    public String printLicense(List<Pair<String, String>> details) {
        return printLicense(LicenseTextFormatter.DEFAULT_LINE_SIZE, details);
    }

    @Override
    public void printLicense(OutputStream stream, List<Pair<String, String>> details) throws IOException {
        printLicense(stream, LicenseTextFormatter.DEFAULT_LINE_SIZE, details);
    }

    @Override
    public String printLicense(int lineWidth, List<Pair<String, String>> details) {
        // The text is built in this order: an optional block of caller key-value rows closed by a
        // separator, then the license rows, then a closing border.
        LicenseTextFormatter t = new LicenseTextFormatter(lineWidth);
        StringBuilder builder = new StringBuilder();
        boolean frameOpened = false;
        // When details are present the top border is written here, and frameOpened keeps a second
        // one from being added below; with null or an empty list the frame starts directly with
        // the license rows.
        if (details != null && !details.isEmpty()) {//insert first just key value details if any
            frameOpened = true;
            builder.append('\n').append(t.topBorder());
            details.stream().forEach(d -> {
                // Each pair becomes one row, e.g. a pair ("Host", "srv1") prints "Host: srv1".
                builder.append(t.row(d.getFirst() + ": " + d.getSecond()));
            });
            builder.append(t.separator());
        }
        if (!frameOpened) {
            builder.append('\n').append(t.topBorder());
        }
        // The validity row calls isValid, so the printed text depends on the clock at print time;
        // the optional personal fields pass through Utils.nan.
        builder.append(t.row("License ID: " + this.id))
            .append(t.row("License is " + (this.isValid() ? "valid" : "invalid")))
            .append(t.row("Number of licenses: " + this.count))
            .append(t.row("Valid until: " + t.dateText(Utils.toLocalDateTime(this.validTo))))
            .append(t.row("Generated at: " + Utils.toLocalDateTime(this.generatedAt)))
            .append(t.row("License type: " + t.typeText(this.type)))
            .append(t.row("License usage: " + t.usageText(this.licenseUsage)))
            .append(t.row("Max calls: " + this.maxCalls))
            .append(t.row("Issued for: " + Utils.nan(this.issuedFor)))
            .append(t.row("User: " + Utils.nan(this.userName)))
            .append(t.row("User email: " + Utils.nan(this.userEmail)));
        builder.append(t.topBorder());
        return builder.toString();
    }

    @Override
    public void printLicense(OutputStream stream, int lineWidth, List<Pair<String, String>> details) throws IOException {
        // A null stream fails at once with IllegalArgumentException rather than inside the write.
        if (stream == null) {
            throw new IllegalArgumentException("Output stream cannot be null!");
        }
        // String.getBytes() encodes with the platform default charset, and the stream is flushed
        // after this single write.
        stream.write(printLicense(lineWidth, details).getBytes());
        stream.flush();
    }

    @JsonIgnore
    @Override
    public boolean isValid() {
        // The checks run in order and the first failing one returns false; e.g. validTo null,
        // count 3 and maxCalls 0 skip all three date checks and fail on maxCalls.
        final Instant now = Instant.now();
        if (this.validTo != null && !Utils.isBetween(now, this.generatedAt, this.validTo)) {
            return false;
        } else if (this.count <= 0) {
            return false;
        } else if (this.validTo != null && this.generatedAt.isAfter(this.validTo)) {
            return false;
        } else if (this.validTo != null && Instant.now().isAfter(this.validTo)) {
            return false;
        } else if (this.maxCalls < 1) {
            return false;
        }
        return true;
    }

    @Override
    public void checkValid() throws InvalidLicenseException {
        // Applies the count, ordering, expiry and maxCalls rules in that order and throws on the
        // first one broken; unlike isValid it has no Utils.isBetween step, and it returns normally
        // when all pass.
        if (this.count <= 0) {
            throw new InvalidLicenseException("License is invalid because the count is less or equal to zero!");
        }
        if (this.validTo != null && this.generatedAt.isAfter(this.validTo)) {
            throw new InvalidLicenseException("License is invalid because the validTo is before generatedAt!");
        }
        if (this.validTo != null && Instant.now().isAfter(this.validTo)) {
            throw new InvalidLicenseException(MessageFormat.format("License is invalid because it expired at {0}", Utils.toLocalDateTime(this.validTo)));
        }
        if (this.maxCalls < 1) {
            throw new InvalidLicenseException(MessageFormat.format("License is invalid because maxCalls is {0} which is lower than 1", this.maxCalls));
        }
    }

    @Override
    public String toString() {
        // Only version, usage, id, generatedAt and type appear here; count, validTo, maxCalls and
        // the personal fields are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("DemoLicense [version=");
        builder.append(this.version);
        builder.append(", licenseUsage=");
        builder.append(this.licenseUsage);
        builder.append(", id=");
        builder.append(this.id);
        builder.append(", generatedAt=");
        builder.append(this.generatedAt);
        builder.append(", type=");
        builder.append(this.type);
        builder.append("]");
        return builder.toString();
    }
}
