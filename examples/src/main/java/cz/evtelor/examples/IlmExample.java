package cz.evtelor.examples;

import cz.evtelor.mule.ilm.internal.config.FileLoggingConfig;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.parameter.LogParameters;
import cz.evtelor.mule.ilm.internal.provider.file.FileConnectionProvider;
import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.stubs.host.MuleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;

/**
 * The logging module's example: starts the module through the host stand-in, builds a
 * file-logging-config and the log operation, and logs the message given on the command line to
 * {@code <folder>/example.log}. The module's start borrows a licence first; without the vendor's
 * licence it is refused, and the example ends there.
 * <p>
 * Arguments: {@code <message> [folder]}.
 */
public final class IlmExample {

    private static final String EXECUTION = "ilm-example";

    private IlmExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: IlmExample <message> [folder]");
            return;
        }
        Path folder = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("ilm-example");
        try (MuleHost host = new MuleHost("ilm-example")) {
            host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
            try {
                host.start();
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("The module's start was refused (licence): " + e.getMessage().split(";")[0] + ": " + cause);
                return;
            }
            FileLoggingConfig config = host.create(FileLoggingConfig.class,
                    Map.of("template-file", "templates/ilm-example.tpl", "log-post-processors", List.of()));
            FileConnectionProvider provider = host.create(FileConnectionProvider.class,
                    Map.of("path", folder.toString(), "filename", "example.log"));
            LoggingLogOperation log = host.create(LoggingLogOperation.class, Map.of());
            LogParameters parameters = host.create(LogParameters.class,
                    Map.of("level", "INFO", "logger-point", "example", "log-message", args[0]));
            LoggingSupportOperation support = new LoggingSupportOperation();

            support.markBeginning(config, EXECUTION, null, null);
            support.markEnd(config, EXECUTION, null, null);
            System.out.println(log.log(config, provider.connect(), parameters, EXECUTION, null, new Correlation(), null));
            System.out.println(Files.readString(folder.resolve("example.log")));
        }
    }

    /** The event's correlation, as the runtime hands it to an operation. */
    private static final class Correlation implements CorrelationInfo {
        @Override
        public String getEventId() {
            return EXECUTION;
        }

        @Override
        public boolean isOutboundCorrelationEnabled() {
            return false;
        }

        @Override
        public String getCorrelationId() {
            return EXECUTION;
        }

        @Override
        public Optional<ItemSequenceInfo> getItemSequenceInfo() {
            return Optional.empty();
        }
    }
}
