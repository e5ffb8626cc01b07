/*
 * Reports a failure as the Mule module error INITIALIZATION, passing code, message and cause to
 * the base, which prints the code in brackets ahead of the message.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

/**
 * Raised with error type INITIALIZATION.
 */
public class InitializationException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	public InitializationException(final ToolBoxModuleErrorCode errorCode, final String message, final Throwable cause) {
		super(ToolBoxModuleError.INITIALIZATION, errorCode, message, cause);
	}

}
