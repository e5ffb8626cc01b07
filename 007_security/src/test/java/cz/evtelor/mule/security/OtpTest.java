/*
 * Runs the OTP authorisation end to end inside a MuleHost. One host, Keycloak server and SMS
 * gateway start once for the class, and each test calls OtpOperations.authorizeByOtp directly with
 * configs built from a base map plus overrides. A first call begins a challenge by throwing
 * OtpBeginChallengeException, which carries the 202 answer. A second call answers it by sending
 * the challenge id and code as request headers, with the code read back from the newest SMS the
 * gateway recorded. The lookup flow answers through the swappable static lookup function, and the
 * success and error flows collect events into lists that fresh() empties before each test.
 */
package cz.evtelor.mule.security;

import static cz.evtelor.mule.security.api.error.SecurityModuleError.BAD_REQUEST;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.MAX_CALLS_REACHED;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_HANDLER_ERROR;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_INTERNAL_ERROR;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_MOBILE_INVALID;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.OTP_MOBILE_NOT_FOUND;
import static cz.evtelor.mule.security.api.error.SecurityModuleError.UNAUTHORIZED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.OtpBeginChallengeException;
import cz.evtelor.mule.security.api.exception.OtpInitializationException;
import cz.evtelor.mule.security.api.parameter.OtpClusteringParameters;
import cz.evtelor.mule.security.internal.IsmLicenseHelper;
import cz.evtelor.mule.security.internal.SecureCodeService;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.config.OtpConfig;
import cz.evtelor.mule.security.internal.operation.AuthenticationOperations;
import cz.evtelor.mule.security.internal.operation.OtpOperations;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.mule.security.internal.parameter.OtpParameters;
import cz.evtelor.stubs.host.AuthenticationHandlerRecorder;
import cz.evtelor.stubs.host.HostComponentLocation;
import cz.evtelor.stubs.host.HostFlow;
import cz.evtelor.stubs.host.MuleHost;
import cz.evtelor.stubs.keycloak.KeycloakServer;
import cz.evtelor.stubs.sms.SmsGateway;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.component.execution.InputEvent;
import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The OTP jobs as the host joins them (registry bootstrap, keycloak-security.xml, otp-config and
 * otp-authorize with the application's lookup, success and error flows), sending through the SMS
 * gateway stand-in, behind a passing licence helper.
 */
class OtpTest {

  /**
   * A Mockito mock, so tests can verify incCall and make it throw. Every host built by host()
   * registers it under ism.licenseHelper, and fresh() resets it before each test.
   */
  static final IsmLicenseHelper LICENCE = mock(IsmLicenseHelper.class);
  static final ObjectMapper JSON = new ObjectMapper();
  static final String MOBILE = "+420601123456";
  /**
   * These two lists collect the events that reach the success and error flows; copy-on-write lets
   * flow threads add while the test reads.
   */
  static final List<InputEvent> succeeded = new CopyOnWriteArrayList<>();
  static final List<InputEvent> failed = new CopyOnWriteArrayList<>();
  /**
   * Counts calls to the lookup flow, so a test can prove that a skipped OTP never asked for a
   * mobile number.
   */
  static final AtomicInteger lookups = new AtomicInteger();
  /**
   * Volatile so that a function swapped in by a test is seen by the lookup flow's thread. fresh()
   * sets it back to an answer that requires OTP for MOBILE.
   */
  static volatile Function<InputEvent, Message> lookup;
  static SmsGateway gateway;
  static KeycloakServer keycloak;
  static MuleHost host;
  static OtpConfig otp;
  static OtpOperations operations;

  @BeforeAll
  static void start() throws Exception {
    gateway = new SmsGateway("otp", "sms-secret");
    keycloak = new KeycloakServer(Path.of("src/test/resources/users.txt"), 60, 600);
    // Set before the host is created, so the host's configuration can already read it.
    System.setProperty("keycloak.url", keycloak.getUrl());
    host = host("otp-test");
    // The config most tests share; tests that need other settings build their own with config() on
    // the same host.
    otp = config(host, Map.of());
    operations = host.create(OtpOperations.class, Map.of());
  }

  @AfterAll
  static void stop() {
    host.close();
    keycloak.close();
    gateway.close();
  }

  @BeforeEach
  void fresh() {
    // Clears stubbing and recorded calls, so a doThrow from one test does not carry into the next.
    reset(LICENCE);
    // A login is kept in the thread's Spring security context, so without this a previous test's
    // user could still be seen here.
    SecurityContextHolder.clearContext();
    lookup = answer(200, "{\"requireOtp\": true, \"mobileNumber\": \"" + MOBILE + "\", \"context\": {\"name\": \"Jan\"}}");
    lookups.set(0);
    succeeded.clear();
    failed.clear();
  }

  static MuleHost host(String name) {
    MuleHost host = new MuleHost(name, "classpath:keycloak-security.xml");
    host.register("ism.licenseHelper", LICENCE);
    // Counts before delegating, so lookups also grows when the swapped-in function throws.
    host.register("lookup", HostFlow.answering("lookup", event -> {
      lookups.incrementAndGet();
      return lookup.apply(event);
    }));
    host.register("succeeded", HostFlow.of("succeeded", succeeded::add));
    host.register("failed", HostFlow.of("failed", failed::add));
    host.start();
    return host;
  }

  static OtpConfig config(MuleHost host, Map<String, Object> parameters) {
    // Base settings every OtpConfig gets. The HashMap copy is needed because Map.of is immutable,
    // and because putAll runs afterwards, entries in parameters replace the base ones.
    Map<String, Object> all = new HashMap<>(Map.of("sms-service-uri", gateway.getUrl(), "sms-service-username", "otp",
        "sms-service-password", "sms-secret", "otp-cache-name", "otp", "lookup-handler", "lookup",
        "success-handler", "succeeded", "error-handler", "failed", "sms-sender-name", "Bank"));
    all.putAll(parameters);
    return host.create(OtpConfig.class, all);
  }

  static Function<InputEvent, Message> answer(int status, String json) {
    // Builds a flow reply from an HTTP status and a JSON text payload, the shape the lookup flow's
    // answer is read from.
    return event -> Message.builder().payload(TypedValue.of(json))
        .attributesValue(new HttpResponseAttributes(status, "", new MultiMap<>())).build();
  }

  static HttpRequestAttributes request(String... headers) {
    MultiMap<String, String> map = new MultiMap<>();
    // Headers come as name, value pairs, so request("OTP_CHALLENGE_ID", id, "OTP_CODE", code)
    // gives two headers; an odd count throws on the last name.
    for (int i = 0; i < headers.length; i += 2) {
      map.put(headers[i], headers[i + 1]);
    }
    return new HttpRequestAttributes(map, "POST", "/payments", "/payments", "127.0.0.1");
  }

  static void authorize(OtpOperations operations, OtpConfig config, Map<String, Object> parameters,
      HttpRequestAttributes request, AuthenticationHandler handler) {
    // Every call uses payload "order", variable ref=R-7, location api-flow and correlation id
    // corr-1; the template test finds "api-flow" and "ref R-7" in the SMS.
    Message message = Message.builder().payload(TypedValue.of("order")).attributesValue(request).build();
    operations.authorizeByOtp(config, host.create(OtpParameters.class, parameters), message, "order",
        new HashMap<>(Map.of("ref", "R-7")), request, handler, new HostComponentLocation("api-flow", 1), null, "corr-1");
  }

  static void authorize(OtpConfig config, Map<String, Object> parameters) {
    authorize(operations, config, parameters, request(), new AuthenticationHandlerRecorder(host));
  }

  /** Begins a challenge; its 202 answer and challenge id. */
  static Message begin(OtpOperations operations, OtpConfig config, Map<String, Object> parameters) {
    // A begun challenge surfaces as this exception, whose error message is the 202 answer; any
    // other outcome fails the assertThrows.
    Message answer = assertThrows(OtpBeginChallengeException.class,
        () -> authorize(operations, config, parameters, request(), new AuthenticationHandlerRecorder(host))).getErrorMessage();
    assertEquals(202, ((HttpResponseAttributes) answer.getAttributes().getValue()).getStatusCode());
    return answer;
  }

  static String challenge(Message answer) {
    return ((HttpResponseAttributes) answer.getAttributes().getValue()).getHeaders().get("otp.challenge.id");
  }

  static void respond(OtpOperations operations, OtpConfig config, Map<String, Object> parameters, String challenge, String code) {
    authorize(operations, config, parameters, request("OTP_CHALLENGE_ID", challenge, "OTP_CODE", code),
        new AuthenticationHandlerRecorder(host));
  }

  /** The code in the last SMS the gateway kept. */
  static String code() {
    // Takes the first standalone run of six digits in the newest SMS. Date and time groups in the
    // text are shorter and do not match, so this relies on no other SMS being sent after begin.
    Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(gateway.getMessages().get(gateway.getMessages().size() - 1).getText());
    assertTrue(code.find());
    return code.group();
  }

  static String wrong(String code) {
    // Adds one and wraps 999999 to 000000 while keeping leading zeros, so "004521" becomes
    // "004522", always a different well-formed code.
    return String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);
  }

  /** Connections from this side to the SMS gateway that are still open. */
  static long openToGateway() throws Exception {
    // The /proc/net tables show ports as four uppercase hex digits, so the gateway's port is
    // formatted the same way to match the end of the remote-address column.
    String port = String.format(":%04X", URI.create(gateway.getUrl()).getPort());
    long open = 0;
    for (Path table : List.of(Path.of("/proc/net/tcp"), Path.of("/proc/net/tcp6"))) {
      // Counts rows whose remote address ends in that port and whose state is 01, meaning
      // established. Where neither file exists the count stays 0.
      open += !Files.exists(table) ? 0 : Files.readAllLines(table).stream().map(line -> line.trim().split("\\s+"))
          .filter(fields -> fields[2].endsWith(port) && fields[3].equals("01")).count();
    }
    return open;
  }

  /** Fails with the error type; the body of the HTTP answer it carries. */
  static String fails(SecurityModuleError type, int status, Executable call) {
    // The exception carries the module error type and, as ErrorMessageAwareException, the HTTP
    // answer the error flow produced.
    GenericSecurityException e = assertThrows(GenericSecurityException.class, call);
    assertEquals(type, e.getType(), e.getMessage());
    Message answer = ((ErrorMessageAwareException) e).getErrorMessage();
    assertEquals(status, ((HttpResponseAttributes) answer.getAttributes().getValue()).getStatusCode());
    return (String) answer.getPayload().getValue();
  }

  @Test
  void challengeBeginsWithTheCodeSentBySms() throws Exception {
    long open = openToGateway();
    Message answer = begin(operations, otp, Map.of());
    // The same count after a begun challenge shows that sending the SMS left no connection to the
    // gateway open.
    assertEquals(open, openToGateway());
    MultiMap<String, String> headers = ((HttpResponseAttributes) answer.getAttributes().getValue()).getHeaders();
    JsonNode body = JSON.readTree((String) answer.getPayload().getValue());
    assertEquals(challenge(answer), body.get("challenge_id").asText());
    // MOBILE has 13 characters, so with the default of 3 visible characters, 10 are masked:
    // "**********456".
    assertEquals("**********456", body.get("mobile").asText());
    assertEquals("**********456", headers.get("otp.mobile"));
    SmsGateway.Sms sms = gateway.getMessages().get(gateway.getMessages().size() - 1);
    assertEquals(MOBILE, sms.getMobile());
    assertEquals("Bank", sms.getSender());
    // The expiry follows the default pattern dd.MM.yyyy HH:mm:ss.
    assertTrue(sms.getText().matches("Váš jednorázový kód je \\d{6}, platí do \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\."), sms.getText());
    // Exactly one licence call is counted for the begun challenge.
    verify(LICENCE).incCall();
  }

  @Test
  void rightCodePassesWrongCodesCountUntilInvalidated() {
    String challenge = challenge(begin(operations, otp, Map.of()));
    String code = code();
    // With the default invalidation count of 3, one wrong code leaves the challenge open for the
    // right one.
    fails(UNAUTHORIZED, 401, () -> respond(operations, otp, Map.of(), challenge, wrong(code)));
    respond(operations, otp, Map.of(), challenge, code);
    assertEquals("order", succeeded.get(0).getMessage().getPayload().getValue());
    assertEquals(2, failed.size()); // the 202 that began the challenge is an error too, then the wrong code
    // The right code is refused once it has passed, so a challenge succeeds only once.
    fails(UNAUTHORIZED, 401, () -> respond(operations, otp, Map.of(), challenge, code));

    // With a count of 2, two wrong codes use up the challenge, and the right code is then refused
    // too.
    Map<String, Object> twice = Map.of("otp-challenge-invalidation-count", 2);
    String second = challenge(begin(operations, otp, twice));
    String secondCode = code();
    fails(UNAUTHORIZED, 401, () -> respond(operations, otp, twice, second, wrong(secondCode)));
    fails(UNAUTHORIZED, 401, () -> respond(operations, otp, twice, second, wrong(secondCode)));
    fails(UNAUTHORIZED, 401, () -> respond(operations, otp, twice, second, secondCode));
    assertEquals(1, succeeded.size());
  }

  @Test
  void skipWhenExcludedRealmsAndNoOtpRequired() {
    int sent = gateway.getMessages().size();
    // skip-when TRUE and exclude-realms "*" both skip before any lookup.
    authorize(otp, Map.of("skip-when", "TRUE"));
    authorize(otp, Map.of("exclude-realms", "*"));
    assertEquals(0, lookups.get());

    AuthenticationConfig authentication = host.create(AuthenticationConfig.class, Map.of("security-realm-name", "demo"));
    AuthenticationHandlerRecorder jdoe = new AuthenticationHandlerRecorder(host);
    // Logs jdoe in with Basic credentials against realm demo; the recorded login is what the
    // following OTP calls read the realm from.
    host.create(AuthenticationOperations.class, Map.of()).authenticate(authentication,
        host.create(AuthenticationParameters.class, Map.of()), "test", null, new HashMap<>(),
        request("Authorization", "Basic " + Base64.getEncoder().encodeToString("jdoe:secret".getBytes())), jdoe, null);
    // "other, DEMO" is trimmed and still matches the demo realm, so realm matching here ignores
    // case.
    authorize(operations, otp, Map.of("exclude-realms", "other, DEMO"), request(), jdoe);
    assertEquals(0, lookups.get());
    // Excluding only "other" does not cover demo, so a challenge begins.
    assertThrows(OtpBeginChallengeException.class, () -> authorize(operations, otp, Map.of("exclude-realms", "other"), request(), jdoe));

    // the next request on this thread has no login: it is refused, and its OTP sees none (a challenge, no user in the SMS)
    OtpConfig templates = config(host, Map.of("sms-template-filename", "classpath:otp_test"));
    assertThrows(GenericSecurityException.class, () -> host.create(AuthenticationOperations.class, Map.of()).authenticate(
        authentication, host.create(AuthenticationParameters.class, Map.of("fail-on-missing-header", false)), "test", null,
        new HashMap<>(), request(), new AuthenticationHandlerRecorder(host), null));
    begin(operations, templates, Map.of("exclude-realms", "demo", "sms-template-key", "otp.full"));
    assertTrue(gateway.getMessages().get(gateway.getMessages().size() - 1).getText().contains(" by N/A in "));

    lookup = answer(200, "{\"requireOtp\": false}");
    authorize(otp, Map.of());
    // Three lookups: jdoe's challenge, the challenge without a login, and this call; the skipped
    // calls never looked up.
    assertEquals(3, lookups.get());
    // Only the two begun challenges sent an SMS; requireOtp false sent none.
    assertEquals(sent + 2, gateway.getMessages().size());
    // Neither skipped calls nor a call that needs no OTP reach the success flow.
    assertEquals(0, succeeded.size());
  }

  @Test
  void challengeBegunOnOneNodeIsAnsweredOnAnother() throws Exception {
    int port;
    // Binds to port 0 to get a free local port for the cluster's TCP transport, then closes the
    // socket.
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    Map<String, Object> clustering = Map.of("cluster-name", "otp-test", "initial-hosts", "127.0.0.1,127.0.0.2",
        "tcp-port", port, "clustered-cache-manager-name", "otp-cluster");
    try (MuleHost second = host("otp-node-2")) {
      // Each node's cache binds to its own loopback address through jgroups.bind_addr, which is
      // set just before that node's config is built, so two nodes form a cluster on one machine.
      System.setProperty("jgroups.bind_addr", "127.0.0.1");
      OtpConfig one = config(host, Map.of("otp-cache-name", "otp-clustered",
          "otp-cache-clustering", host.create(OtpClusteringParameters.class, clustering)));
      System.setProperty("jgroups.bind_addr", "127.0.0.2");
      OtpConfig two = config(second, Map.of("otp-cache-name", "otp-clustered",
          "otp-cache-clustering", second.create(OtpClusteringParameters.class, clustering)));
      System.clearProperty("jgroups.bind_addr");
      OtpOperations secondOperations = second.create(OtpOperations.class, Map.of());

      String challenge = challenge(begin(operations, one, Map.of()));
      String code = code();
      // A wrong and then a right code on node two, for a challenge begun on node one, show the
      // challenge is shared. The refusal back on node one shows its use is shared too.
      fails(UNAUTHORIZED, 401, () -> respond(secondOperations, two, Map.of(), challenge, wrong(code)));
      respond(secondOperations, two, Map.of(), challenge, code);
      fails(UNAUTHORIZED, 401, () -> respond(operations, one, Map.of(), challenge, code));
    } finally {
      // Cleared again here so that a failed config build does not leave the bind address set for
      // later tests.
      System.clearProperty("jgroups.bind_addr");
    }
  }

  @Test
  void expiredCodeIsRefused() throws Exception {
    // Its own cache name keeps this short timeout away from the shared config's challenges.
    OtpConfig quick = config(host, Map.of("otp-cache-name", "otp-quick", "otp-timeout", 1));
    String challenge = challenge(begin(operations, quick, Map.of()));
    String code = code();
    Thread.sleep(2500);
    // The right code, sent after the wait outlasts the timeout, is refused.
    fails(UNAUTHORIZED, 401, () -> respond(operations, quick, Map.of(), challenge, code));
    // A new service over an empty cache manager knows no such challenge, so getValidTo gives null.
    assertNull(new SecureCodeService(new ConcurrentMapCacheManager("otp"), "k", 1, "otp", "HH:mm", 3, false).getValidTo(challenge, null));
  }

  @Test
  void templatePlaceholdersAndMissingTemplates(@TempDir Path dir) throws Exception {
    OtpConfig templates = config(host, Map.of("sms-template-filename", "classpath:otp_test"));
    begin(operations, templates, Map.of("sms-template-key", "otp.full", "date-time-pattern", "HH:mm"));
    String text = gateway.getMessages().get(gateway.getMessages().size() - 1).getText();
    // otp.full fills the code, the context name Jan, the missing user as N/A, the flow, the host
    // name, today's date, the expiry in HH:mm and the ref variable; the unknown
    // ${lookupContext.none} stays as written.
    assertTrue(text.matches("\\d{6} for Jan by N/A in api-flow of otp-test on " + LocalDate.now()
        + ", until \\d\\d:\\d\\d, ref R-7, \\$\\{lookupContext.none\\}"), text);
    // An unresolvable template key gives a 500 whose body mentions "nosuch".
    assertTrue(fails(OTP_INTERNAL_ERROR, 500, () -> authorize(templates, Map.of("sms-template-key", "otp.unknown")))
        .contains("nosuch"));
    // A key the shared config cannot resolve also gives a 500.
    fails(OTP_INTERNAL_ERROR, 500, () -> authorize(otp, Map.of("sms-template-key", "otp.none")));
    // a templates file on disk, found by the start-up check, gives the SMS text too
    for (String file : List.of("otp_test.properties", "otp_test_cs.properties")) {
      // Copies the base and _cs properties into a temp directory under the name "bars", so the
      // config loads them by file path instead of from the classpath.
      Files.copy(Path.of("src/test/resources", file), dir.resolve(file.replace("otp_test", "bars")));
    }
    begin(operations, config(host, Map.of("sms-template-filename", dir.resolve("bars").toString())),
        Map.of("sms-template-key", "otp.full"));
    assertTrue(gateway.getMessages().get(gateway.getMessages().size() - 1).getText().contains(" for Jan by N/A in "));
    // A templates file that cannot be found fails at config time with SEC_OTP_001.
    assertEquals(SecurityErrorCode.SEC_OTP_001, assertThrows(OtpInitializationException.class,
        () -> config(host, Map.of("sms-template-filename", "classpath:none"))).getErrorCode());
    // An unknown lookup flow fails at config time with SEC_OTP_003.
    assertEquals(SecurityErrorCode.SEC_OTP_003, assertThrows(OtpInitializationException.class,
        () -> config(host, Map.of("lookup-handler", "none"))).getErrorCode());
  }

  @Test
  void lookupAndGatewayFailures() {
    lookup = answer(503, "{}");
    // A non-2xx status from the lookup and a throwing lookup both map to SEC_SMS_002.
    assertTrue(fails(OTP_HANDLER_ERROR, 500, () -> authorize(otp, Map.of())).contains("SEC_SMS_002"));
    lookup = event -> {
      throw new IllegalStateException("lookup down");
    };
    assertTrue(fails(OTP_HANDLER_ERROR, 500, () -> authorize(otp, Map.of())).contains("SEC_SMS_002"));
    lookup = answer(200, "not json");
    // A body that is not JSON maps to SEC_SMS_003.
    assertTrue(fails(OTP_HANDLER_ERROR, 500, () -> authorize(otp, Map.of())).contains("SEC_SMS_003"));
    lookup = answer(200, "{\"requireOtp\": true}");
    // requireOtp without a mobileNumber gives 404.
    fails(OTP_MOBILE_NOT_FOUND, 404, () -> authorize(otp, Map.of()));
    lookup = answer(200, "{\"requireOtp\": true, \"mobileNumber\": \"+420123\"}");
    // A number too short to be valid gives 400 with SEC_SMS_004.
    assertTrue(fails(OTP_MOBILE_INVALID, 400, () -> authorize(otp, Map.of())).contains("SEC_SMS_004"));
    // Each of the five failures reached the error flow.
    assertEquals(5, failed.size());

    // Called directly to reset the mock, the lookup and the lists mid-test.
    fresh();
    OtpConfig wrongPassword = config(host, Map.of("sms-service-password", "wrong", "allow-preemptive-authentication", false));
    // With preemptive authentication off, the wrong gateway password surfaces as SEC_SMS_001.
    assertTrue(fails(OTP_HANDLER_ERROR, 500, () -> authorize(wrongPassword, Map.of())).contains("SEC_SMS_001"));
    // A challenge id that is not a UUID is refused as BAD_REQUEST.
    fails(BAD_REQUEST, 400, () -> respond(operations, otp, Map.of(), "not-a-uuid", "123456"));
  }

  @Test
  void everyCallCountsALicenceCallFirst() throws Exception {
    // Once incCall throws, the call must fail with MAX_CALLS_REACHED before the lookup flow runs
    // or any SMS is sent.
    doThrow(new MaxCallsReachedException("limit")).when(LICENCE).incCall();
    int sent = gateway.getMessages().size();
    assertEquals(MAX_CALLS_REACHED, assertThrows(GenericSecurityException.class, () -> authorize(otp, Map.of())).getType());
    assertEquals(0, lookups.get());
    assertEquals(sent, gateway.getMessages().size());
  }
}
