/*
 * Exercises the module's seven jobs (file counter, cache operations, cache functions, rate limit,
 * xml-replace, replace-wsdl-location and the spring-transaction scope) by having a MuleHost build
 * configs, operations and parameter groups from parameter maps, then checking outputs, error codes
 * and error types. Each test gets a fresh host from startHost, holding a Spring
 * ConcurrentMapCacheManager with the cache orders under cacheManager and a
 * DataSourceTransactionManager over an in-memory H2 database, and closeHost closes it afterwards.
 * The rate-limit tests build a second host around an embedded Infinispan manager. The helpers at
 * the end build parameter groups, response attributes and gzip or deflate bodies.
 */
package cz.evtelor.mule.itm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;
import cz.evtelor.mule.itm.api.exception.CacheException;
import cz.evtelor.mule.itm.api.exception.CacheNotFoundException;
import cz.evtelor.mule.itm.api.exception.CounterException;
import cz.evtelor.mule.itm.api.exception.GenericToolBoxException;
import cz.evtelor.mule.itm.api.exception.RateLimitExceededException;
import cz.evtelor.mule.itm.api.http.RateLimitResult;
import cz.evtelor.mule.itm.api.xml.NamespaceDirectory;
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.h2.jdbcx.JdbcDataSource;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * The module's jobs as the host stand-in joins them: configs, operations, functions and parameter
 * groups made by the host from parameters by name, with the registry and lock services injected.
 */
class ItmJobsTest {

  /**
   * One namespaced order with an id text node and an attribute a on note; the xml-replace tests
   * replace both, or expect it back byte for byte when nothing applies.
   */
  private static final String ORDER = "<o:order xmlns:o=\"urn:orders\"><o:id>1</o:id><o:note a=\"x\"/></o:order>";
  /**
   * A WSDL whose single soap:address location is the value replace-wsdl-location rewrites.
   */
  private static final String WSDL = "<definitions xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"><service><port>"
      + "<soap:address location=\"http://internal:8080/ws\"/></port></service></definitions>";

  /**
   * JUnit gives each test a fresh empty directory, so every counter file starts absent.
   */
  @TempDir
  Path dir;

  private MuleHost host;
  /**
   * Uses the same data source as the transaction manager, so the row checks see exactly what the
   * scope committed or rolled back.
   */
  private JdbcTemplate jdbc;

  @BeforeEach
  void startHost() {
    host = new MuleHost("itm-test");
    host.register("cacheManager", new ConcurrentMapCacheManager("orders"));
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes;
    // without it the table made below would be gone when the scope opens its own connection.
    dataSource.setURL("jdbc:h2:mem:itm;DB_CLOSE_DELAY=-1");
    host.register("transactionManager", new DataSourceTransactionManager(dataSource));
    jdbc = new JdbcTemplate(dataSource);
    // The database outlives each test, so the table is made only if absent and then emptied,
    // letting the row assertions start from an empty table.
    jdbc.execute("CREATE TABLE IF NOT EXISTS orders (id INT)");
    jdbc.execute("DELETE FROM orders");
    host.start();
  }

  @AfterEach
  void closeHost() {
    // Runs after every test, failed or not, so each host is closed.
    host.close();
  }

  // Job 1: file counter

  @Test
  void fileCounterCountsWithoutGapsUnderConcurrentCalls() throws Exception {
    // The conf directory does not exist yet; creating the config makes the file and writes 0, as
    // the next line checks.
    Path file = dir.resolve("conf/app-counter.log");
    FileCounterConfig config = host.create(FileCounterConfig.class, Map.of("file-name", file.toString()));
    assertEquals("0", Files.readString(file));
    FileCounterOperation operation = host.create(FileCounterOperation.class, Map.of());
    Set<Long> seen = ConcurrentHashMap.newKeySet();
    // 200 increments from 8 threads; the set keeps only distinct values, so 200 entries whose
    // largest is 200 mean no two calls got the same number.
    ExecutorService pool = Executors.newFixedThreadPool(8);
    IntStream.range(0, 200).forEach(i -> pool.submit(() -> seen.add(operation.incAndGet(config))));
    // shutdown stops new tasks and awaitTermination waits for the 200 submitted ones; a task that
    // threw is swallowed by its Future and shows up only as a missing value in seen.
    pool.shutdown();
    assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
    assertEquals(200, seen.size());
    assertEquals(200L, seen.stream().mapToLong(Long::longValue).max().getAsLong());
    assertEquals("200", Files.readString(file));
    // a second config on the existing file carries on from the stored offset
    FileCounterConfig again = host.create(FileCounterConfig.class, Map.of("file-name", file.toString()));
    // The new config reads the stored 200, so one increment gives 201 rather than 1.
    assertEquals(201L, operation.incAndGet(again));
  }

