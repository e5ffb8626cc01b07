package cz.evtelor.mule.ipm.api.http.authentication;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;

/**
 * Enable HTTP request authentication, allowing flows to connect to a remote HTTP server using a secure authenticated call.
 *
 */
public interface HttpRequestAuthentication extends HttpAuthentication {
}
