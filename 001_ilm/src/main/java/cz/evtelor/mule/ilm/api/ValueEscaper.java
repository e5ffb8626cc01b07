package cz.evtelor.mule.ilm.api;

import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;

/**
 * Escapes values of a given type before they are put into a log message template.
 */
public interface ValueEscaper<T> {

	/**
	 * Escaping of provided value
	 *
	 * @param value value to escape
	 * @return escaped value
	 * @throws GenericLoggingException
	 */
	T escape(T value) throws GenericLoggingException;
}