  @Test
  void counterFileErrors() throws Exception {
    Path file = dir.resolve("bad.log");
    // A trailing space already makes the content unreadable as a counter: creating the config
    // fails with COUNTER_ERROR and ITM_CNT_001.
    Files.writeString(file, "12 ");
    CounterException atStart = assertThrows(CounterException.class,
        () -> host.create(FileCounterConfig.class, Map.of("file-name", file.toString())));
    assertEquals(ToolBoxModuleErrorCode.ITM_CNT_001, atStart.getErrorCode());
    assertEquals(ToolBoxModuleError.COUNTER_ERROR, atStart.getType());

    Files.writeString(file, "5");
    FileCounterConfig config = host.create(FileCounterConfig.class, Map.of("file-name", file.toString()));
    FileCounterOperation operation = host.create(FileCounterOperation.class, Map.of());
    // The file is changed after the config accepted 5, and the increment then fails, so each
    // increment reads the file again; the outer code is ITM_CNT_004 and the read error ITM_CNT_001
    // is its cause.
    Files.writeString(file, "five");
    CounterException increment = assertThrows(CounterException.class, () -> operation.incAndGet(config));
    assertEquals(ToolBoxModuleErrorCode.ITM_CNT_004, increment.getErrorCode());
    assertEquals(ToolBoxModuleErrorCode.ITM_CNT_001, ((CounterException) increment.getCause()).getErrorCode());
    // A deleted file also fails the increment with ITM_CNT_004; only the outer code is checked
    // here.
    Files.delete(file);
    assertEquals(ToolBoxModuleErrorCode.ITM_CNT_004,
        assertThrows(CounterException.class, () -> operation.incAndGet(config)).getErrorCode());
  }

  // Job 2: cache operations on the application's cache manager

  @Test
  void cacheOperations() {
    // The config names the registered bean cacheManager; every operation below works on its cache
    // orders.
    CacheConfig config = host.create(CacheConfig.class, Map.of("cache-manager-name", "cacheManager"));
    CacheOperation operation = host.create(CacheOperation.class, Map.of());
    operation.put(config, put("k1", "v1"));
    assertEquals("v1", operation.get(config, get("k1", null)).getOutput());
    // Naming the stored value's type returns it just as leaving the type out does.
    assertEquals("v1", operation.get(config, get("k1", "java.lang.String")).getOutput());
    // putIfAbsent returns the value already present, v1 for k1, and leaves it in place; for the
    // new key k2 it stores v2 and returns null.
    assertEquals("v1", operation.putIfAbsent(config, put("k1", "other")).getOutput());
    assertNull(operation.putIfAbsent(config, put("k2", "v2")).getOutput());
    // Both keys stored so far are listed, as a set.
    assertEquals(Set.of("k1", "k2"), operation.getAllKeys(config, group(
        GetAllKeysCacheParameters.class, Map.of("cacheName", "orders"))).getOutput());
    operation.evict(config, group(EvictFromCacheParameters.class,
        Map.of("cacheName", "orders", "key", "k1")));
    assertNull(operation.get(config, get("k1", null)).getOutput());
    // clear empties the cache, so k2, still present after the evict, is gone too.
    operation.clear(config, group(ClearCacheParameters.class,
        Map.of("cacheName", "orders")));
    assertNull(operation.get(config, get("k2", null)).getOutput());
  }

