/*
 * Checked exception with no state of its own; its four constructors forward an optional message
 * and cause straight to Exception, so handlers tell it apart only by its class.
 */
package cz.evtelor.mule.license.api.exception;

public class LicenseManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseManagementException() {
        super();
    }

    public LicenseManagementException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public LicenseManagementException(final String message) {
        super(message);
    }

    public LicenseManagementException(final Throwable cause) {
        super(cause);
    }
}
