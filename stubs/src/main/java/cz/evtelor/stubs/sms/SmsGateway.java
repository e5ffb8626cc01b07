/*
 * Stand-in for the SMS gateway service (an outside sending service, not rebuilt here): a JDK HTTP
 * server on 127.0.0.1 taking the SMS JSON POST with Basic authentication, keeping and printing each
 * message it was sent, and answering with its status, or with the invalid-mobile error.
 */
package cz.evtelor.stubs.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Takes POST {"text", "mobile", "sender", "priority", ...} with Basic credentials; answers 200
 * {"status": "OK", "id": ...} for a valid international mobile number, 400 {"error_code":
 * "SMS_INV_MOBILE"} for an invalid one, 400 {"error_code": "SMS_BAD_REQUEST"} for a body that is
 * not such JSON and 401 for missing or wrong credentials.
 */
public class SmsGateway implements AutoCloseable {

  /** A message the gateway was sent. */
  public static final class Sms {
    private final String mobile;
    private final String sender;
    private final String text;

    Sms(String mobile, String sender, String text) {
      this.mobile = mobile;
      this.sender = sender;
      this.text = text;
    }

    public String getMobile() {
      return mobile;
    }

    public String getSender() {
      return sender;
    }

    public String getText() {
      return text;
    }

    @Override
    public String toString() {
      return "SMS to " + mobile + " from " + sender + ": " + text;
    }
  }

  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer server;
  private final String authorization;
  private final List<Sms> messages = new CopyOnWriteArrayList<>();

  public SmsGateway(String username, String password) throws IOException {
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The URL to POST messages to. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms";
  }

  /** The messages sent so far, oldest first. */
  public List<Sms> getMessages() {
    return messages;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sms\"");
        answer(exchange, 401, Map.of("error_code", "SMS_UNAUTHORIZED"));
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, Map.of("error_code", "SMS_BAD_REQUEST"));
        return;
      }
      JsonNode sms;
      try (InputStream in = exchange.getRequestBody()) {
        sms = JSON.readTree(in);
      } catch (IOException e) {
        sms = null;
      }
      if (sms == null || !sms.hasNonNull("mobile") || !sms.hasNonNull("text")) {
        answer(exchange, 400, Map.of("error_code", "SMS_BAD_REQUEST", "message", "text and mobile are required"));
        return;
      }
      String mobile = sms.get("mobile").asText();
      if (!isValidMobile(mobile)) {
        answer(exchange, 400, Map.of("error_code", "SMS_INV_MOBILE", "message", "Invalid mobile number " + mobile));
        return;
      }
      Sms kept = new Sms(mobile, sms.path("sender").asText(null), sms.get("text").asText());
      messages.add(kept);
      System.out.println(kept);
      answer(exchange, 200, Map.of("status", "OK", "id", UUID.randomUUID().toString()));
    } finally {
      exchange.close();
    }
  }

  private static boolean isValidMobile(String mobile) {
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    try {
      return util.isValidNumber(util.parse(mobile, null));
    } catch (NumberParseException e) {
      return false;
    }
  }

  private static void answer(HttpExchange exchange, int status, Map<String, String> body) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
