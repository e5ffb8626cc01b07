// Stand-in for the Mule HTTP connector's attribute classes (the connector is not served): the
// response attributes that a flow hands back to the HTTP listener.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpListenerResponseAttributes extends HttpResponseAttributes {

    private static final long serialVersionUID = 1L;

    public HttpListenerResponseAttributes(final int statusCode, final String reasonPhrase, final MultiMap<String, String> headers) {
        super(statusCode, reasonPhrase, headers);
    }
}
