/*
 * Maps a processing failure to the Mule error type PROCESSING; the three constructors differ only
 * in whether a message, a cause or both are given.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

/**
 * Raised with error type PROCESSING.
 */
public class ProcessingException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	public ProcessingException(final ToolBoxModuleErrorCode errorCode, final String message, final Throwable cause) {
		super(ToolBoxModuleError.PROCESSING, errorCode, message, cause);
	}

	public ProcessingException(final ToolBoxModuleErrorCode errorCode, final String message) {
		super(ToolBoxModuleError.PROCESSING, errorCode, message);
	}

	/**
	 * With no message the base builds one from the cause's localized message, so the cause must
	 * not be null here.
	 */
	public ProcessingException(final ToolBoxModuleErrorCode errorCode, final Throwable cause) {
		super(ToolBoxModuleError.PROCESSING, errorCode, cause);
	}

}
