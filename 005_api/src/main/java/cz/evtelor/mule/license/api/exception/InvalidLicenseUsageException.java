/*
 * Thrown by LicenseUsage.getOrThrow for an unknown usage name; because it extends
 * InvalidLicenseTypeException, a handler catching that parent also receives usage errors, and
 * every constructor just forwards.
 */
package cz.evtelor.mule.license.api.exception;

public class InvalidLicenseUsageException extends InvalidLicenseTypeException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseUsageException() {
        super();
    }

    public InvalidLicenseUsageException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseUsageException(final String message) {
        super(message);
    }

    public InvalidLicenseUsageException(final Throwable cause) {
        super(cause);
    }
}
