package cz.evtelor.mule.ipm.api.http;

/**
 * Public API to set entity sending mode.
 *
 */
public enum HttpSendBodyMode {
    /**
     * Entity body will always be sent.
     */
    ALWAYS,
    /**
     * Entity body is not directly sent, instead the default mode is set in the configuration (default mode).
     */
    AUTO,
    /**
     * Entity body will not be sent ever.
     */
    NEVER

}
