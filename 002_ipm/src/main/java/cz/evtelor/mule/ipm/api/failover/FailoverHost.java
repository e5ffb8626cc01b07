package cz.evtelor.mule.ipm.api.failover;

import java.io.Serializable;
import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * One host managed by a failover manager. Hosts sharing a group (else a name) go down and up
 * together.
 */
@Alias("failover-host")
public class FailoverHost implements Serializable {

    private static final long serialVersionUID = 1L;

    @Parameter
    @Optional
    @Alias("name")
    private String name;

    @Parameter
    @Optional
    @Alias("group")
    private String group;

    @Parameter
    @Alias("hostname")
    private String hostname;

    @Parameter
    @Alias("port")
    private int port;

    /**
     * @return the configured name, else hostname:port
     */
    public String getName() {
        return name != null ? name : hostname + ":" + port;
    }

    public String getGroup() {
        return group;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return {@code true} if the other host shares this host's group, or, without a group, its name
     */
    public boolean isSameGroupOrName(final FailoverHost other) {
        return group != null ? group.equals(other.group) : getName().equals(other.getName());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FailoverHost that = (FailoverHost) o;
        return port == that.port && Objects.equals(name, that.name) && Objects.equals(group, that.group)
                && Objects.equals(hostname, that.hostname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, group, hostname, port);
    }

    @Override
    public String toString() {
        return "FailoverHost [name=" + getName() + ", group=" + group + ", hostname=" + hostname + ", port=" + port + "]";
    }
}
