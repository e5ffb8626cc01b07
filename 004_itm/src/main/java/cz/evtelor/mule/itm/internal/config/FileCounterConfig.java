/*
 * Declares the `file-counter-config` element that backs the `FileCounterOperation` operations and
 * names the file holding a numeric counter. On `initialise` the configured name is turned into a
 * normalized Path. A missing file is created, with its parent folders, and seeded with 0, while an
 * existing one is read and parsed so bad content stops start-up. The injected `OffsetFileStore`
 * does those reads and writes under a lock keyed by the path string. `getCounterPath` hands the
 * resolved path to callers and is null before `initialise`.
 */
package cz.evtelor.mule.itm.internal.config;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.InitializationException;
import cz.evtelor.mule.itm.api.util.ToolBoxModuleUtils;
import cz.evtelor.mule.itm.internal.component.OffsetFileStore;
import cz.evtelor.mule.itm.internal.operation.FileCounterOperation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File counter configuration.
 */
@Operations(FileCounterOperation.class)
@Configuration(name = "file-counter-config")
public class FileCounterConfig implements Initialisable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileCounterConfig.class);

    /**
     * File store.
     */
    @Inject
    private OffsetFileStore fileStore;

    /**
     * The name of this configuration.
     */
    @RefName
    private String configName;

    /**
     * File containing the offset counter.
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional(defaultValue = "#[mule.home default '.' ++ '/conf/' ++ app.name ++ '-counter.log']")
    @Alias("file-name")
    @Placement(tab = "General", order = 1)
    private String counterFilename;

    /**
     * Counter path.
     */
    private Path counterPath;

    /**
     * Getter.
     *
     * @return the counterFilename
     */
    public String getCounterFilename() {
        // Returns the configured text as given, before normalization; callers wanting the resolved
        // file should use `getCounterPath`.
        return counterFilename;
    }

    /**
     * Getter.
     *
     * @return the counterPath
     */
    public Path getCounterPath() {
        return counterPath;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints only the configured name, not the resolved path, so it works before `initialise`.
        final StringBuilder builder = new StringBuilder();
        builder.append("FileCounterConfig [counterFilename=");
        builder.append(counterFilename);
        builder.append("]");
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.mule.runtime.api.lifecycle.Initialisable#initialise()
     */
    @Override
    public void initialise() throws InitialisationException {
        LOGGER.info("Initializing config with name {}", configName);
        // With `mule.home` unset, the default expression gives, for an app named orders,
        // `./conf/orders-counter.log`, which normalize turns into `conf/orders-counter.log`,
        // resolved against the working directory.
        this.counterPath = Paths.get(counterFilename).normalize();
        // `Files.notExists` is true only when the file is known to be absent; if its existence
        // cannot be determined, the else branch reads it and any failure surfaces there.
        if (Files.notExists(counterPath)) {
            LOGGER.warn("File counter file {} does not exist, so creating one with zero offset.",
                    counterPath.toString());
            try {
                // a bare file name has no parent directory to create
                if (counterPath.getParent() != null) {
                    Files.createDirectories(counterPath.getParent());
                }
                // `createFile` throws an IOException if the file appeared in the meantime, which
                // the catch below wraps in an `InitializationException`.
                this.counterPath = Files.createFile(counterPath);
                // Writes through the store so the seed value goes under the same per-path lock as
                // later counter updates; its `CounterException` is not an IOException and passes
                // the catch below unchanged.
                fileStore.write(counterPath, "0");
            } catch (final IOException e) {
                throw new InitializationException(ToolBoxModuleErrorCode.ITM_ANY_002,
                        MessageFormat.format("Failed to create file counter {0}!", counterPath.toString()), e);
            }
        } else {
            // Parsing checks the stored text: "42" gives 42, but "42" with a trailing newline, or
            // "abc", throws the parse `CounterException`, which ends initialisation.
            final Long offset = ToolBoxModuleUtils.parseOffset(fileStore.read(counterPath));
            LOGGER.info("Initializing config with name {} and using already specified offset of {}", configName, offset);
        }
        LOGGER.info("Initializing config with name {} done", configName);
    }

}
