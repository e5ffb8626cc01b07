package cz.evtelor.mule.ilm.internal.component.validation;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.PayloadValidator;
import cz.evtelor.mule.ilm.api.exception.ValidationException;

import java.io.IOException;

/**
 * The implementation of the JSON validator.
 */
public class JsonValidator implements PayloadValidator<String> {

	/** The mapper to test parsing the data */
	private final ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	@Override
	public boolean isValid(String data) {
		// Any validation failure, including a null payload, is reported as false rather than
		// thrown.
		try {
			validate(data);
			return true;
		} catch (ValidationException e) {
			return false;
		}
	}

	@Override
	public void validate(String data) throws ValidationException {
		// A null payload gets its own code, ILM_VAL_001, distinct from ILM_VAL_002 for text that
		// does not parse.
		if (data == null) {
			throw new ValidationException(LoggingErrorCode.ILM_VAL_001, "Payload must not be null!");
		}
		try {
			// The tree is parsed only to prove the text is one well-formed JSON value and is then
			// discarded. Empty or blank text gives a missing node.
			if (objectMapper.readTree(data).isMissingNode()) {
				throw new ValidationException(LoggingErrorCode.ILM_VAL_002, "JSON payload validation failed!");
			}
		} catch (IOException ex) {
			throw new ValidationException(LoggingErrorCode.ILM_VAL_002, "JSON payload validation failed!", ex);
		}
	}

}
