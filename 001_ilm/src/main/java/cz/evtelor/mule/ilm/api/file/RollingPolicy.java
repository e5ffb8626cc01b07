package cz.evtelor.mule.ilm.api.file;

import java.io.IOException;
import java.nio.file.Path;

import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * Interface for log files rolling policies.
 *
 */
public interface RollingPolicy extends Initialisable {
	
	/**
	 * Checks whether file should be rolled over
	 * 
	 * @param path
	 *            file path
	 * @param newDataSize
	 *            new data size
	 * @return {@code true} when rollover operation has been executed, otherwise
	 *         {@code false}
	 * @throws IOException
	 *             when there is an I/O issue
	 */
	boolean rollover(Path path, long newDataSize) throws IOException;
}
