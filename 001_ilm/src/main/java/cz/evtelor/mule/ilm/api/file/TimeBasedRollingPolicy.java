package cz.evtelor.mule.ilm.api.file;

import java.io.IOException;
import java.nio.file.Path;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.extension.api.annotation.Alias;

/**
 * Time based rolling policy. Currently it never rolls over.
 *
 */
@Alias("time-based")
public class TimeBasedRollingPolicy implements RollingPolicy {
	
	/**
	 * Create a new instance.
	 */
	public TimeBasedRollingPolicy() {
	}

	@Override
	public boolean rollover(Path path, long newDataSize) throws IOException {
		// Always reports no rollover and never touches the file, whatever the record size.
		return false;
	}

	/**
	 * No parameters, so there is nothing to validate.
	 */
	@Override
	public void initialise() throws InitialisationException {
	}
    
}
