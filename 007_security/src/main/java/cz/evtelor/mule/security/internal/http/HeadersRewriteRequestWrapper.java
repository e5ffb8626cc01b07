package cz.evtelor.mule.security.internal.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose headers may be set anew (names ignoring case), e.g. Basic credentials replaced by
 * the bearer token they were exchanged for.
 */
public class HeadersRewriteRequestWrapper extends HttpServletRequestWrapper {

  private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public HeadersRewriteRequestWrapper(HttpServletRequest request) {
    super(request);
  }

  /** Sets the header, in place of any value the request has under that name. */
  public void putHeader(String name, String value) {
    headers.put(name, value);
  }

  @Override
  public String getHeader(String name) {
    return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    return headers.containsKey(name) ? Collections.enumeration(Collections.singletonList(headers.get(name)))
        : super.getHeaders(name);
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
    names.addAll(headers.keySet());
    return Collections.enumeration(new ArrayList<>(names));
  }
}
