package cz.evtelor.mule.ipm.api.http;

/**
 * Public API to set streaming mode.
 *
 */
public enum HttpStreamingType {

    /**
     * Streaming is decided automatically.
     */
    AUTO,
    /**
     * Streams will always be used.
     */
    ALWAYS,
    /**
     * Streams will not be used, instead in-memory buffering is used.
     */
    NEVER;

}
