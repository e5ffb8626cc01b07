package cz.evtelor.mule.ipm.api.http.authentication;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * Type used to denote an Username/Password authentication based on username, password and preemptive flag configuration.
 *
 */
public abstract class UsernamePasswordAuthentication implements HttpRequestAuthentication {

    /**
     * The username for this client
     */
    @Parameter
    @Alias("username")
    private String username;

    /**
     * The password to be used.
     */
    @Parameter
    @Password
    @Alias("password")
    private String password;

    /**
     * If the authentication is preemptive or not.
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Alias("preemptive")
    private boolean preemptive;

    /**
     * @return the password to use.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the username to use.
     */
    public String getUsername() {
        return username;
    }

    /**
     * True when not configured, because of the optional default.
     */
    public boolean isPreemptive() {
        return preemptive;
    }

    /**
     * Requires an exact class match, so Basic and Digest instances with identical credentials are
     * never equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UsernamePasswordAuthentication that = (UsernamePasswordAuthentication) o;
        return preemptive == that.preemptive && Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    /**
     * Uses the same three fields as equals, password included.
     */
    @Override
    public int hashCode() {
        return Objects.hash(username, password, preemptive);
    }

    /**
     * The password is never printed, only a fixed mask. The class name is hard-coded and
     * subclasses do not override this, so an NTLM instance prints this text without domain or
     * workstation.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("UsernamePasswordAuthentication [username=");
        builder.append(username);
        builder.append(", password=");
        builder.append("******");
        builder.append(", preemptive=");
        builder.append(preemptive);
        builder.append("]");
        return builder.toString();
    }

}
