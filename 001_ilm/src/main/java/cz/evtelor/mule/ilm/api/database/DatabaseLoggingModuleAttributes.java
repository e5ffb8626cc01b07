package cz.evtelor.mule.ilm.api.database;

import cz.evtelor.mule.ilm.api.AbstractLoggingModuleAttributes;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Attributes returned when logging to a database: the update count of the statement and the
 * written length.
 */
public class DatabaseLoggingModuleAttributes extends AbstractLoggingModuleAttributes {

	private static final long serialVersionUID = 1L;

	@Parameter
	private final int updateCount;

	public DatabaseLoggingModuleAttributes(int updateCount, long writtenLength) {
		super(null, writtenLength);
		this.updateCount = updateCount;
	}

	public final int getUpdateCount() {
		return updateCount;
	}

	@Override
	public String toString() {
		return "DatabaseLoggingModuleAttributes [updateCount=" + updateCount + ", writtenLength=" + getWrittenLength()
				+ ", hasError=" + hasError() + ", errorMessage=" + getErrorMessage() + "]";
	}
}