  @Test
  void cacheErrors() {
    CacheConfig config = host.create(CacheConfig.class, Map.of("cache-manager-name", "cacheManager"));
    CacheOperation operation = host.create(CacheOperation.class, Map.of());
    // A cache name the manager does not know fails as CacheNotFoundException with type
    // CACHE_NOT_FOUND and code ITM_CACHE_001.
    CacheNotFoundException unknownCache = assertThrows(CacheNotFoundException.class,
        () -> operation.get(config, group(GetFromCacheParameters.class, Map.of("cacheName", "nope", "key", "k"))));
    assertEquals(ToolBoxModuleErrorCode.ITM_CACHE_001, unknownCache.getErrorCode());
    assertEquals(ToolBoxModuleError.CACHE_NOT_FOUND, unknownCache.getType());

    operation.put(config, put("k", "text"));
    // A String stored under k read as java.lang.Integer fails with ITM_CACHE_003, while a class
    // name that cannot be loaded fails with ITM_CACHE_006; both are plain CacheException.
    CacheException wrongType = assertThrows(CacheException.class,
        () -> operation.get(config, get("k", "java.lang.Integer")));
    assertEquals(ToolBoxModuleErrorCode.ITM_CACHE_003, wrongType.getErrorCode());
    assertEquals(ToolBoxModuleErrorCode.ITM_CACHE_006, assertThrows(CacheException.class,
        () -> operation.get(config, get("k", "no.such.Type"))).getErrorCode());

    // An unregistered manager bean fails already at config creation, as IllegalStateException
    // rather than a module error.
    assertThrows(IllegalStateException.class,
        () -> host.create(CacheConfig.class, Map.of("cache-manager-name", "noManager")));
  }

  // Job 3: cache expression functions naming the cache manager bean

  @Test
  void cacheFunctions() {
    // The functions take the manager bean name on each call instead of a config.
    ModuleFunctions functions = host.create(ModuleFunctions.class, Map.of());
    functions.put("cacheManager", "orders", "k1", 42);
    // With no type name the stored 42 comes back unchecked; with java.lang.Integer it passes the
    // type check.
    assertEquals(42, functions.get("cacheManager", "orders", "k1", null));
    assertEquals(42, functions.get("cacheManager", "orders", "k1", "java.lang.Integer"));
    // 42 is already stored under k1, so it is returned and 7 is not stored.
    assertEquals(42, functions.putIfAbsent("cacheManager", "orders", "k1", 7));
    assertEquals(Set.of("k1"), functions.getAllKeys("cacheManager", "orders"));
    functions.evict("cacheManager", "orders", "k1");
    // An empty type name is accepted like null; after the evict the key reads as null.
    assertNull(functions.get("cacheManager", "orders", "k1", ""));
    functions.put("cacheManager", "orders", "k2", 1);
    functions.clear("cacheManager", "orders");
    // After clear the key set is empty, not null.
    assertEquals(Set.of(), functions.getAllKeys("cacheManager", "orders"));

    // Unlike CacheConfig, an unknown manager bean is found only at call time and fails as
    // CacheException with ITM_CACHE_007.
    CacheException unknownManager = assertThrows(CacheException.class,
        () -> functions.get("noManager", "orders", "k1", null));
    assertEquals(ToolBoxModuleErrorCode.ITM_CACHE_007, unknownManager.getErrorCode());
    // An unknown cache name gives the same CacheNotFoundException and ITM_CACHE_001 as the cache
    // operations.
    assertEquals(ToolBoxModuleErrorCode.ITM_CACHE_001,
        assertThrows(CacheNotFoundException.class, () -> functions.clear("cacheManager", "nope")).getErrorCode());
  }

  // Job 4: rate limit on an embedded Infinispan cache

