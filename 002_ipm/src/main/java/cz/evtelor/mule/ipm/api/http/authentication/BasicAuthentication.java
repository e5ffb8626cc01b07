/*
 * Reuses the parent's username, password and preemptive settings and reports the BASIC type, which
 * selects basic authentication.
 */
package cz.evtelor.mule.ipm.api.http.authentication;

import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;

/**
 * Enable basic authentication.
 *
 */
public class BasicAuthentication extends UsernamePasswordAuthentication {

    @Override
    public HttpAuthenticationType getType() {
        return HttpAuthenticationType.BASIC;
    }

}
