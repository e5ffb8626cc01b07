/*
 * Runs the ilm logging module once for a message from the command line against a file, a database
 * or a RabbitMQ broker, and prints both the log operation's result and what reached the target.
 * main picks the target and message, registers a licence manager provider with a MuleHost, and
 * stops if LicensedStart.start reports false. Each target method creates its logging config and
 * connection provider through host.create, connects, and passes the connection to log. log runs
 * mark-start, mark-end and the log operation in that order. The target method then reads the entry
 * back from the file, the ilm_log table or a queue bound to the exchange.
 */
package cz.evtelor.examples;

import cz.evtelor.mule.ilm.internal.config.DatabaseLoggingConfig;
import cz.evtelor.mule.ilm.internal.config.FileLoggingConfig;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.config.RabbitMQLoggingConfig;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.parameter.LogParameters;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.database.DatabaseConnectionProvider;
import cz.evtelor.mule.ilm.internal.provider.file.FileConnectionProvider;
import cz.evtelor.mule.ilm.internal.provider.rabbitmq.RabbitMQConnectionProvider;
import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.stubs.host.MuleHost;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;

/**
 * The logging module's example: starts the module through the host stand-in, builds a logging
 * config with its connection provider and the log operation, and logs the message given on the
 * command line to the chosen target, printing the attributes and what arrived:
 * <ul>
 * <li>{@code file}: a file-logging-config writing {@code <folder>/example.log};</li>
 * <li>{@code database}: a database-logging-config inserting a row into {@code ilm_log} at the JDBC
 * URL given (default an H2 database in memory);</li>
 * <li>{@code rabbitmq}: a rabbitmq-logging-config publishing to the fanout exchange
 * {@code ilm-example} of the broker at {@code host:port} (default 127.0.0.1:5672, guest/guest),
 * read back from a queue the example binds to it.</li>
 * </ul>
 * The module's start borrows a licence first; without the vendor's licence it is refused, and the
 * example ends there.
 * <p>
 * Arguments: {@code [file|database|rabbitmq] <message> [folder|jdbc-url|host:port]}.
 */
public final class IlmExample {

    /**
     * Execution id shared by the mark-start, mark-end and log calls and by Correlation; the
     * RabbitMQ provider also receives it as configName.
     */
    private static final String EXECUTION = "ilm-example";

    /**
     * The example declares this fanout exchange and binds its queue to it, and the RabbitMQ
     * provider is given the same name to publish to.
     */
    private static final String EXCHANGE = "ilm-example";

    private static final List<String> TARGETS = List.of("file", "database", "rabbitmq");

