/*
 * Holds one whitelisted query parameter as a key and value pair, set through Mule parameters.
 */
package cz.evtelor.mule.ilm.api.http;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Query parameter whitelist entity.
 *
 */
public class QueryParam {
	
	/**
	 * The parameter key
	 */
	@Parameter
	@Alias(value="key")
	private String key;
	
	/**
	 * The parameter value
	 */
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
		// Uses instanceof rather than an exact class check, so a subclass instance can equal a
		// QueryParam, while null fails the test and yields false.
		if (o instanceof QueryParam) {
			final QueryParam other = (QueryParam) o;
			if (Objects.equals(key, other.key) && Objects.equals(value, other.value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
