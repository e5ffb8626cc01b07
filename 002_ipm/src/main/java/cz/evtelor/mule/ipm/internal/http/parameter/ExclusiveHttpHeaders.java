/*
 * Holds the HTTP headers an operation parameter group may carry, given either as a list of static
 * header entries or as a dynamic multimap, with @ExclusiveOptionals letting the user set at most
 * one of the two. Both fields start as empty collections and the setters replace null with an
 * empty one, so callers can read either getter without a null check. equals and hashCode compare
 * both fields.
 */
package cz.evtelor.mule.ipm.internal.http.parameter;

import cz.evtelor.mule.ipm.api.http.parameter.HttpHeader;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Class representing a parameter HTTP headers, which can either set via static reference or via dynamic map.
 * 
 */
@ExclusiveOptionals
public class ExclusiveHttpHeaders {

	/**
	 * Static header entries exposed under the alias http-headers; empty rather than null when the
	 * user leaves them out.
	 */
	@Optional
	@Alias("http-headers")
	@Parameter
	@NullSafe
	private List<HttpHeader> httpHeaders = Collections.emptyList();

	@Parameter
	@Optional
	@Content
	@NullSafe
    @Alias("dynamic-http-headers")
	private MultiMap<String, String> dynamicHttpHeaders = MultiMap.emptyMultiMap();


	/**
	 * @return the httpHeaders
	 */
	public List<HttpHeader> getHttpHeaders() {
		return httpHeaders;
	}


	/**
	 * @param httpHeaders the httpHeaders to set
	 */
	public void setHttpHeaders(final List<HttpHeader> httpHeaders) {
		this.httpHeaders = httpHeaders != null ? httpHeaders : Collections.emptyList();
	}

	public void setDynamicHttpHeaders(final MultiMap<String, String> headers) {
		this.dynamicHttpHeaders = headers != null ? headers  : MultiMap.emptyMultiMap();
	}
	public MultiMap<String, String> getDynamicHttpHeaders() {
		return dynamicHttpHeaders;
	}
    
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
        builder.append("HttpHeadersExclusiveOptionals [httpHeaders=");
        builder.append(httpHeaders);
        builder.append(", dynamicHttpHeaders=");
        builder.append(dynamicHttpHeaders);
        builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(dynamicHttpHeaders, httpHeaders);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExclusiveHttpHeaders other = (ExclusiveHttpHeaders) obj;
		// Requires the exact same runtime class, so a subclass instance never equals a base
		// instance even with the same headers.
		return Objects.equals(dynamicHttpHeaders, other.dynamicHttpHeaders) && Objects.equals(httpHeaders, other.httpHeaders);
	}
}
