/*
 * Reuses the parent's username, password and preemptive settings and reports the DIGEST type,
 * which selects digest authentication.
 */
package cz.evtelor.mule.ipm.api.http.authentication;

import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;

/**
 * Enable digest authentication.
 *
 */
public class DigestAuthentication extends UsernamePasswordAuthentication {

    @Override
    public HttpAuthenticationType getType() {
        return HttpAuthenticationType.DIGEST;
    }

}
