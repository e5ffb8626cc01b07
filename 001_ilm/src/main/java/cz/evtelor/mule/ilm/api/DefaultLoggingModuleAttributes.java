package cz.evtelor.mule.ilm.api;

/**
 * Attributes of a log operation that sent nothing: a disabled or unavailable connection, or a
 * failure ignored by the config.
 */
public class DefaultLoggingModuleAttributes extends AbstractLoggingModuleAttributes {

	private static final long serialVersionUID = 1L;

	public DefaultLoggingModuleAttributes() {
		super(null, 0L);
	}

	@Override
	public String toString() {
		return "DefaultLoggingModuleAttributes [hasError=" + hasError() + ", errorMessage=" + getErrorMessage() + "]";
	}
}
