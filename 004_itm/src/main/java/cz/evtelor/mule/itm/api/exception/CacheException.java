/*
 * Fixes the error type to CACHE_ERROR and lets the caller choose the error code and message, with
 * or without a cause, passing all of them to GenericToolBoxException's constructors.
 */
package cz.evtelor.mule.itm.api.exception;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

/**
 * Raised with error type CACHE_ERROR.
 */
public class CacheException extends GenericToolBoxException {

	private static final long serialVersionUID = 1L;

	public CacheException(final ToolBoxModuleErrorCode errorCode, final String message, final Throwable cause) {
		super(ToolBoxModuleError.CACHE_ERROR, errorCode, message, cause);
	}

	public CacheException(final ToolBoxModuleErrorCode errorCode, final String message) {
		super(ToolBoxModuleError.CACHE_ERROR, errorCode, message);
	}

}