  @Test
  void rateLimitFixedWindow() throws Exception {
    // Try-with-resources closes in reverse order, so the host is closed before the Infinispan
    // manager it holds.
    try (DefaultCacheManager infinispan = new DefaultCacheManager(); MuleHost rateHost = rateHost(infinispan)) {
      RateLimitConfiguration config = rateHost.create(RateLimitConfiguration.class,
          Map.of("cache-manager-name", "infinispan"));
      RateLimitOperations operations = rateHost.create(RateLimitOperations.class, Map.of());
      // Limit 2 in a 1000 ms window: the first call leaves 1, the second 0, and the third is
      // denied.
      RateLimitResult first = enforce(operations, config, "client", 2, 1000L);
      assertTrue(first.isAllowed());
      assertEquals(1, first.getRemaining());
      assertEquals(0, enforce(operations, config, "client", 2, 1000L).getRemaining());
      // The denial carries its state: allowed false, remaining 0 and a reset of at most the 1000
      // ms window.
      RateLimitExceededException exceeded = assertThrows(RateLimitExceededException.class,
          () -> enforce(operations, config, "client", 2, 1000L));
      assertEquals(ToolBoxModuleError.RATE_EXCEEDED, exceeded.getType());
      assertFalse(exceeded.getResult().isAllowed());
      assertEquals(0, exceeded.getResult().getRemaining());
      assertTrue(exceeded.getResult().getReset() <= 1000L);
      // another key has its own window
      assertTrue(enforce(operations, config, "other", 2, 1000L).isAllowed());
      // the window resets once the time it reported has passed
      Thread.sleep(exceeded.getResult().getReset() + 50L);
      // After waiting the reported reset plus a 50 ms margin a new window starts, so this is its
      // first of 2 requests and 1 remains.
      assertEquals(1, enforce(operations, config, "client", 2, 1000L).getRemaining());

      // Limit 0 is refused as INVALID_CONFIGURATION rather than counted.
      ModuleException badLimit = assertThrows(ModuleException.class,
          () -> enforce(operations, config, "client", 0, 1000L));
      assertEquals(ToolBoxModuleError.INVALID_CONFIGURATION, badLimit.getType());
      // A 500-microsecond window is refused as INVALID_CONFIGURATION even though fail-open is true
      // here.
      ModuleException tooShort = assertThrows(ModuleException.class, () -> operations.enforce(config, "app",
          "flow", "client", 1, 500L, TimeUnit.MICROSECONDS, true));
      assertEquals(ToolBoxModuleError.INVALID_CONFIGURATION, tooShort.getType());
    }
  }

  @Test
  void rateLimitBackendDownFailsOpenOnlyWhenAsked() {
    // Not in the try-with-resources because the test stops the manager itself partway through.
    DefaultCacheManager infinispan = new DefaultCacheManager();
    try (MuleHost rateHost = rateHost(infinispan)) {
      RateLimitConfiguration config = rateHost.create(RateLimitConfiguration.class,
          Map.of("cache-manager-name", "infinispan"));
      RateLimitOperations operations = rateHost.create(RateLimitOperations.class, Map.of());
      // Stopping Infinispan after the config was created leaves the rate-limit backend
      // unavailable.
      infinispan.stop();
      // With fail-open true the call is allowed and reports the full limit, 5, as remaining.
      RateLimitResult open = operations.enforce(config, "app", "flow", "k", 5, 1L, TimeUnit.SECONDS, true);
      assertTrue(open.isAllowed());
      assertEquals(5, open.getRemaining());
      // With fail-open false the same outage fails as UNAVAILABLE.
      ModuleException closed = assertThrows(ModuleException.class,
          () -> operations.enforce(config, "app", "flow", "k", 5, 1L, TimeUnit.SECONDS, false));
      assertEquals(ToolBoxModuleError.UNAVAILABLE, closed.getType());
    }
  }

  /**
   * Builds a host holding only the Infinispan manager under infinispan; the caller must close it.
   */
  private static MuleHost rateHost(DefaultCacheManager infinispan) {
    MuleHost rateHost = new MuleHost("itm-rate");
    rateHost.register("infinispan", infinispan);
    rateHost.start();
    return rateHost;
  }

  @Test
  void rateLimitConfigurationRules() {
    // num-owners 0 is rejected at config creation with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> host.create(RateLimitConfiguration.class, Map.of("cache-manager-name", "cacheManager", "num-owners", 0)));
    // a bean that is no Infinispan manager is refused at start
    assertThrows(IllegalStateException.class,
        () -> host.create(RateLimitConfiguration.class, Map.of("cache-manager-name", "cacheManager")));
  }

  // Job 5: xml-replace

