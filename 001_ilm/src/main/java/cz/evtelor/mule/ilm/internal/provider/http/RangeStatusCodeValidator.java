/*
 * Decides whether an HTTP status code matches a comma-separated list of single codes and inclusive
 * min..max ranges, keeping each answer per code in a cache. Subclasses supply validate and call
 * isInRange.
 */
package cz.evtelor.mule.ilm.internal.provider.http;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.mule.runtime.core.api.util.ClassUtils;

public abstract class RangeStatusCodeValidator implements ResponseValidator {

	private String values;
	
	public RangeStatusCodeValidator(final String values) {
		this.values = values;
	}
	
	/**
	 * Declared before rangeMatcher because field initializers run in textual order, so memoize
	 * receives this map. setValues clears it to drop answers computed for the old list.
	 */
	private final ConcurrentHashMap<Integer, Boolean> rangeCache = new ConcurrentHashMap<>();

	/**
	 * Example: "200..299, 304" gives true for 204 through the range, true for 304 through the
	 * exact entry, and false for 404. A malformed entry throws NumberFormatException when it is
	 * first evaluated.
	 */
	private final Function<Integer, Boolean> rangeMatcher = ClassUtils.memoize(v -> {
		int statusCode = v;
		for (String status : values.split(",")) {
			if (status.contains("..")) {
				String[] statusRanges = status.split("\\.\\.");
				int min = Integer.parseInt(statusRanges[0].trim());
				int max = Integer.parseInt(statusRanges[1].trim());
				
				if (statusCode >= min && statusCode <= max) {
					return true;
				}
			} else {
				int successStatusCode = Integer.parseInt(status.trim());
				if (successStatusCode == statusCode) {
					return true;
				}
			}
		}
		return false;
	}, rangeCache);
	
	
	protected boolean isInRange(final int returnedStatusCode) {
		return rangeMatcher.apply(returnedStatusCode);
	}

	/**
	 * @return the values
	 */
	public String getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(String values) {
		this.values = values;
		rangeCache.clear();
	}
}
