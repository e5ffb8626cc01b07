/*
 * Mule connection provider whose connections append log values to one file per configuration.
 * connect looks up a writer in the injected FileWriterManager under a key made of the Mule context
 * id and config name, creating the directory, file and writer on first use, and raises the
 * writer's usage count; disconnect lowers it and unregisters the writer when no users remain. A
 * disabled configuration gets a DisabledConnection, and a failure with ignore-connection-errors
 * set yields an UnavailableConnection instead of an exception. validate re-checks that the file
 * exists, is not a directory and is writable.
 */
package cz.evtelor.mule.ilm.internal.provider.file;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.api.file.CharacterFileWriterFactory;
import cz.evtelor.mule.ilm.api.file.FileLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.file.FileWriterFactory;
import cz.evtelor.mule.ilm.api.file.RollingPolicy;
import cz.evtelor.mule.ilm.internal.config.FileLoggingConfig;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.parameter.FileConnectionParameters;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.UnavailableConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Map;

import javax.inject.Inject;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("file")
public class FileConnectionProvider implements ConnectionProvider<LoggingConnection<AbstractShareableFileWriter, FileLoggingConfig>>, Disposable, Initialisable{

	private static final Logger logger = LoggerFactory.getLogger(FileConnectionProvider.class);
	/**
	 * Pipe-separated id of the WriterConnection class name, raw path and raw filename, e.g.
	 * "...$WriterConnection|/logs|app.log|".
	 */
	private static final String connectionIdPattern = "{0}|{1}|{2}|";
	
	/**
	 * Registry used by connect and disconnect; its put rejects a writer whose file is already
	 * registered under another key.
	 */
	@Inject
    private FileWriterManager writerManager;
    @Inject
    private MuleContext muleContext;
    @RefName
    private String configName;
    @ParameterGroup(name = "Connection")
    private FileConnectionParameters connectionParameters;

	
	@Optional
	@Parameter
	@Summary("File writer. The default is character writer.")
	@Placement(tab = "Advanced")
	@Alias("file-writer")
	private FileWriterFactory fileWriterFactory = new CharacterFileWriterFactory();
	
    @Optional
    @Parameter
    @Summary("Rolling policy definition.")
    @Placement(tab = "Advanced")
    @Alias("rolling-policy")
	private RollingPolicy rollingPolicy;

	// Synchronized, so concurrent connects of this config find or register one writer between them.
	@Override
	public synchronized LoggingConnection<AbstractShareableFileWriter, FileLoggingConfig> connect() throws ConnectionException {
		// Checked first, so a disabled config never touches the file system or the registry.
		if (this.connectionParameters.isDisabled()) {
			return new DisabledConnection<AbstractShareableFileWriter, FileLoggingConfig>(connectionId());
		}
		try {
			// The key holds no path, so every later connect of this config reuses the first writer
			// even if the path parameters change.
			java.util.Optional<AbstractShareableFileWriter> optionalShareableFileWriter = writerManager.lookup(writerKey());

			AbstractShareableFileWriter shareableFileWriter;
			if (optionalShareableFileWriter.isPresent()) {
				// Found shareable file writer
				shareableFileWriter = optionalShareableFileWriter.get();
				logger.debug("Returning already existing file writer: {}", shareableFileWriter);
			} else {
				// No shareable file writer was found, lets create a new one.
				Path path = Paths.get(connectionParameters.getPath().trim()).normalize();
				// Both parts are trimmed and the directory normalized, e.g. "/logs/. " and
				// "app.log " give /logs/app.log.
				Path file = path.resolve(connectionParameters.getFilename().trim());

				// If necessary, create directory/file.
				// To avoid the problems with simultaneous creation, lets use synchronized block while
				// checking existence and creating the file.
				synchronized (FileConnectionProvider.class) {
					// The class-wide lock covers all provider instances, whereas the method lock
					// covers only this one; without it two configs could both see the file missing
					// and the second createFile would throw FileAlreadyExistsException.
					if (!Files.exists(path)) {
						logger.debug("Creating directory {}", path);
						Files.createDirectories(path);
					}
					if (!Files.exists(file)) {
						logger.debug("Creating file {}", file);
						Files.createFile(file);
					}
				}

				// Create new shareable file writer and register it to manager
				shareableFileWriter = (AbstractShareableFileWriter) fileWriterFactory.getFileWriter(file, rollingPolicy);
				// With replace set, an existing entry under this key is overwritten, but put still
				// throws if another key already points to the same file; the catch below turns
				// that into a connection error or an UnavailableConnection.
				this.writerManager.put(writerKey(), shareableFileWriter, true);
				logger.debug("Created a new file writer: {}", shareableFileWriter);
			}

			// With any writer increase usage count.
			shareableFileWriter.start();
			// Each returned connection accounts for exactly one start, which disconnect balances
			// with one stop; a new writer goes from 0 to 1.
			return new WriterConnection(shareableFileWriter);

		} catch (Exception e) {
			// Any failure here, whether an I/O error or a duplicate-file rejection, is handled the
			// same way.
			if (this.connectionParameters.isIgnoreConnectionErrors()) {
				return new UnavailableConnection<>(connectionId());
			}
			throw new cz.evtelor.mule.ilm.api.exception.ConnectionException(LoggingErrorCode.ILM_CON_001, "Could not acquire connection fo file", e);
		}
	}

