/*
 * Adapts the attributes of a request received by the Mule HTTP listener to the servlet request
 * interface, so servlet-based code such as the Keycloak adapter can read it. The constructor
 * parses the query string once into an ordered parameter map. Header, path, host and cookie
 * methods read the attributes on each call, and request attributes set by the caller live in a
 * concurrent map. Anything the attributes cannot supply answers as absent, with null, -1, false or
 * an empty body. Session, login, upgrade and async calls return null, do nothing or throw.
 */
package cz.evtelor.mule.security.internal.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.mule.extension.http.api.HttpRequestAttributes;

/**
 * The request received by the HTTP listener, as a servlet request for the Keycloak adapter: method,
 * path, query, headers (names ignoring case) and remote address from the request attributes, plus
 * request attributes of its own. It has no body, session, user or servlet context.
 */
public class MuleHttpListenerServletRequest implements HttpServletRequest {

  private final HttpRequestAttributes attributes;
  private final Charset encoding;
  private final Map<String, Object> requestAttributes = new ConcurrentHashMap<>();
  /**
   * Query parameters in the order first seen, each name mapped to all its decoded values; only the
   * constructor fills it.
   */
  private final Map<String, String[]> parameters = new LinkedHashMap<>();

  public MuleHttpListenerServletRequest(HttpRequestAttributes attributes, Charset encoding) {
    this.attributes = attributes;
    this.encoding = encoding;
    // getQueryString reads this.attributes, so both fields must be assigned before this call.
    String query = getQueryString();
    if (query != null) {
      // Example: "a=1&b&a=2&&c=x%20y" gives a = [1, 2], b = [""] and c = [x y]. The empty piece
      // between "&&" is skipped, and split with limit 2 keeps any further '=' inside the value.
      for (String pair : query.split("&")) {
        if (!pair.isEmpty()) {
          String[] nameValue = pair.split("=", 2);
          String name = URLDecoder.decode(nameValue[0], encoding);
          String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], encoding) : "";
          // The values of a repeated name are appended by copying them into an array one longer.
          String[] values = parameters.getOrDefault(name, new String[0]);
          String[] added = java.util.Arrays.copyOf(values, values.length + 1);
          added[values.length] = value;
          parameters.put(name, added);
        }
      }
    }
  }

  /**
   * Gathers every value of each header key that equals the name ignoring case, so "authorization"
   * finds an "Authorization" header; an absent name gives an empty list.
   */
  private List<String> headerValues(String name) {
    return attributes.getHeaders().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
        .flatMap(e -> attributes.getHeaders().getAll(e.getKey()).stream()).collect(Collectors.toList());
  }

  @Override
  public String getHeader(String name) {
    List<String> values = headerValues(name);
    // Only the first value is returned, and null when the header is absent, as the servlet
    // interface expects.
    return values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    return Collections.enumeration(headerValues(name));
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return Collections.enumeration(new ArrayList<>(attributes.getHeaders().keySet()));
  }

  @Override
  public long getDateHeader(String name) {
    // Date headers are never parsed; -1 is the servlet value for an absent header.
    return -1;
  }

  @Override
  public int getIntHeader(String name) {
    String value = getHeader(name);
    // A value that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value);
  }

  @Override
  public String getMethod() {
    return attributes.getMethod();
  }

  @Override
  public String getRequestURI() {
    return attributes.getRequestPath();
  }

  @Override
  public String getQueryString() {
    // The query is everything after the first '?' of the request URI, e.g. "/orders?id=7" gives
    // "id=7"; no '?' or no URI gives null.
    String uri = attributes.getRequestUri();
    int query = uri == null ? -1 : uri.indexOf('?');
    return query < 0 ? null : uri.substring(query + 1);
  }

  @Override
  public StringBuffer getRequestURL() {
    String host = getHeader("Host");
    return new StringBuffer(getScheme()).append("://").append(host == null ? "localhost" : host).append(getRequestURI());
  }

  @Override
  public String getScheme() {
    // The scheme is fixed to http, matching isSecure returning false and the default port 80 of
    // getServerPort.
    return "http";
  }

  @Override
  public boolean isSecure() {
    return false;
  }

  @Override
  public String getServerName() {
    String host = getHeader("Host");
    // Drops a trailing port, e.g. "host:8081" gives "host".
    return host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
  }

  @Override
  public int getServerPort() {
    String host = getHeader("Host");
    // "host:8081" gives 8081; without a Host header or a trailing port the answer is 80.
    return host != null && host.matches(".*:\\d+") ? Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)) : 80;
  }

  @Override
  public String getRemoteAddr() {
    return attributes.getRemoteAddress();
  }

  @Override
  public String getRemoteHost() {
    return attributes.getRemoteAddress();
  }

  @Override
  public int getRemotePort() {
    return -1;
  }

  @Override
  public String getContextPath() {
    // With an empty context path, the servlet path is the whole request path and there is no path
    // info.
    return "";
  }

  @Override
  public String getServletPath() {
    return getRequestURI();
  }

  @Override
  public String getPathInfo() {
    return null;
  }

  @Override
  public String getPathTranslated() {
    return null;
  }

  @Override
  public Cookie[] getCookies() {
    // Splits the Cookie header on ';', trims each pair and cuts it at the first '='. For example,
    // "a=1; b" gives cookies a=1 and b with an empty value. Nameless pairs are skipped and values
    // are not decoded, and no header at all gives null rather than an empty array.
    String header = getHeader("Cookie");
    if (header == null) {
      return null;
    }
    List<Cookie> cookies = new ArrayList<>();
    for (String pair : header.split(";")) {
      String[] nameValue = pair.trim().split("=", 2);
      if (!nameValue[0].isEmpty()) {
        cookies.add(new Cookie(nameValue[0], nameValue.length > 1 ? nameValue[1] : ""));
      }
    }
    return cookies.toArray(new Cookie[0]);
  }

  @Override
  public String getParameter(String name) {
    String[] values = parameters.get(name);
    // Only the first of several values is returned, e.g. "a=1&a=2" gives 1.
    return values == null ? null : values[0];
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(parameters.keySet());
  }

  @Override
  public String[] getParameterValues(String name) {
    return parameters.get(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public Object getAttribute(String name) {
    return requestAttributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(requestAttributes.keySet());
  }

  @Override
  public void setAttribute(String name, Object value) {
    // A null value removes the attribute, as the servlet interface requires and as
    // ConcurrentHashMap, which rejects null values, needs.
    if (value == null) {
      requestAttributes.remove(name);
    } else {
      requestAttributes.put(name, value);
    }
  }

  @Override
  public void removeAttribute(String name) {
    requestAttributes.remove(name);
  }

  @Override
  public String getCharacterEncoding() {
    // Reports the charset given to the constructor, which also decoded the query;
    // setCharacterEncoding below changes nothing.
    return encoding.name();
  }

  @Override
  public void setCharacterEncoding(String env) {
  }

  @Override
  public int getContentLength() {
    return -1;
  }

  @Override
  public long getContentLengthLong() {
    return -1;
  }

  @Override
  public String getContentType() {
    return getHeader("Content-Type");
  }

  /** The listener's body is not handed to the adapter, so the stream is empty. */
  @Override
  public ServletInputStream getInputStream() {
    // Each call gives a new stream that is at its end at once: read returns -1 and isFinished is
    // true.
    InputStream empty = new ByteArrayInputStream(new byte[0]);
    return new ServletInputStream() {
      @Override
      public int read() throws java.io.IOException {
        return empty.read();
      }

      @Override
      public boolean isFinished() {
        return true;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
      }
    };
  }

  @Override
  public BufferedReader getReader() {
    // The reader is empty for the same reason.
    return new BufferedReader(new StringReader(""));
  }

  @Override
  public String getProtocol() {
    return "HTTP/1.1";
  }

  @Override
  public Locale getLocale() {
    // Accept-Language is not parsed; the locale is the JVM default.
    return Locale.getDefault();
  }

  @Override
  public Enumeration<Locale> getLocales() {
    return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
  }

  @Override
  public String getLocalName() {
    return getServerName();
  }

  @Override
  public String getLocalAddr() {
    return null;
  }

  @Override
  public int getLocalPort() {
    return getServerPort();
  }

  @Override
  public String getAuthType() {
    return null;
  }

  @Override
  public String getRemoteUser() {
    return null;
  }

  @Override
  public boolean isUserInRole(String role) {
    return false;
  }

  @Override
  public Principal getUserPrincipal() {
    return null;
  }

  @Override
  public String getRequestedSessionId() {
    return null;
  }

  @Override
  public HttpSession getSession(boolean create) {
    // Returns null even when create is true, since no session exists.
    return null;
  }

  @Override
  public HttpSession getSession() {
    return null;
  }

  @Override
  public String changeSessionId() {
    throw new IllegalStateException("No session");
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  @Override
  @Deprecated
  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  @Override
  public boolean authenticate(HttpServletResponse response) {
    // Authentication is left to the caller; this request never authenticates itself and has no
    // user or principal.
    return false;
  }

  @Override
  public void login(String username, String password) {
    throw new UnsupportedOperationException("login");
  }

  @Override
  public void logout() {
  }

  @Override
  public Collection<Part> getParts() {
    return Collections.emptyList();
  }

  @Override
  public Part getPart(String name) {
    return null;
  }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
    throw new UnsupportedOperationException("upgrade");
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  @Override
  @Deprecated
  public String getRealPath(String path) {
    return null;
  }

  @Override
  public ServletContext getServletContext() {
    return null;
  }

  @Override
  public AsyncContext startAsync() {
    throw new IllegalStateException("Not asynchronous");
  }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
    throw new IllegalStateException("Not asynchronous");
  }

  @Override
  public boolean isAsyncStarted() {
    return false;
  }

  @Override
  public boolean isAsyncSupported() {
    return false;
  }

  @Override
  public AsyncContext getAsyncContext() {
    throw new IllegalStateException("Not asynchronous");
  }

  @Override
  public DispatcherType getDispatcherType() {
    // Always a plain request dispatch, never a forward, include, error or async one.
    return DispatcherType.REQUEST;
  }
}
