/*
 * Turns a counter failure into a Mule module error of type COUNTER_ERROR; its single constructor
 * always takes the error code, message and cause together.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

/**
 * Raised with error type COUNTER_ERROR.
 */
public class CounterException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	public CounterException(final ToolBoxModuleErrorCode errorCode, final String message, final Throwable cause) {
		super(ToolBoxModuleError.COUNTER_ERROR, errorCode, message, cause);
	}

}
