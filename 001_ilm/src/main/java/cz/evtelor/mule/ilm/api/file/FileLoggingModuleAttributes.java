package cz.evtelor.mule.ilm.api.file;

import cz.evtelor.mule.ilm.api.AbstractLoggingModuleAttributes;

import java.nio.file.Path;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Attributes returned when logging to a file. Contains just the file name and written
 * length.
 */
public class FileLoggingModuleAttributes extends AbstractLoggingModuleAttributes {
	
	private static final long serialVersionUID = 1L;

	/** File name */
	@Parameter
	private final Path filename;

	/**
	 * Create a new instance.
	 * @param filename the filename
	 * @param writtenLength the written length
	 */
	public FileLoggingModuleAttributes(Path filename, long writtenLength) {
		// File logging keeps no message bytes. Only the written length goes to the base class.
		super(null, writtenLength);
		this.filename = filename;
	}
	
	public final Path getFilename() {
		return filename;
	}
	
	/**
	 * The error fields come from the base class, so the output shows whatever error state was
	 * recorded there.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileLoggingModuleAttributes [filename=");
		builder.append(filename);
		builder.append(", writtenLength=");
		builder.append(getWrittenLength());
		builder.append(", hasError=");
		builder.append(hasError());
		builder.append(", exception=");
		builder.append(getException());
		builder.append(", errorMessage=");
		builder.append(getErrorMessage());
		builder.append("]");
		return builder.toString();
	}
}
