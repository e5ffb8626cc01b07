package cz.evtelor.mule.itm.api.http;

import org.mule.runtime.api.util.MultiMap;

/**
 * The module's output attributes of an HTTP response: the HTTP connector's response attributes
 * (status, reason phrase and headers), so the module's own operations accept them as input.
 */
public class HttpResponseAttributes extends org.mule.extension.http.api.HttpResponseAttributes {

	private static final long serialVersionUID = 1L;

	public HttpResponseAttributes(final int statusCode, final String reasonPhrase,
			final MultiMap<String, String> headers) {
		super(statusCode, reasonPhrase, headers);
	}
}
