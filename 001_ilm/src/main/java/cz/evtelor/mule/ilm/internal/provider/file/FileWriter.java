package cz.evtelor.mule.ilm.internal.provider.file;

import cz.evtelor.mule.ilm.api.file.RollingPolicy;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * Interface for classes which wants to be used in the File connector as file
 * writers.
 * 
 */
public interface FileWriter {

    /**
     * Writes the value to the file with the given open options and returns the path written to.
     */
    public <U extends ValueWrapper<?>> Path write( TypedValue<U> value, StandardOpenOption ... openOptions) throws IOException;

    /**
     * Returns a path to the file this writer is using.
     *
     * @return Path to the file this writer is using.
     */
    public Path getFilename();
    
    /**
     * Returns the rolling policy.
     *
     * @return the rolling policy.
     */
    public RollingPolicy getRollingPolicy();

}
