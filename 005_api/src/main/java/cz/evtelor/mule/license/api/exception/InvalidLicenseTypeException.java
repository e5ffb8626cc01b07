/*
 * Checked exception thrown by LicenseType.getOrThrow when a name matches no constant; it is also
 * the parent of InvalidLicenseUsageException, so one catch covers both.
 */
package cz.evtelor.mule.license.api.exception;

public class InvalidLicenseTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseTypeException() {
        super();
    }

    public InvalidLicenseTypeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseTypeException(final String message) {
        super(message);
    }

    public InvalidLicenseTypeException(final Throwable cause) {
        super(cause);
    }
}
