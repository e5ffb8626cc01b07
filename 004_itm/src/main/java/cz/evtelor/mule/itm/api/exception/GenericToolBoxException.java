package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;

import java.text.MessageFormat;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base of the module's error exceptions: a Mule ModuleException carrying an error type plus a
 * ToolBoxModuleErrorCode that prefixes every message.
 */
public class GenericToolBoxException extends ModuleException {

	private static final long serialVersionUID = 1L;

	private final ToolBoxModuleErrorCode errorCode;

	/**
	 * cause must not be null; its localized message forms the text.
	 */
	public <T extends Enum<T>> GenericToolBoxException(final ErrorTypeDefinition<T> errorType,
			final ToolBoxModuleErrorCode errorCode, final Throwable cause) {
		this(errorType, errorCode, "Tool box exception occurred: " + cause.getLocalizedMessage(), cause);
	}

	public <T extends Enum<T>> GenericToolBoxException(final ErrorTypeDefinition<T> errorType,
			final ToolBoxModuleErrorCode errorCode, final String msg) {
		this(errorType, errorCode, msg, null);
	}

	public <T extends Enum<T>> GenericToolBoxException(final ErrorTypeDefinition<T> errorType,
			final ToolBoxModuleErrorCode errorCode, final String msg, final Throwable cause) {
		super(msg, errorType, cause);
		this.errorCode = errorCode;
	}

	public ToolBoxModuleErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return MessageFormat.format("[{0}] {1}", errorCode, super.getMessage());
	}
}
