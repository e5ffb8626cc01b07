/*
 * Carries an HTTP status code, reason phrase and header multimap, together with the written length
 * and message bytes that the base attributes class keeps.
 */
package cz.evtelor.mule.ilm.api.http;

import cz.evtelor.mule.ilm.api.AbstractLoggingModuleAttributes;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class HttpLoggingModuleAttributes extends AbstractLoggingModuleAttributes {
	
	private static final long serialVersionUID = 1L;

	@Parameter
	private final int statusCode;
	
	@Parameter
	private final String reasonPhrase;
	
	@Parameter
	private final MultiMap<String, String> headers;
	
	/**
	 * Hands message and writtenLength to the base class, whereas the file attributes class passes
	 * null as the message.
	 */
	public HttpLoggingModuleAttributes(int statusCode, String reasonPhrase, MultiMap<String, String> headers, long writtenLength, byte[] message) {
		super(message, writtenLength);
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.headers = headers;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getReasonPhrase() {
		return reasonPhrase;
	}

	public final MultiMap<String, String> getHeaders() {
		return headers;
	}
	
	/**
	 * The written length and message bytes are left out, and the error state is read through the
	 * base class accessors.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpLoggingModuleAttributes [statusCode=");
		builder.append(statusCode);
		builder.append(", reasonPhrase=");
		builder.append(reasonPhrase);
		builder.append(", headers=");
		builder.append(headers);
		builder.append(", hasError=");
		builder.append(hasError());
		builder.append(", exception=");
		builder.append(getException());
		builder.append(", errorMessage=");
		builder.append(getErrorMessage());
		builder.append("]");
		return builder.toString();
	}
	
}
