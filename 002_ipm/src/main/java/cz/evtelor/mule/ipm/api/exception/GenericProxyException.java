package cz.evtelor.mule.ipm.api.exception;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;

import java.text.MessageFormat;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base of the module's error exceptions: a Mule ModuleException carrying an error type plus a
 * ProxyErrorCode that prefixes every message.
 */
public class GenericProxyException extends ModuleException {

	private static final long serialVersionUID = 1L;

	private final ProxyErrorCode errorCode;

	/**
	 * cause must not be null; its localized message forms the text.
	 */
	public <T extends Enum<T>> GenericProxyException(final ErrorTypeDefinition<T> errorType, final Throwable cause) {
		this(errorType, ProxyErrorCode.IPM_ANY_001, "Proxy exception occurred: " + cause.getLocalizedMessage(), cause);
	}

	public <T extends Enum<T>> GenericProxyException(final ErrorTypeDefinition<T> errorType,
			final ProxyErrorCode errorCode, final String msg) {
		this(errorType, errorCode, msg, null);
	}

	public <T extends Enum<T>> GenericProxyException(final ErrorTypeDefinition<T> errorType,
			final ProxyErrorCode errorCode, final String msg, final Throwable cause) {
		super(msg, errorType, cause);
		this.errorCode = errorCode;
	}

	public ProxyErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return MessageFormat.format("[{0}] {1}", errorCode, super.getMessage());
	}
}
