package cz.evtelor.mule.ilm.api;

import java.io.Serializable;

/**
 * Attributes of one log operation: what was written and, when exceptions are ignored, the error.
 */
public interface LoggingModuleAttributes extends Serializable {

	/** @return the response or stored message bytes, if the target returns any */
	byte[] getMessage();

	/** @return the length of the sent log message in bytes */
	long getWrittenLength();

	/** @return whether logging failed */
	boolean hasError();

	/** @return the failure of the logging, if any */
	Throwable getException();

	/** @return the message of the failure, if any */
	String getErrorMessage();

	/**
	 * Records a failure of the logging.
	 *
	 * @param exception the failure
	 */
	void setException(Throwable exception);
}
