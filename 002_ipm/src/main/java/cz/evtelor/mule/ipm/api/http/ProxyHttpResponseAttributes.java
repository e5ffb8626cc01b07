/*
 * Carries an HTTP response's status, reason phrase and headers together with the method, URI and
 * headers of the request that produced it, so a proxy flow sees both sides in one attributes
 * object. Values are set once in the constructor and read through final getters. toString renders
 * them all as an indented block of several lines.
 */
package cz.evtelor.mule.ipm.api.http;

import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Attributes for the response when using the HTTP proxy.
 *
 */
public class ProxyHttpResponseAttributes extends HttpListenerResponseAttributes {

    /**
     * Kept fixed so that serialized instances stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 3372032102674483699L;

    @Parameter
    private final String requestUri;

    @Parameter
    private final MultiMap<String, String> requestHeaders;

    @Parameter
    private final String requestMethod;

    /**
     * The response parts go to the parent, and the request parts are stored as given; toString
     * calls entryList on both header maps, so neither may be null.
     */
    public ProxyHttpResponseAttributes(final int statusCode, final String reasonPhrase, final MultiMap<String, String> headers,
                                       final String requestMethod, final String requestUri, final MultiMap<String, String> requestHeaders) {
        super(statusCode, reasonPhrase, headers);
        this.requestMethod = requestMethod;
        this.requestUri = requestUri;
        this.requestHeaders = requestHeaders;
    }

    /**
     * @return the path and query fields of the requested path.
     */
    public final String getRequestUri() {
        return requestUri;
    }

    /**
     * @return the headers sent in the initial request.
     */
    public final MultiMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * @return the method used in the initial request.
     */
    public final String getRequestMethod() {
        return requestMethod;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getName())
               .append(System.lineSeparator())
               .append("{")
               .append(System.lineSeparator())
               .append("   ")
               .append("Status Code=")
               .append(getStatusCode())
               .append(System.lineSeparator())
               .append("   ")
               .append("Reason Phrase=")
               .append(getReasonPhrase())
               .append(System.lineSeparator());

        // buildMapToString comes from the superclass chain; it writes a labelled section for the
        // map's entries into the shared builder and returns that builder, so further appends can
        // be chained.
        buildMapToString(super.headers, "Headers", super.headers.entryList().stream(), builder).append(System.lineSeparator());

        // The request headers section is followed by the method and the URI, each on its own
        // indented line.
        buildMapToString(requestHeaders, "Request Headers", requestHeaders.entryList().stream(), builder).append(System.lineSeparator())
                                                                                                         .append("   ")
                                                                                                         .append("Request Method=")
                                                                                                         .append(requestMethod)
                                                                                                         .append(System.lineSeparator())
                                                                                                         .append("   ")
                                                                                                         .append("Request URI=")
                                                                                                         .append(requestUri);
        // The closing brace follows the request URI directly, with no line separator before it.
        builder.append("}");
        return builder.toString();
    }
}
