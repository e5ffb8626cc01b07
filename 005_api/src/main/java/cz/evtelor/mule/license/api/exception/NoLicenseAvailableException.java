/*
 * Checked exception whose no-argument constructor supplies a fixed default message, while the
 * other constructors forward message and cause, and the last one also the suppression and
 * writable-stack-trace flags, to Exception.
 */
package cz.evtelor.mule.license.api.exception;

public class NoLicenseAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoLicenseAvailableException() {
        super("No license available!");
    }

    public NoLicenseAvailableException(String message) {
        super(message);
    }

    public NoLicenseAvailableException(Throwable cause) {
        super(cause);
    }

    public NoLicenseAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for writableStackTrace makes Exception skip filling in the stack trace, which
     * makes the exception cheaper to create.
     */
    public NoLicenseAvailableException(String message, Throwable cause, boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
