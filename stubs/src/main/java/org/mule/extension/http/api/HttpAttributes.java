// Stand-in for the Mule HTTP connector's attribute classes (the connector is not served): the base
// of the HTTP request and response attributes, holding the message headers as given.
package org.mule.extension.http.api;

import java.io.Serializable;
import java.util.Map;
import java.util.stream.Stream;

import org.mule.runtime.api.util.MultiMap;

public abstract class HttpAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final MultiMap<String, String> headers;

    protected HttpAttributes(final MultiMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * @return the message headers.
     */
    public MultiMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Appends {@code name=[...]} with one indented {@code key=value} line per entry, for toString.
     *
     * @return the given builder
     */
    protected StringBuilder buildMapToString(final MultiMap<String, String> map, final String name,
            final Stream<Map.Entry<String, String>> entries, final StringBuilder builder) {
        builder.append("   ").append(name).append("=[");
        if (map.isEmpty()) {
            return builder.append("]");
        }
        builder.append(System.lineSeparator());
        entries.forEach(entry -> builder.append("      ").append(entry.getKey()).append('=').append(entry.getValue())
                .append(System.lineSeparator()));
        return builder.append("   ]");
    }
}