	@Override
	public void disconnect(LoggingConnection<AbstractShareableFileWriter, FileLoggingConfig> connection) {
		// An UnavailableConnection is returned without a writer; other connections, disabled ones
		// included, go on to the null check below.
		if (connection instanceof UnavailableConnection) {
			return;
		}
			
		AbstractShareableFileWriter shareableFileWriter = connection.getConnection();
		if (shareableFileWriter != null){
			// Only the last user removes the entry, by this config's key, so writers still held by
			// other connections stay registered.
			if (shareableFileWriter.stop()){
				// No usage for this writer. Remove it from manager.
				shareableFileWriter = this.writerManager.remove(writerKey());
				logger.debug("Removed shareable file writer from connection manager pool: {}", shareableFileWriter);
			}
		}
	}

	@Override
	public ConnectionValidationResult validate(LoggingConnection<AbstractShareableFileWriter, FileLoggingConfig> connection) {
		// A disabled connection counts as valid, since it is never meant to write.
		if (connection instanceof DisabledConnection) {
			return ConnectionValidationResult.success();
		}
		if (connection instanceof UnavailableConnection) {
			return ConnectionValidationResult
					.failure("The connection is mark as unavailable", new ConnectionException("Invalid connection. Maybe the file does not exist or lack of permissions?"));
		}
				
		// Runs on every validation, so a file deleted or made read-only after connect fails here
		// although its writer is still registered.
		Path filename = connection.getConnection().getFilename();
		if (filename == null) {
			return ConnectionValidationResult.failure("The file is null", new IllegalArgumentException("The file path cannot be null."));
		}
		if (!Files.exists(filename)){
			return ConnectionValidationResult.failure("The file does not exist: " + filename, new ConnectionException(MessageFormat.format("The file {0} must exist.", filename)));
		}
		if (Files.isDirectory(filename)){
			return ConnectionValidationResult.failure("The file represents directory: " + filename, new ConnectionException(MessageFormat.format("The file {0} must be file and not directory.", filename)));
		}
		if (!Files.isWritable(filename)){
			return ConnectionValidationResult.failure("The file is not writable: " + filename, new ConnectionException(MessageFormat.format("The file {0} must be writable. Check permissions!", filename)));
		}
		
		return ConnectionValidationResult.success();
	}

	@Override
	public void dispose() {
		// Only logs; registered writers leave the manager through disconnect or the manager's own
		// dispose.
		logger.info("Closing File provider for config {}", configName);
		logger.info("Closing File provider for config {} done", configName);
	}

