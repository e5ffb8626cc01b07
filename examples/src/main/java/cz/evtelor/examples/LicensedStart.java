package cz.evtelor.examples;

import cz.evtelor.stubs.host.MuleHost;

/**
 * The start of a licensed module's host, shared by the examples: a refused start (no licence) is
 * printed with its root cause.
 */
final class LicensedStart {

    private LicensedStart() {
        super();
    }

    /** Starts the host; false, after printing why, when the module's start was refused. */
    static boolean start(final MuleHost host) {
        try {
            host.start();
            return true;
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println("The module's start was refused (licence): " + e.getMessage().split(";")[0] + ": " + cause);
            return false;
        }
    }
}
