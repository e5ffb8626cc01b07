package cz.evtelor.mule.ilm.api.file;

import cz.evtelor.mule.ilm.api.util.LoggingModuleUtils;
import cz.evtelor.mule.ilm.internal.provider.file.CharacterFileWriter;
import cz.evtelor.mule.ilm.internal.provider.file.FileWriter;

import java.nio.charset.Charset;
import java.nio.file.Path;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Character file writer factory.
 *
 */
@Alias("char-writer")
public class CharacterFileWriterFactory implements FileWriterFactory {
	
	/**
	 * If the log record should be separated by EOL. Default is {@code true}.
	 */
	@Parameter
	@Optional(defaultValue="true")
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value="append-eol", description="If the log record should be separated by EOL. Default is true.")
	private boolean addEol = true;
	
	/**
	 * The charset of a file
	 */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value="charset", description="Charset to use when storing to the file.")
	@Placement(tab=Placement.CONNECTION_TAB, order=3)
	private String charset = LoggingModuleUtils.getDefaultEncoding().name();

	/**
	 * Create a new instance.
	 */
	public CharacterFileWriterFactory() {
	}

	/**
	 * Each call builds a new writer for the given path and policy. The EOL flag and charset are
	 * read at call time, so the setters only affect writers created afterwards.
	 */
	@Override
	public FileWriter getFileWriter(Path path, RollingPolicy rollingPolicy) {
		// The charset name is resolved here, not when the factory is configured. An unknown or
		// unsupported name therefore fails when the writer is created.
		return new CharacterFileWriter(path, rollingPolicy, addEol, Charset.forName(charset));
	}

	/**
	 * @return the addEol
	 */
	public boolean isAddEol() {
		return addEol;
	}

	/**
	 * @param addEol the addEol to set
	 */
	public void setAddEol(boolean addEol) {
		this.addEol = addEol;
	}

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
}
