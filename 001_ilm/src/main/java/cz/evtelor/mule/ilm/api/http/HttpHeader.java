/*
 * Holds one HTTP header as a key and value pair, set through Mule parameters; equality and hash
 * code depend on both fields, so two headers with the same key but different values count as
 * distinct.
 */
package cz.evtelor.mule.ilm.api.http;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * HTTP header parameter entity.
 *
 */
@Alias("http-header")
public class HttpHeader {
	
	/** The header key */
	@Parameter
	@Alias(value="key")
	private String key;
	
	/** The header value */
	@Parameter
	@Alias(value="value")
	private String value;

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class check means a subclass instance never equals a plain HttpHeader.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final HttpHeader that = (HttpHeader) o;
		return Objects.equals(key, that.key) && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
