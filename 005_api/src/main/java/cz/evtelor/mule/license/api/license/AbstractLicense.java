/*
 * Holds the state and identity shared by every license kind and backs the License getters. Jackson
 * reads the annotations to pick the concrete subclass from the JSON "type" property and to fill
 * the annotated fields. Subclasses call one of the two constructors and then set type themselves,
 * while printing and validity rules live in each subclass. Two licenses are equal only when they
 * have the same class and the same id and version, so licenses that differ in dates or count still
 * compare equal.
 */
package cz.evtelor.mule.license.api.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import java.time.Instant;
import java.util.Objects;

/**
 * The "type" value selects the subclass, e.g. {"type":"demo",...} becomes a DemoLicense; unknown
 * JSON properties are ignored instead of failing deserialization.
 */
@JsonTypeInfo(use = Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @Type(value = OfflineLicense.class, name = "offline"),
    @Type(value = OnlineLicense.class, name = "online"), @Type(value = DemoLicense.class, name = "demo"),
    @Type(value = StartupLicense.class, name = "startup") })
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractLicense implements License {

    @JsonProperty(required = true)
    protected String version;

    @JsonProperty(required = true)
    protected LicenseUsage licenseUsage;

    @JsonProperty(required = true)
    protected String id;

    // Starts at 1, but both constructors overwrite it, and Jackson can set it afterwards from JSON
    // because it is not a parameter of the subclasses' creators.
    @JsonProperty(required = true)
    protected int count = 1;

    // Optional; a null validTo makes the subclasses skip every date check, so such a license never
    // expires.
    @JsonProperty
    protected Instant validTo;

    @JsonProperty(required = true)
    protected Instant generatedAt;

    @JsonProperty(required = true)
    protected LicenseType type;

    @JsonProperty
    protected String issuedFor;

    @JsonProperty
    protected String userName;

    @JsonProperty
    protected String userEmail;

    // Convenience constructor with count 1, generatedAt set to the current time and no issuer or
    // user details.
    public AbstractLicense(String id, Instant validTo, String version, LicenseUsage licenseUsage) {
        this(id, version, 1, validTo, Instant.now(), licenseUsage, null, null, null);
    }

    public AbstractLicense(String id, String version, int count, Instant validTo, Instant instant, LicenseUsage licenseUsage, String issuedFor, String userName, String userEmail) {
        this.id = id;
        this.version = version;
        this.count = count;
        this.validTo = validTo;
        // A null instant falls back to the current time, so generatedAt is never null once
        // construction finishes.
        this.generatedAt = instant == null ? Instant.now() : instant;
        this.licenseUsage = licenseUsage;
        this.issuedFor = issuedFor;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Instant getValidTo() {
        return validTo;
    }

    @Override
    public String getIssuedFor() {
        return issuedFor;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Instant getGeneratedAt() {
        return generatedAt;
    }

    @Override
    public LicenseType getType() {
        return type;
    }

    @Override
    public LicenseUsage getLicenseUsage() {
        return licenseUsage;
    }

    // The hash uses only id and version, matching equals, so these objects behave consistently as
    // HashSet or HashMap keys.
    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.version);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Because the exact class is compared, an OfflineLicense and an OnlineLicense with the
        // same id and version are not equal.
        if (getClass() != object.getClass()) {
            return false;
        }
        final AbstractLicense other = (AbstractLicense) object;
        return Objects.equals(this.id, other.id) && Objects.equals(this.version, other.version);
    }
}
