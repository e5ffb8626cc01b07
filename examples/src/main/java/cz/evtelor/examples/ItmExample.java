/*
 * Runs one job of the itm module per invocation on inputs from the command line and prints what
 * each step returns. main registers three beans: a Spring cache manager with the cache example, an
 * embedded Infinispan cache manager, and a transaction manager over an in-memory H2 data source.
 * It then starts the MuleHost and dispatches on the job name with the remaining arguments. Each
 * job method builds its config, parameters and operation through host.create and calls the
 * operation directly, as a flow would. Cache jobs refer to the registered beans by name, and the
 * spring-transaction job shares the H2 data source with the transaction manager.
 */
package cz.evtelor.examples;

import static java.nio.charset.StandardCharsets.UTF_8;

import cz.evtelor.mule.itm.api.exception.RateLimitExceededException;
import cz.evtelor.mule.itm.api.xml.NamespaceMapping;
import cz.evtelor.mule.itm.internal.config.CacheConfig;
import cz.evtelor.mule.itm.internal.config.FileCounterConfig;
import cz.evtelor.mule.itm.internal.config.RateLimitConfiguration;
import cz.evtelor.mule.itm.internal.function.ModuleFunctions;
import cz.evtelor.mule.itm.internal.operation.CacheOperation;
import cz.evtelor.mule.itm.internal.operation.FileCounterOperation;
import cz.evtelor.mule.itm.internal.operation.RateLimitOperations;
import cz.evtelor.mule.itm.internal.operation.SoapSupportOperation;
import cz.evtelor.mule.itm.internal.operation.SpringTransactionScope;
import cz.evtelor.mule.itm.internal.operation.XmlSupportOperation;
import cz.evtelor.mule.itm.internal.parameter.ClearCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.EvictFromCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.GetAllKeysCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.GetFromCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.PutToCacheParameters;
import cz.evtelor.mule.itm.internal.parameter.WsdlParameters;
import cz.evtelor.mule.itm.internal.parameter.XmlReplaceParameters;
import cz.evtelor.stubs.host.CompletionCallbackRecorder;
import cz.evtelor.stubs.host.HostChain;
import cz.evtelor.stubs.host.MuleHost;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.h2.jdbcx.JdbcDataSource;
import org.infinispan.manager.DefaultCacheManager;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * The toolbox module's example: builds the module's configs and operations through the host
 * stand-in, runs one job on the input given on the command line and prints the result.
 * <p>
 * Arguments: {@code <job> <input...>}, see {@link #USAGE}.
 */
public final class ItmExample {

    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage: ItmExample <job> <input...>",
            "  counter <file> [times]                    file-counter-config + inc-and-get",
            "  cache <key> <value>                       cache-config + the cache operations",
            "  functions <key> <value>                   the cache expression functions",
            "  rate-limit <key> <limit> <millis> <calls> rate-limit-config + enforce",
            "  xml-replace <xml file or text> <xpath> <value> [prefix=uri ...]",
            "  replace-wsdl-location <wsdl file or text> <uri regex> <requested uri> <new location>",
            "  spring-transaction <id> [<id> ...]        inserts the ids in one transaction; an id 'fail' rolls it back");

    private ItmExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        // Only the argument count is checked, and jobs index their inputs directly: cache k with
        // no value, or rate-limit with fewer than four inputs, fails with
        // ArrayIndexOutOfBoundsException.
        if (args.length < 2) {
            System.out.println(USAGE);
            return;
        }
        // this application uses the toolbox module alone
        System.setProperty(MuleHost.MODULES, "itm");
        // One H2 data source backs both the DataSourceTransactionManager and the JdbcTemplate of
        // spring-transaction, so the template's statements run on the connection the transaction
        // manager binds to the thread.
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:itm-example;DB_CLOSE_DELAY=-1");
        // Both resources close when the job ends, in reverse order of opening: the host first,
        // then the Infinispan manager.
        try (DefaultCacheManager infinispan = new DefaultCacheManager(); MuleHost host = new MuleHost("itm-example")) {
            // the application's beans: a Spring cache manager, an embedded Infinispan and a transaction manager
            host.register("cacheManager", new ConcurrentMapCacheManager("example"));
            // These bean names are what the jobs pass as cache manager name: cacheManager for
            // cache and functions, infinispan for rate-limit.
            host.register("infinispan", infinispan);
            host.register("transactionManager", new DataSourceTransactionManager(dataSource));
            host.start();
            // The job's inputs without the job name; for example cache k v gives in = [k, v].
            final String[] in = Arrays.copyOfRange(args, 1, args.length);
            switch (args[0]) {
            case "counter":
                counter(host, in);
                break;
            case "cache":
                cache(host, in[0], in[1]);
                break;
            case "functions":
                functions(host, in[0], in[1]);
                break;
            case "rate-limit":
                rateLimit(host, in);
                break;
            case "xml-replace":
                xmlReplace(host, in);
                break;
            case "replace-wsdl-location":
                replaceWsdlLocation(host, in);
                break;
            case "spring-transaction":
                springTransaction(host, new JdbcTemplate(dataSource), in);
                break;
            default:
                System.out.println(USAGE);
            }
        }
    }

    private static void counter(MuleHost host, String[] in) {
        final FileCounterConfig config = host.create(FileCounterConfig.class, Map.of("file-name", in[0]));
        final FileCounterOperation operation = host.create(FileCounterOperation.class, Map.of());
        // The number of times defaults to 1 and is parsed again on each pass; counter hits.txt 3
        // prints three incAndGet results.
        for (int i = 0; i < (in.length > 1 ? Integer.parseInt(in[1]) : 1); i++) {
            System.out.println("inc-and-get: " + operation.incAndGet(config));
        }
    }

    /**
     * Every call names the cache example, because a ConcurrentMapCacheManager created with a list
     * of names serves only those caches.
     */
    private static void cache(MuleHost host, String key, String value) {
        final CacheConfig config = host.create(CacheConfig.class, Map.of("cache-manager-name", "cacheManager"));
        final CacheOperation operation = host.create(CacheOperation.class, Map.of());
        // The same map serves put, evict and the second get; the first get builds its own map with
        // clazz java.lang.String.
        final Map<String, Object> entry = Map.of("cacheName", "example", "key", key, "value", value);
        operation.put(config, host.create(PutToCacheParameters.class, entry));
        System.out.println("cache-get: " + operation.get(config, host.create(GetFromCacheParameters.class,
                Map.of("cacheName", "example", "key", key, "clazz", "java.lang.String"))).getOutput());
        // Offers the value other for a key that already holds value, and prints the output.
        System.out.println("cache-put-if-absent: " + operation.putIfAbsent(config, host.create(PutToCacheParameters.class,
                Map.of("cacheName", "example", "key", key, "value", "other"))).getOutput());
        final Map<String, Object> cache = Map.of("cacheName", "example");
        System.out.println("cache-get-all-keys: "
                + operation.getAllKeys(config, host.create(GetAllKeysCacheParameters.class, cache)).getOutput());
        operation.evict(config, host.create(EvictFromCacheParameters.class, entry));
        System.out.println("cache-get after cache-evict: "
                + operation.get(config, host.create(GetFromCacheParameters.class, entry)).getOutput());
        // The entry is put back so that clear has something to remove before the keys are listed
        // again.
        operation.put(config, host.create(PutToCacheParameters.class, entry));
        operation.clear(config, host.create(ClearCacheParameters.class, cache));
        System.out.println("cache-get-all-keys after cache-clear: "
                + operation.getAllKeys(config, host.create(GetAllKeysCacheParameters.class, cache)).getOutput());
    }

    /**
     * Repeats the cache steps through the itm expression functions, which take the bean name and
     * cache name as arguments instead of a config; the final clear prints nothing.
     */
    private static void functions(MuleHost host, String key, String value) {
        final ModuleFunctions itm = host.create(ModuleFunctions.class, Map.of());
        itm.put("cacheManager", "example", key, value);
        System.out.println("itm::cacheGet: " + itm.get("cacheManager", "example", key, null));
        System.out.println("itm::cachePutIfAbsent: " + itm.putIfAbsent("cacheManager", "example", key, "other"));
        System.out.println("itm::cacheGetAllKeys: " + itm.getAllKeys("cacheManager", "example"));
        itm.evict("cacheManager", "example", key);
        System.out.println("itm::cacheGet after itm::cacheEvict: " + itm.get("cacheManager", "example", key, null));
        itm.clear("cacheManager", "example");
    }

    private static void rateLimit(MuleHost host, String[] in) {
        final RateLimitConfiguration config = host.create(RateLimitConfiguration.class,
                Map.of("cache-manager-name", "infinispan"));
        final RateLimitOperations operations = host.create(RateLimitOperations.class, Map.of());
        // in holds key, limit, window in milliseconds and number of calls, so rate-limit k 2 1000
        // 3 makes three enforce calls for key k with limit 2 and a 1000 ms window; in[3] is parsed
        // again on each pass.
        for (int i = 1; i <= Integer.parseInt(in[3]); i++) {
            try {
                System.out.println("call " + i + ": " + operations.enforce(config, "itm-example", "example-flow", in[0],
                        Integer.valueOf(in[1]), Long.valueOf(in[2]), TimeUnit.MILLISECONDS, false));
            } catch (RateLimitExceededException e) {
                // A refused call prints the exception's type, message and result, and the loop
                // goes on to the next call.
                System.out.println("call " + i + ": " + e.getType() + " " + e.getMessage() + " " + e.getResult());
            }
        }
    }

    private static void xmlReplace(MuleHost host, String[] in) throws Exception {
        final XmlSupportOperation operation = host.create(XmlSupportOperation.class, Map.of());
        final List<NamespaceMapping> namespaces = new ArrayList<>();
        for (String mapping : Arrays.copyOfRange(in, 3, in.length)) {
            final String[] parts = mapping.split("=", 2);
            namespaces.add(host.create(NamespaceMapping.class, Map.of("prefix", parts[0], "uri", parts[1])));
        }
        // in[0] is the XML, in[1] the XPath and in[2] the replacement value; the other arguments
        // are passed as null.
        final Result<InputStream, ?> result = operation.xmlReplace(host.create(XmlReplaceParameters.class,
                Map.of("xpath", in[1], "replacementValue", in[2])), null, input(in[0]),
                namespaces, null, null);
        System.out.println(new String(result.getOutput().readAllBytes(), UTF_8));
    }

    private static void replaceWsdlLocation(MuleHost host, String[] in) throws Exception {
        final SoapSupportOperation operation = host.create(SoapSupportOperation.class, Map.of());
        // in[1] is a regular expression for URIs, in[2] the requested URI and in[3] the new
        // location.
        final WsdlParameters parameters = host.create(WsdlParameters.class,
                Map.of("uriPattern", in[1], "requestedUri", in[2], "location", in[3]));
        // the attributes of the HTTP response that brought the WSDL
        final HttpResponseAttributes attributes = new HttpResponseAttributes(200, "OK", new MultiMap<>());
        final Result<InputStream, ?> result = operation.replaceWsdlLocation(parameters, attributes,
                input(in[0]), null);
        System.out.println(new String(result.getOutput().readAllBytes(), UTF_8));
    }

    /** The XML given as a file name, else as text. */
    private static InputStream input(String xml) throws Exception {
        // A regular file at that path is read as bytes; any other text, including a missing path
        // or a directory name, is encoded as UTF-8 and used as the XML itself.
        final Path file = Path.of(xml);
        return new ByteArrayInputStream(Files.isRegularFile(file) ? Files.readAllBytes(file) : xml.getBytes(UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static void springTransaction(MuleHost host, JdbcTemplate jdbc, String[] ids) {
        // The table is created without IF NOT EXISTS; main runs this job at most once per run.
        jdbc.execute("CREATE TABLE example (id VARCHAR(20))");
        final SpringTransactionScope scope = host.create(SpringTransactionScope.class, Map.of());
        // Each id becomes a step that inserts it through jdbc and returns a Result whose output is
        // the id; the step for the id fail throws IllegalStateException instead of inserting.
        final UnaryOperator<Result>[] inserts = Arrays.stream(ids).map(id -> (UnaryOperator<Result>) input -> {
            if ("fail".equals(id)) {
                throw new IllegalStateException("inner chain failed at 'fail'");
            }
            jdbc.update("INSERT INTO example (id) VALUES (?)", id);
            return Result.builder().output(id).build();
        }).toArray(UnaryOperator[]::new);
        // The outcome is read from the recorder right after springTransaction returns.
        final CompletionCallbackRecorder<Object, Object> callback = new CompletionCallbackRecorder<>();
        scope.springTransaction(-1, "DEFAULT", "REQUIRED", false, new HostChain(Result.builder().build(), inserts),
                callback);
        // A null error counts as committed, and the last result's output is printed; otherwise the
        // error message is printed, for example inner chain failed at 'fail'.
        System.out.println(callback.getError() == null ? "committed, last result: " + callback.getResult().getOutput()
                : "rolled back: " + callback.getError().getMessage());
        // Queries through the same data source after the scope has finished, so the list shows
        // what the transaction left in the table.
        System.out.println("rows: " + jdbc.queryForList("SELECT id FROM example", String.class));
    }
}