    private IlmExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(List.of(args));
        // The first argument is a target only if it is in TARGETS; otherwise the target is file
        // and that argument is the message, so args hello /tmp log hello into the folder /tmp.
        String target = !arguments.isEmpty() && TARGETS.contains(arguments.get(0)) ? arguments.remove(0) : "file";
        // Checked after the target is removed, so a lone target such as database prints the usage.
        if (arguments.isEmpty()) {
            System.out.println("Usage: IlmExample [file|database|rabbitmq] <message> [folder|jdbc-url|host:port]");
            return;
        }
        String message = arguments.get(0);
        String where = arguments.size() > 1 ? arguments.get(1) : null;
        // Names the module for the host through MuleHost.MODULES; it is set before the host is
        // constructed.
        System.setProperty(MuleHost.MODULES, "ilm");
        try (MuleHost host = new MuleHost("ilm-example")) {
            host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
            if (!LicensedStart.start(host)) {
                return;
            }
            if ("database".equals(target)) {
                database(host, message, where != null ? where : "jdbc:h2:mem:ilm-example;DB_CLOSE_DELAY=-1");
            } else if ("rabbitmq".equals(target)) {
                rabbitmq(host, message, where != null ? where : "127.0.0.1:5672");
            } else {
                // Without a folder argument, a new temporary directory is created on each run.
                file(host, message, where != null ? Paths.get(where) : Files.createTempDirectory("ilm-example"));
            }
        }
    }

    private static void file(MuleHost host, String message, Path folder) throws Exception {
        FileLoggingConfig config = host.create(FileLoggingConfig.class,
                Map.of("template-file", "templates/ilm-example.tpl", "log-post-processors", List.of()));
        FileConnectionProvider provider = host.create(FileConnectionProvider.class,
                Map.of("path", folder.toString(), "filename", "example.log"));
        System.out.println(log(host, config, provider.connect(), message));
        System.out.println(Files.readString(folder.resolve("example.log")));
    }

    private static void database(MuleHost host, String message, String url) throws Exception {
        try (java.sql.Connection db = DriverManager.getConnection(url)) {
            // IF NOT EXISTS lets the example reuse a database that already holds the table, such
            // as one given by URL on an earlier run.
            db.createStatement().execute(
                    "CREATE TABLE IF NOT EXISTS ilm_log (lvl VARCHAR(10), logger_point VARCHAR(100), msg VARCHAR(4000))");
            DatabaseLoggingConfig config = host.create(DatabaseLoggingConfig.class,
                    Map.of("template-file", "templates/ilm-example-db.tpl", "log-post-processors", List.of()));
            DatabaseConnectionProvider provider = host.create(DatabaseConnectionProvider.class,
                    Map.of("url", url, "driver-class-name", DriverManager.getDriver(url).getClass().getName()));
            System.out.println(log(host, config, provider.connect(), message));
            // Prints every row of ilm_log, so a reused database also shows rows from earlier runs.
            try (ResultSet rows = db.createStatement().executeQuery("SELECT lvl, logger_point, msg FROM ilm_log")) {
                while (rows.next()) {
                    System.out.println(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
                }
            }
        }
    }

    private static void rabbitmq(MuleHost host, String message, String address) throws Exception {
        String[] hostAndPort = address.split(":");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(hostAndPort[0]);
        factory.setPort(Integer.parseInt(hostAndPort[1]));
        try (com.rabbitmq.client.Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(EXCHANGE, "fanout");
            // A server-named, exclusive, auto-delete queue, bound before anything is published,
            // because a fanout exchange drops messages while no queue is bound; fanout routing
            // ignores the empty binding key.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, EXCHANGE, "");
            RabbitMQLoggingConfig config = host.create(RabbitMQLoggingConfig.class,
                    Map.of("template-file", "templates/ilm-example-json.tpl", "log-post-processors", List.of()));
            RabbitMQConnectionProvider provider = host.create(RabbitMQConnectionProvider.class, Map.of("configName", EXECUTION,
                    "hostname", hostAndPort[0], "port", hostAndPort[1], "username", "guest", "password", "guest", "exchange", EXCHANGE));
            LoggingConnection<?, RabbitMQLoggingConfig> publisher = provider.connect();
            try {
                System.out.println(log(host, config, publisher, message));
            } finally {
                // The publisher is disconnected in finally, so it is closed even when the log call
                // throws, and this happens before the queue is read.
                provider.disconnect(publisher);
            }
            // basicGet with autoAck true takes the message off the queue; if it has not arrived
            // yet, up to 50 more tries 100 ms apart wait about five seconds before (nothing
            // arrived) is printed.
            GetResponse response = channel.basicGet(queue, true);
            for (int i = 0; response == null && i < 50; i++) {
                Thread.sleep(100);
                response = channel.basicGet(queue, true);
            }
            System.out.println(response == null ? "(nothing arrived)" : new String(response.getBody(), StandardCharsets.UTF_8));
        }
    }

    /** mark-start, mark-end and the log operation, as a flow runs them. */
    private static Object log(MuleHost host, LoggingConfig config, LoggingConnection<?, ?> connection, String message) {
        // The operation and its parameters are built through the host, with level INFO and logger
        // point example; the support operation is created directly.
        LoggingLogOperation log = host.create(LoggingLogOperation.class, Map.of());
        LogParameters parameters = host.create(LogParameters.class,
                Map.of("level", "INFO", "logger-point", "example", "log-message", message));
        LoggingSupportOperation support = new LoggingSupportOperation();
        // Both marks and the log call share EXECUTION as execution id; the remaining arguments are
        // passed as null.
        support.markBeginning(config, EXECUTION, null, null);
        support.markEnd(config, EXECUTION, null, null);
        return log.log(config, connection, parameters, EXECUTION, null, new Correlation(), null);
    }

    /** The event's correlation, as the runtime hands it to an operation. */
    private static final class Correlation implements CorrelationInfo {
        /**
         * Event id and correlation id are both EXECUTION, outbound correlation is off, and there
         * is no item sequence.
         */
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
