/*
 * Holds the result of one log operation. The returned message bytes and the written length are
 * fixed at construction, and an exception can be recorded afterwards; hasError and getErrorMessage
 * are both derived from that one field.
 */
package cz.evtelor.mule.ilm.api;

/**
 * Common part of the log operation attributes.
 */
public abstract class AbstractLoggingModuleAttributes implements LoggingModuleAttributes {

	private static final long serialVersionUID = 1L;

	private final byte[] message;

	private final long writtenLength;

	/**
	 * Mutable because the failure is recorded after the attributes exist; null means no error.
	 */
	private Throwable exception;

	protected AbstractLoggingModuleAttributes(byte[] message, long writtenLength) {
		this.message = message;
		this.writtenLength = writtenLength;
	}

	@Override
	public byte[] getMessage() {
		return message;
	}

	@Override
	public long getWrittenLength() {
		return writtenLength;
	}

	@Override
	public boolean hasError() {
		return exception != null;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public String getErrorMessage() {
		return exception == null ? null : exception.getMessage();
	}

	@Override
	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
