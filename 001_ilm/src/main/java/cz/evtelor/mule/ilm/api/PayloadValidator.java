package cz.evtelor.mule.ilm.api;

import cz.evtelor.mule.ilm.api.exception.ValidationException;

/**
 * Validates an outgoing log message before it is sent.
 */
public interface PayloadValidator<T> {

	/**
	 * @param data the log message
	 * @return whether the message is valid
	 */
	boolean isValid(T data);

	/**
	 * @param data the log message
	 * @throws ValidationException when the message is not valid
	 */
	void validate(T data) throws ValidationException;
}
