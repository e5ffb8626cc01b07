/*
 * Writes a wrapped value as characters in the configured charset to one file, optionally followed
 * by a line separator. Before each write it lets the rolling policy roll the file over for the
 * incoming size, then opens, writes and closes the file within that single call.
 */
package cz.evtelor.mule.ilm.internal.provider.file;

import cz.evtelor.mule.ilm.api.file.RollingPolicy;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.mule.runtime.api.metadata.TypedValue;

public class CharacterFileWriter extends AbstractShareableFileWriter {
    private final boolean newLine;
    /** Character charset */
    private final Charset charset;

	public CharacterFileWriter(Path filename, RollingPolicy rollingPolicy, boolean newLine, Charset charset) {
		super(filename, rollingPolicy);
		this.newLine = newLine;
		this.charset = charset;
	}

	@Override
	public synchronized <U extends ValueWrapper<?>> Path write(TypedValue<U> value, StandardOpenOption... openOptions)
			throws IOException {
        char[] data = value.getValue().asCharacters();
        // Null or empty data writes nothing and skips rollover, but the path is still returned.
        if (data != null && data.length != 0){
        	if (rollingPolicy != null) {
        		// The size counts characters, not encoded bytes, with one more for the separator,
        		// e.g. 10 characters with newLine gives 11.
        		rollingPolicy.rollover(filename, newLine ? (long) (data.length + 1) : data.length);
        	}
        	// Only the caller's options are used, so the file must already exist unless they
        	// include CREATE.
        	try (BufferedWriter w = Files.newBufferedWriter(filename, charset, openOptions)) {
        		w.write(data);
        		if (newLine) {
        			w.newLine();
        		}
        	}
        }
        return filename;
    }

}