  @Test
  void xmlReplaceWithNamespacesAndCompression() throws Exception {
    XmlSupportOperation operation = host.create(XmlSupportOperation.class, Map.of());
    // The directory binds o and the inline list binds n to the same URI, so the union XPath can
    // use both prefixes and replaces the id text and the note attribute a.
    NamespaceDirectory directory = host.create(NamespaceDirectory.class,
        Map.of("namespaces", List.of(namespace("o", "urn:orders"))));
    XmlReplaceParameters idAndAttribute = replace("//o:id/text() | //n:note/@a", "42");
    List<NamespaceMapping> inline = List.of(namespace("n", "urn:orders"));

    // Null attributes mean no Content-Encoding, so the body is read as plain XML; the last
    // argument stays null in every call here.
    Result<InputStream, ?> plain = operation.xmlReplace(idAndAttribute, null, stream(ORDER.getBytes(UTF_8)),
        inline, directory, null);
    String replaced = new String(plain.getOutput().readAllBytes(), UTF_8);
    // The replaced text is the failure message, so a mismatch shows what came out.
    assertTrue(replaced.contains("<o:id>42</o:id>") && replaced.contains("a=\"42\""), replaced);

    // Content-Encoding gzip makes the operation unzip, replace and zip again; the output
    // attributes equal the ones passed in.
    HttpResponseAttributes gzip = attributes("gzip");
    Result<InputStream, ?> zipped = operation.xmlReplace(idAndAttribute, gzip, stream(gzip(ORDER)), inline,
        directory, null);
    assertEquals(gzip, zipped.getAttributes().get());
    assertTrue(new String(new GZIPInputStream(zipped.getOutput()).readAllBytes(), UTF_8).contains("<o:id>42</o:id>"));

    // DeflaterOutputStream writes the zlib format, which InflaterInputStream reads back, so
    // deflate is handled like gzip.
    Result<InputStream, ?> deflated = operation.xmlReplace(idAndAttribute, attributes("deflate"),
        stream(deflate(ORDER)), inline, directory, null);
    assertTrue(new String(new InflaterInputStream(deflated.getOutput()).readAllBytes(), UTF_8)
        .contains("<o:id>42</o:id>"));
  }

  @Test
  void xmlReplaceKeepsTheOriginalWhenNothingApplies() throws Exception {
    XmlSupportOperation operation = host.create(XmlSupportOperation.class, Map.of());
    byte[] order = ORDER.getBytes(UTF_8);
    // An XPath that matches nothing returns the body unchanged.
    assertEquals(ORDER, read(operation.xmlReplace(replace("//missing/text()", "42"), null, stream(order), null, null, null)));
    // A body that is not XML passes through unchanged instead of failing.
    assertEquals("not <xml", read(operation.xmlReplace(replace("//id", "42"), null,
        stream("not <xml".getBytes(UTF_8)), null, null, null)));
    // skipWhen is given as TRUE; the body must come back as it was.
    XmlReplaceParameters skip = host.create(XmlReplaceParameters.class,
        Map.of("xpath", "//id", "replacementValue", "1", "skipWhen", "TRUE"));
    assertEquals(ORDER, read(operation.xmlReplace(skip, null, stream(order), null, null, null)));
    // A malformed XPath is not passed through like bad XML: it fails as PROCESSING with
    // ITM_XML_002.
    GenericToolBoxException badXpath = assertThrows(GenericToolBoxException.class,
        () -> operation.xmlReplace(replace("//[", "1"), null, stream(order), null, null, null));
    assertEquals(ToolBoxModuleErrorCode.ITM_XML_002, badXpath.getErrorCode());
    assertEquals(ToolBoxModuleError.PROCESSING, badXpath.getType());
  }

  // Job 6: replace-wsdl-location

