// Stand-in for the Mule HTTP connector's attribute classes (the connector is not served): the
// attributes of an HTTP response, status code, reason phrase and headers.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpResponseAttributes extends HttpAttributes {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    private final String reasonPhrase;

    public HttpResponseAttributes(final int statusCode, final String reasonPhrase, final MultiMap<String, String> headers) {
        super(headers);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
