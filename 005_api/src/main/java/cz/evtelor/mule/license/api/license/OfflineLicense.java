/*
 * A license kind bounded only by count and optional validity dates, with no call limit and no
 * verification URL. The printLicense overloads all end in the lineWidth version, which renders a
 * framed text block through LicenseTextFormatter, and the stream overloads write those bytes and
 * flush. isValid returns a boolean for the count and date rules plus a Utils.isBetween check,
 * while checkValid throws InvalidLicenseException for the first rule broken. Each constructor sets
 * type to offline.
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

public final class OfflineLicense extends AbstractLicense {

    /**
     * Jackson passes "id", "version", "validTo" and "licenseUsage" here, and count and generatedAt
     * start at 1 and the current time. Other annotated properties present in the JSON are set on
     * the fields afterwards.
     */
    @JsonCreator
    public OfflineLicense(@JsonProperty("id") final String id, @JsonProperty("version") final String version, @JsonProperty("validTo") final Instant validTo, @JsonProperty("licenseUsage") final LicenseUsage licenseUsage) {
        super(id, validTo, version, licenseUsage);
        this.type = LicenseType.offline;
    }

    /**
     * Explicit constructor that leaves the issuer and user fields null; the printed rows pass them
     * through Utils.nan.
     */
    public OfflineLicense(String id, String version, int count, Instant validTo, Instant generatedAt, LicenseUsage licenseUsage) {
        super(id, version, count, validTo, generatedAt, licenseUsage, null, null, null);
        this.type = LicenseType.offline;
    }

    public OfflineLicense(String id, String version, int count, Instant validTo, Instant generatedAt, LicenseUsage licenseUsage, String issuedFor, String userName, String userEmail) {
        super(id, version, count, validTo, generatedAt, licenseUsage, issuedFor, userName, userEmail);
        this.type = LicenseType.offline;
    }

    @Override
    public String printLicense(final List<Pair<String, String>> keyValueDetails) {
        return printLicense(LicenseTextFormatter.DEFAULT_LINE_SIZE, keyValueDetails);
    }

    @Override
    public void printLicense(final OutputStream writer, final List<Pair<String, String>> keyValueDetails) throws IOException {
        printLicense(writer, LicenseTextFormatter.DEFAULT_LINE_SIZE, keyValueDetails);
    }

    @Override
    public String printLicense(final int lineWidth, final List<Pair<String, String>> keyValueDetails) {
        // Rows follow a fixed order: optional caller details and a separator, then id, validity,
        // count, dates, type, usage and the three personal fields, then the closing border.
        LicenseTextFormatter t = new LicenseTextFormatter(lineWidth);
        StringBuilder builder = new StringBuilder();
        boolean frameOpened = false;
        // A non-empty detail list opens the frame here; otherwise the border is opened below, so
        // exactly one top border comes before the license rows.
        if (keyValueDetails != null && !keyValueDetails.isEmpty()) {//insert first just key value details if any
            frameOpened = true;
            builder.append('\n').append(t.topBorder());
            keyValueDetails.stream().forEach(d -> {
                builder.append(t.row(d.getFirst() + ": " + d.getSecond()));
            });
            builder.append(t.separator());
        }
        if (!frameOpened) {
            builder.append('\n').append(t.topBorder());
        }
        // Validity is computed by isValid at print time, so the same license prints valid now and
        // invalid once validTo has passed.
        builder.append(t.row("License ID: " + this.id))
            .append(t.row("License is " + (this.isValid() ? "valid" : "invalid")))
            .append(t.row("Number of licenses: " + this.count))
            .append(t.row("Valid until: " + t.dateText(Utils.toLocalDateTime(this.validTo))))
            .append(t.row("Generated at: " + Utils.toLocalDateTime(this.generatedAt)))
            .append(t.row("License type: " + t.typeText(this.type)))
            .append(t.row("License usage: " + t.usageText(this.licenseUsage)))
            .append(t.row("Issued for: " + Utils.nan(this.issuedFor)))
            .append(t.row("User: " + Utils.nan(this.userName)))
            .append(t.row("User email: " + Utils.nan(this.userEmail)));
        builder.append(t.topBorder());
        return builder.toString();
    }

    @Override
    public void printLicense(final OutputStream writer, final int lineWidth, final List<Pair<String, String>> keyValueDetails) throws IOException {
        // A null stream fails at once with IllegalArgumentException; the text is encoded with
        // String.getBytes(), which uses the platform default charset, and then flushed.
        if (writer == null) {
            throw new IllegalArgumentException("Output stream cannot be null!");
        }
        writer.write(printLicense(lineWidth, keyValueDetails).getBytes());
        writer.flush();
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Returns false at the first failing rule; e.g. count 0 with validTo null skips every date
        // check and fails on count, while count 5 with validTo null stays valid indefinitely.
        final Instant now = Instant.now();
        if (this.validTo != null && !Utils.isBetween(now, this.generatedAt, this.validTo)) {
            return false;
        } else if (this.count <= 0) {
            return false;
        } else if (this.validTo != null && this.generatedAt.isAfter(this.validTo)) {
            return false;
        } else if (this.validTo != null && Instant.now().isAfter(this.validTo)) {
            return false;
        }
        return true;
    }

    @Override
    public void checkValid() throws InvalidLicenseException {
        // Throws on the first broken rule among count, the order of generatedAt and validTo, and
        // expiry; e.g. count 1 with validTo a day before generatedAt throws the ordering message.
        if (this.count <= 0) {
            throw new InvalidLicenseException("License is invalid because the count is less or equal to zero!");
        }
        if (this.validTo != null && this.generatedAt.isAfter(this.validTo)) {
            throw new InvalidLicenseException("License is invalid because the validTo is before generatedAt!");
        }
        if (this.validTo != null && Instant.now().isAfter(this.validTo)) {
            throw new InvalidLicenseException(MessageFormat.format("License is invalid because it expired at {0}", Utils.toLocalDateTime(this.validTo)));
        }
    }

    @Override
    public String toString() {
        // Only identifying fields appear here, not count, validTo or the personal details.
        StringBuilder builder = new StringBuilder();
        builder.append("OfflineLicense [version=");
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
