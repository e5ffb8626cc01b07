package cz.evtelor.mule.ipm.api.http.parameter;

/**
 * Scheme ("HTTP" or "HTTPS"), host and port a client sends its requests to.
 */
public class UriParameters {

    private final String scheme;
    private final String host;
    private final int port;

    public UriParameters(final String scheme, final String host, final int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
