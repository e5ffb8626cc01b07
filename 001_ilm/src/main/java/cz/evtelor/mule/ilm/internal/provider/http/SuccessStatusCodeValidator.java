/*
 * Checks a response's status against the inherited code list and throws ResponseValidatorException
 * with ILM_SND_004 when it does not match, naming both the code and the request URI.
 */
package cz.evtelor.mule.ilm.internal.provider.http;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.exception.ResponseValidatorException;

import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Success status code validator. Validates whether the returned status code matches 
 * one of the listed codes or code ranges.
 */
public class SuccessStatusCodeValidator extends RangeStatusCodeValidator {

	public SuccessStatusCodeValidator(final String successStatusCodes) {
		super(successStatusCodes);
	}
	
	@Override
	public void validate(HttpRequestBase request, HttpResponse response) {
		int returnedStatusCode = response.getStatusLine().getStatusCode();
		if (!isInRange(returnedStatusCode)) {
			// Doubled apostrophes are MessageFormat's escape for a literal quote, so the message
			// shows the code and URI in single quotes, as in Returned HTTP status '503'.
			throw new ResponseValidatorException(LoggingErrorCode.ILM_SND_004, 
					MessageFormat.format("Returned HTTP status ''{0}'' from the remote service ''{1}'' is not recognized as a success response code!", returnedStatusCode, request.getURI().toString()));
		}
	}
}
