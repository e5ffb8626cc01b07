/*
 * Binds the module error type CACHE_NOT_FOUND to a failure and hands the error code, message and
 * optional cause to GenericToolBoxException, whose getMessage puts the code in brackets before the
 * text.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

/**
 * Raised with error type CACHE_NOT_FOUND.
 */
public class CacheNotFoundException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	public CacheNotFoundException(final ToolBoxModuleErrorCode errorCode, final String message, final Throwable cause) {
		super(ToolBoxModuleError.CACHE_NOT_FOUND, errorCode, message, cause);
	}

	public CacheNotFoundException(final ToolBoxModuleErrorCode errorCode, final String message) {
		super(ToolBoxModuleError.CACHE_NOT_FOUND, errorCode, message);
	}

}
