// Stand-in for the Mule HTTP connector's attribute classes (the connector is not served): the
// attributes of a request received by the HTTP listener.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpRequestAttributes extends HttpAttributes {

    private static final long serialVersionUID = 1L;

    private final String method;

    private final String requestPath;

    private final String requestUri;

    private final String remoteAddress;

    /**
     * @param requestPath the path alone, e.g. {@code /api/orders}
     * @param requestUri the path with its query, e.g. {@code /api/orders?id=1}
     * @param remoteAddress the caller's address
     */
    public HttpRequestAttributes(final MultiMap<String, String> headers, final String method, final String requestPath,
            final String requestUri, final String remoteAddress) {
        super(headers);
        this.method = method;
        this.requestPath = requestPath;
        this.requestUri = requestUri;
        this.remoteAddress = remoteAddress;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
