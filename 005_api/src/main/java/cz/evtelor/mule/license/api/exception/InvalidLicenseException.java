/*
 * Checked exception thrown by the license classes' checkValid methods when a license breaks a
 * rule; its four constructors only forward message and cause to Exception.
 */
package cz.evtelor.mule.license.api.exception;

public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException() {
        super();
    }

    public InvalidLicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseException(final String message) {
        super(message);
    }

    public InvalidLicenseException(final Throwable cause) {
        super(cause);
    }
}
