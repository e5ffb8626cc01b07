/*
 * Collects what servlet-based code such as the Keycloak adapter writes as its answer to a listener
 * request: the status, headers in a map whose names ignore case, and body bytes held in memory.
 * Nothing is sent. The caller reads getStatus, the headers and getBody afterwards, and
 * getRequestAttributes links back to the request. Committing only sets a flag, and the charset,
 * first taken from the constructor, decides how getWriter encodes text.
 */
package cz.evtelor.mule.security.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.mule.extension.http.api.HttpRequestAttributes;

/**
 * The answer to the listener's request as a servlet response for the Keycloak adapter: it keeps the
 * status, headers (names ignoring case) and body the adapter writes.
 */
public class MuleHttpListenerServletResponse implements HttpServletResponse {

  private final HttpRequestAttributes attributes;
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private Charset encoding;
  private String contentType;
  private Locale locale = Locale.getDefault();
  /**
   * Stays 200 until a status is set, an error is sent or a redirect is made.
   */
  private int status = SC_OK;
  private boolean committed;

  public MuleHttpListenerServletResponse(HttpRequestAttributes attributes, Charset encoding) {
    this.attributes = attributes;
    this.encoding = encoding;
  }

  /** The request this response answers. */
  public HttpRequestAttributes getRequestAttributes() {
    return attributes;
  }

  /** What was written to the body. */
  public byte[] getBody() {
    return body.toByteArray();
  }

  @Override
  public void addCookie(Cookie cookie) {
    // Only name=value goes into Set-Cookie; path, domain, max age and other cookie attributes are
    // left out.
    addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
  }

  @Override
  public boolean containsHeader(String name) {
    return headers.containsKey(name);
  }

  @Override
  public String encodeURL(String url) {
    return url;
  }

  @Override
  public String encodeRedirectURL(String url) {
    return url;
  }

  @Override
  @Deprecated
  public String encodeUrl(String url) {
    return url;
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url) {
    return url;
  }

  @Override
  public void sendError(int sc, String msg) {
    // Records the status and marks the response committed; the message is dropped and the body is
    // left as written.
    status = sc;
    committed = true;
  }

  @Override
  public void sendError(int sc) {
    sendError(sc, null);
  }

  @Override
  public void sendRedirect(String location) {
    // A redirect is the Location header plus status 302 through sendError, so it also commits the
    // response.
    setHeader("Location", location);
    sendError(SC_FOUND);
  }

  @Override
  public void setDateHeader(String name, long date) {
    setHeader(name, Long.toString(date));
  }

  @Override
  public void addDateHeader(String name, long date) {
    addHeader(name, Long.toString(date));
  }

  @Override
  public void setHeader(String name, String value) {
    // A mutable list is stored rather than the singleton itself, so a later addHeader can append
    // to it; setHeader replaces all earlier values.
    headers.put(name, new ArrayList<>(Collections.singletonList(value)));
  }

  @Override
  public void addHeader(String name, String value) {
    // Creates the list for a new name, so repeated calls keep every value in order, e.g. two
    // Set-Cookie headers.
    headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    setHeader(name, Integer.toString(value));
  }

  @Override
  public void addIntHeader(String name, int value) {
    addHeader(name, Integer.toString(value));
  }

  @Override
  public void setStatus(int sc) {
    status = sc;
  }

  @Override
  @Deprecated
  public void setStatus(int sc, String sm) {
    status = sc;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public String getHeader(String name) {
    List<String> values = headers.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Collection<String> getHeaders(String name) {
    // Returns the stored list itself or an empty list, and getHeaderNames returns the live key
    // set, so changes made through them reach the response.
    return headers.getOrDefault(name, Collections.emptyList());
  }

  @Override
  public Collection<String> getHeaderNames() {
    return headers.keySet();
  }

  @Override
  public String getCharacterEncoding() {
    return encoding.name();
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public ServletOutputStream getOutputStream() {
    return new ServletOutputStream() {
      @Override
      public void write(int b) {
        body.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
      }
    };
  }

  @Override
  public PrintWriter getWriter() {
    // Each call wraps the body in a new writer using the current encoding, so setCharacterEncoding
    // must come before getWriter to take effect.
    return new PrintWriter(new OutputStreamWriter(body, encoding), true);
  }

  @Override
  public void setCharacterEncoding(String charset) {
    // An unknown charset name makes Charset.forName throw.
    encoding = Charset.forName(charset);
  }

  @Override
  public void setContentLength(int len) {
    setIntHeader("Content-Length", len);
  }

  @Override
  public void setContentLengthLong(long len) {
    setHeader("Content-Length", Long.toString(len));
  }

  @Override
  public void setContentType(String type) {
    // The type is kept as given; a charset parameter in it does not change the encoding that
    // getWriter uses.
    contentType = type;
    setHeader("Content-Type", type);
  }

  @Override
  public void setBufferSize(int size) {
  }

  @Override
  public int getBufferSize() {
    return 0;
  }

  @Override
  public void flushBuffer() {
    // Only marks the response committed; the body stays in memory for getBody.
    committed = true;
  }

  @Override
  public void resetBuffer() {
    body.reset();
  }

  @Override
  public boolean isCommitted() {
    return committed;
  }

  @Override
  public void reset() {
    // Clears the headers and body and restores status 200, but leaves the committed flag, content
    // type field, encoding and locale as they were.
    headers.clear();
    body.reset();
    status = SC_OK;
  }

  @Override
  public void setLocale(Locale loc) {
    locale = loc;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }
}
