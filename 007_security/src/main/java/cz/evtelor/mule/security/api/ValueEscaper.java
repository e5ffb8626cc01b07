package cz.evtelor.mule.security.api;

import cz.evtelor.mule.security.api.exception.GenericSecurityException;

/**
 * Escapes parameter values of a given type.
 * 
 */
public interface ValueEscaper<T> {

	/**
	 * Escaping of provided value
	 * 
	 * @param value value to escape
	 * @return escaped value
	 * @throws GenericSecurityException
	 */
	public T escape(T value) throws GenericSecurityException;

}
