// Stand-in for the Mule SDK enum of the same name (the SDK API is not served): the Java versions
// an extension can declare, with the version string the JVM reports as java.specification.version.
package org.mule.sdk.api.meta;

public enum JavaVersion {

    JAVA_8("1.8"), JAVA_11("11"), JAVA_17("17");

    private final String version;

    JavaVersion(final String version) {
        this.version = version;
    }

    /**
     * @return the version as java.specification.version gives it, e.g. "1.8" or "17".
     */
    public String version() {
        return version;
    }
}