  @Test
  void replaceWsdlLocation() throws Exception {
    SoapSupportOperation operation = host.create(SoapSupportOperation.class, Map.of());
    // The requested URI /ws?wsdl matches the regex /ws.*, so the soap:address location is
    // replaced; the gzip body is unzipped and zipped again.
    WsdlParameters matching = wsdl("/ws.*", "/ws?wsdl", "https://public.example/ws");
    Result<InputStream, cz.evtelor.mule.itm.api.http.HttpResponseAttributes> result = operation
        .replaceWsdlLocation(matching, attributes("gzip"), stream(gzip(WSDL)), null);
    String out = new String(new GZIPInputStream(result.getOutput()).readAllBytes(), UTF_8);
    assertTrue(out.contains("location=\"https://public.example/ws\""), out);
    // The output attributes keep status 200 and Content-Encoding gzip, so they still describe the
    // rewritten body.
    assertEquals(200, result.getAttributes().get().getStatusCode());
    assertEquals("gzip", result.getAttributes().get().getHeaders().get("Content-Encoding"));

    // its attributes are the message's attributes for the next replace-wsdl-location and xml-replace
    Result<InputStream, cz.evtelor.mule.itm.api.http.HttpResponseAttributes> again = operation.replaceWsdlLocation(
        wsdl("/ws.*", "/ws?wsdl", "https://other.example/ws"), result.getAttributes().get(), stream(gzip(WSDL)), null);
    // Fed the previous output attributes, the second rewrite still detects gzip and writes the new
    // location.
    assertTrue(new String(new GZIPInputStream(again.getOutput()).readAllBytes(), UTF_8).contains("https://other.example/ws"));
    // xml-replace accepts the same output attributes, since the module's HttpResponseAttributes
    // extends the connector's type.
    Result<InputStream, ?> replaced = host.create(XmlSupportOperation.class, Map.of()).xmlReplace(
        replace("//o:id/text()", "42"), again.getAttributes().get(), stream(gzip(ORDER)), null,
        host.create(NamespaceDirectory.class, Map.of("namespaces", List.of(namespace("o", "urn:orders")))), null);
    assertTrue(new String(new GZIPInputStream(replaced.getOutput()).readAllBytes(), UTF_8).contains("<o:id>42</o:id>"));

    // an URI that does not match, a WSDL without an address and a body that is no XML pass unchanged
    assertEquals(WSDL, read(operation.replaceWsdlLocation(wsdl("/other", "/ws?wsdl", "x"), attributes(null),
        stream(WSDL.getBytes(UTF_8)), null)));
    // attributes(null) sets no Content-Encoding, so these bodies are read uncompressed and come
    // back byte for byte.
    assertEquals(ORDER, read(operation.replaceWsdlLocation(matching, attributes(null), stream(ORDER.getBytes(UTF_8)), null)));
    assertEquals("no xml", read(operation.replaceWsdlLocation(matching, attributes(null),
        stream("no xml".getBytes(UTF_8)), null)));

    // Missing attributes are not passed through: they fail with ITM_WSDL_001, wrapping
    // ITM_WSDL_002 as the cause.
    GenericToolBoxException noAttributes = assertThrows(GenericToolBoxException.class,
        () -> operation.replaceWsdlLocation(matching, null, stream(WSDL.getBytes(UTF_8)), null));
    assertEquals(ToolBoxModuleErrorCode.ITM_WSDL_001, noAttributes.getErrorCode());
    assertEquals(ToolBoxModuleErrorCode.ITM_WSDL_002, ((GenericToolBoxException) noAttributes.getCause()).getErrorCode());
  }

  // Job 7: spring-transaction scope