	@Override
	public void initialise() throws InitialisationException {
		logger.info("Initializing File provider for config {}", configName);
		// Lets the policy and factory run their own initialisation, if they support it, before any
		// connect hands them to a writer.
		if (this.rollingPolicy != null) {
			LifecycleUtils.initialiseIfNeeded(this.rollingPolicy);
		}
		if (fileWriterFactory != null) {
			LifecycleUtils.initialiseIfNeeded(fileWriterFactory);
		}
		logger.info("Initializing File provider for config {} done", configName);
	}
	
    /**
     * E.g. context "ctx1" and config "fileLog" give "ctx1_fileLog"; connect, disconnect and put
     * all rely on this same key.
     */
    private String writerKey() {
        return muleContext.getId() + "_" + configName;
    }
    /**
     * The config field is filled through setConfiguration; send checks only the type of the config
     * it is given, not this field.
     */
    private class WriterConnection implements LoggingConnection{
    	private AbstractShareableFileWriter writer;
		private FileLoggingConfig config;

		WriterConnection(AbstractShareableFileWriter writer){
            this.writer = writer;
        } 
		
		@Override
		public LoggingModuleAttributes send(TypedValue value, LoggingConfig config, Map parameters)
				throws GenericLoggingException {
			
			if ((config instanceof FileLoggingConfig)) {
				try {
					// APPEND without CREATE needs the file created in connect; if it has been
					// deleted since, the IOException is wrapped below as ILM_SND_001.
					this.writer.write(value, StandardOpenOption.APPEND);
					// Reports the value's byte length, or 0 when it is unknown, rather than the
					// number of characters written.
					return new FileLoggingModuleAttributes(this.writer.getFilename(), value.getByteLength().orElse(0L));
				} catch (Exception e) {
        			throw new ProcessingException(LoggingErrorCode.ILM_SND_001, MessageFormat.format("Failed to send log to {0}: {1}", "file", e.getLocalizedMessage()), e);
				}
			} else {
				throw new ProcessingException(LoggingErrorCode.ILM_SND_002,
						MessageFormat.format("Bad config class {0} (must be instance of {1}) for provider {2}",
								config.getClass().getName(), FileLoggingConfig.class.getName(), "file"));
			}
		}

        public void setWriter(AbstractShareableFileWriter writer){this.writer = writer;}
        public AbstractShareableFileWriter getWriter(){return this.writer;}
		@Override
		public String getConnectionId() {
			// Uses the same id as the disabled and unavailable connections this provider creates.
			return connectionId();
		}

		public void setConfig(FileLoggingConfig config) {
			this.config = config;
		}
		public FileLoggingConfig getConfig() {
			return config;
		}
		@Override
		public LoggingConfig getConfiguration() {
			return getConfig();
		}
		@Override
		public void setConfiguration(LoggingConfig configuration) {
			// A config of any other type fails with ClassCastException.
			setConfig((FileLoggingConfig) configuration);
		}
		@Override
		public Object getConnection() {
			return getWriter();
		}

		@Override
		public void setConnection(Object connection) {
			setWriter((AbstractShareableFileWriter) connection);
		}
    }
	public FileConnectionParameters getParameters() {
		return connectionParameters;
	}
	public RollingPolicy getRollingPolicy() {
		return rollingPolicy;
	}
	public FileWriterFactory getFileWriterFactory() {
		return fileWriterFactory;
	}
	public void setFileWriterFactory(FileWriterFactory fileWriterFactory) {
		this.fileWriterFactory = fileWriterFactory;
	}
	private String connectionId() {
		// Uses the untrimmed parameters, unlike the resolved file path built in connect.
		return MessageFormat.format(connectionIdPattern, WriterConnection.class.getName(), connectionParameters.getPath(), connectionParameters.getFilename());
	}
}
