package cz.evtelor.mule.ilm.internal.provider.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Response validator interface.
 */
public interface ResponseValidator {

	/**
	 * Validates the returned response against predefined expectations.
	 * 
	 * @param request Sent HTTP request message
	 * @param response HTTP response message
	 */
	void validate(final HttpRequestBase request, final HttpResponse response);
}
