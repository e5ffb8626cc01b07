package cz.evtelor.mule.itm.api.http;

import java.io.Serializable;

import org.mule.runtime.api.util.MultiMap;

/**
 * The module's own output attributes of an HTTP response: status, reason phrase and headers.
 */
public class HttpResponseAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String reasonPhrase;
	private final MultiMap<String, String> headers;

	public HttpResponseAttributes(final int statusCode, final String reasonPhrase,
			final MultiMap<String, String> headers) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public MultiMap<String, String> getHeaders() {
		return headers;
	}
}
