package cz.evtelor.mule.ilm.api.exception;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;

import java.text.MessageFormat;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base of the module's error exceptions: a Mule ModuleException carrying an error type plus a
 * LoggingErrorCode that prefixes every message.
 */
public class GenericLoggingException extends ModuleException {

	private static final long serialVersionUID = 1L;

	private final LoggingErrorCode errorCode;

	/**
	 * cause must not be null; its localized message forms the text.
	 */
	public <T extends Enum<T>> GenericLoggingException(ErrorTypeDefinition<T> errorType, Throwable cause) {
		this(errorType, LoggingErrorCode.ILM_ANY_001, "Logging exception occurred: " + cause.getLocalizedMessage(), cause);
	}

	public <T extends Enum<T>> GenericLoggingException(ErrorTypeDefinition<T> errorType, LoggingErrorCode errorCode, String msg) {
		this(errorType, errorCode, msg, null);
	}

	public <T extends Enum<T>> GenericLoggingException(ErrorTypeDefinition<T> errorType, LoggingErrorCode errorCode, String msg,
			Throwable cause) {
		super(msg, errorType, cause);
		this.errorCode = errorCode == null ? LoggingErrorCode.ILM_ANY_001 : errorCode;
	}

	public LoggingErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return MessageFormat.format("[{0}] {1}", errorCode, super.getMessage());
	}
}
