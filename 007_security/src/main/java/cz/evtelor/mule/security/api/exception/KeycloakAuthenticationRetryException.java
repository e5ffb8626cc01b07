/*
 * Unchecked exception holding only a message, outside the GenericSecurityException hierarchy and
 * with no Mule error type.
 */
package cz.evtelor.mule.security.api.exception;

public class KeycloakAuthenticationRetryException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
  	public KeycloakAuthenticationRetryException(String message) {
    	super(message);
  }
}
