/*
 * Creates a FileWriter for a file path and its rolling policy.
 */
package cz.evtelor.mule.ilm.api.file;

import cz.evtelor.mule.ilm.internal.provider.file.FileWriter;

import java.nio.file.Path;

public interface FileWriterFactory {
	FileWriter getFileWriter(Path path, RollingPolicy rollingPolicy);
}
