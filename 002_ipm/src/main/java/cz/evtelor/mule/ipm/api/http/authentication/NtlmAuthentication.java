/*
 * Adds an optional NTLM domain and workstation to the inherited username, password and preemptive
 * settings, and reports the NTLM type. Equality and hashing extend the parent's, so two instances
 * match only when all five values agree.
 */
package cz.evtelor.mule.ipm.api.http.authentication;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;

/**
 * Enable NTLM authentication. The request can optionally be preemptive (type 1 message will be included).
 *
 */
public class NtlmAuthentication extends UsernamePasswordAuthentication implements HttpAuthentication.HttpNtlmAuthentication {

    @Parameter
    @Optional
    @Alias("domain")
    private String domain;

    @Parameter
    @Optional
    @Alias("workstation")
    private String workstation;

    @Override
    public HttpAuthenticationType getType() {
        return HttpAuthenticationType.NTLM;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getWorkstation() {
        return workstation;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check keeps an instance from equalling a Basic or Digest authentication
        // that holds the same credentials.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The parent compares username, password and preemptive, so only the NTLM-specific fields
        // are left to check here.
        if (!super.equals(o)) {
            return false;
        }
        final NtlmAuthentication that = (NtlmAuthentication) o;
        return Objects.equals(domain, that.domain) && Objects.equals(workstation, that.workstation);
    }

    @Override
    public int hashCode() {
        // Folds in the parent's hash so that hashCode stays consistent with equals, which checks
        // both levels.
        return Objects.hash(super.hashCode(), domain, workstation);
    }
}
