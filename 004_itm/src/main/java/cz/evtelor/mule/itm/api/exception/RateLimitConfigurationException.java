package cz.evtelor.mule.itm.api.exception;

/**
 * The rate-limit backend cannot be configured. Not a ModuleException: the enforce operation turns
 * it into INVALID_CONFIGURATION and never fails open on it.
 */
public class RateLimitConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RateLimitConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
