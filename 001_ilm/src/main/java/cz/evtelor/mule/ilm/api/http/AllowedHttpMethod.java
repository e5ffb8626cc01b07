package cz.evtelor.mule.ilm.api.http;

/**
 * Allowed HTTP method for the logging handler to be called.
 */
public enum AllowedHttpMethod {
	/**
	 * Only these three methods can be selected for the logging call.
	 */
	POST, PUT, PATCH;
}
