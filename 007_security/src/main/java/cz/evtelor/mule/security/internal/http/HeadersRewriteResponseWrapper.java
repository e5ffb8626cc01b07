package cz.evtelor.mule.security.internal.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response beside a {@link HeadersRewriteRequestWrapper}, handed to the Keycloak adapter with
 * it.
 */
public class HeadersRewriteResponseWrapper extends HttpServletResponseWrapper {

  public HeadersRewriteResponseWrapper(HttpServletResponse response) {
    super(response);
  }
}