  @Test
  void springTransactionCommitsOnSuccessAndRollsBackOnError() {
    SpringTransactionScope scope = host.create(SpringTransactionScope.class, Map.of());
    CompletionCallbackRecorder<Object, Object> committed = new CompletionCallbackRecorder<>();
    // The chain starts with output 1; the first step inserts it and the second inserts 2 and
    // returns that result, so the callback gets output 2.
    scope.springTransaction(-1, "READ_COMMITTED", "REQUIRED", false, new HostChain(Result.builder().output(1).build(),
        input -> insert(input), input -> insert(Result.builder().output(2).build())), committed);
    assertNull(committed.getError());
    assertEquals(2, committed.getResult().getOutput());
    // Both inserts were committed.
    assertEquals(List.of(1, 2), jdbc.queryForList("SELECT id FROM orders ORDER BY id", Integer.class));

    CompletionCallbackRecorder<Object, Object> rolledBack = new CompletionCallbackRecorder<>();
    // The second step throws after row 3 was inserted; the rollback leaves only 1 and 2, and the
    // callback gets the error and no result.
    scope.springTransaction(-1, "DEFAULT", "REQUIRED", false, new HostChain(Result.builder().output(3).build(),
        input -> insert(input), input -> {
          throw new IllegalStateException("inner step failed");
        }), rolledBack);
    assertInstanceOf(IllegalStateException.class, rolledBack.getError());
    assertNull(rolledBack.getResult());
    assertEquals(List.of(1, 2), jdbc.queryForList("SELECT id FROM orders ORDER BY id", Integer.class));

    // a chain that completes on another thread: the transaction ends only after the chain's error
    CompletionCallbackRecorder<Object, Object> failedLater = new CompletionCallbackRecorder<>();
    // process is overridden so the inner success turns into an error raised 100 ms later on
    // another thread; row 4 must still be rolled back.
    scope.springTransaction(-1, "DEFAULT", "REQUIRED", false, new HostChain(Result.builder().output(4).build(),
        input -> insert(input)) {
      @Override
      public void process(Consumer<Result> onSuccess, BiConsumer<Throwable, Result> onError) {
        super.process(result -> CompletableFuture.runAsync(() -> onError.accept(new IllegalStateException("later"), result),
            CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)), onError);
      }
    }, failedLater);
    assertInstanceOf(IllegalStateException.class, failedLater.getError());
    // Row 4 is absent, so the scope rolled back on the late error.
    assertEquals(List.of(1, 2), jdbc.queryForList("SELECT id FROM orders ORDER BY id", Integer.class));
  }

  /**
   * Writes the result's output as an id and returns the same result, so the next step sees the
   * same output.
   */
  private Result insert(Result input) {
    jdbc.update("INSERT INTO orders (id) VALUES (?)", input.getOutput());
    return input;
  }

  /**
   * Fixed app and flow names, milliseconds as the unit and fail-open false, so backend errors are
   * raised instead of allowed.
   */
  private RateLimitResult enforce(RateLimitOperations operations, RateLimitConfiguration config, String key,
      int limit, long millis) {
    return operations.enforce(config, "app", "flow", key, limit, millis, TimeUnit.MILLISECONDS, false);
  }

  /**
   * Parameter groups are built by the host from field names to values, just as configs are.
   */
  private <T> T group(Class<T> type, Map<String, ?> parameters) {
    return host.create(type, parameters);
  }

  private PutToCacheParameters put(String key, Object value) {
    return group(PutToCacheParameters.class, Map.of("cacheName", "orders", "key", key, "value", value));
  }

  private GetFromCacheParameters get(String key, String clazz) {
    // Map.of rejects null values, so a null clazz means leaving the key out rather than mapping it
    // to null.
    return group(GetFromCacheParameters.class, clazz == null ? Map.of("cacheName", "orders", "key", key)
        : Map.of("cacheName", "orders", "key", key, "clazz", clazz));
  }

  private XmlReplaceParameters replace(String xpath, String value) {
    return group(XmlReplaceParameters.class, Map.of("xpath", xpath, "replacementValue", value));
  }

  private WsdlParameters wsdl(String pattern, String uri, String location) {
    return group(WsdlParameters.class, Map.of("uriPattern", pattern, "requestedUri", uri, "location", location));
  }

  private NamespaceMapping namespace(String prefix, String uri) {
    return group(NamespaceMapping.class, Map.of("prefix", prefix, "uri", uri));
  }

  /**
   * A null encoding leaves out Content-Encoding, marking the body as uncompressed; status is
   * always 200 OK.
   */
  private static HttpResponseAttributes attributes(String encoding) {
    MultiMap<String, String> headers = new MultiMap<>();
    if (encoding != null) {
      headers.put("Content-Encoding", encoding);
    }
    return new HttpResponseAttributes(200, "OK", headers);
  }

  private static InputStream stream(byte[] data) {
    return new ByteArrayInputStream(data);
  }

  private static String read(Result<InputStream, ?> result) throws IOException {
    return new String(result.getOutput().readAllBytes(), UTF_8);
  }

  private static byte[] gzip(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream writes the gzip trailer, so the bytes are taken only after the try block.
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(text.getBytes(UTF_8));
    }
    return bytes.toByteArray();
  }

  private static byte[] deflate(String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing finishes the deflater and writes its last block before the bytes are taken.
    try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
      out.write(text.getBytes(UTF_8));
    }
    return bytes.toByteArray();
  }
}
