/*
 * Checked exception with no fields of its own; each constructor forwards a message, a cause or
 * both to Exception, so handlers tell it apart only by its class.
 */
package cz.evtelor.mule.license.api.exception;

public class MaxCallsReachedException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaxCallsReachedException() {
        super();
    }

    public MaxCallsReachedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public MaxCallsReachedException(final String message) {
        super(message);
    }

    public MaxCallsReachedException(final Throwable cause) {
        super(cause);
    }
}
