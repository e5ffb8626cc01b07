/*
 * Holds the clustering settings for the OTP cache as a Mule extension parameter group, which the
 * runtime fills from the otp-cache-clustering element, written either inline or as a top-level
 * definition. Each field is bound to a kebab-case XML attribute through its alias. Cache mode,
 * cluster name, JGroups file and cache manager name accept only literal values, while node,
 * machine, rack, owners, hosts and port may be expressions. Optional fields left unset take their
 * declared default before any getter is read. The class only stores and exposes these values, and
 * compares and prints them field by field.
 */
package cz.evtelor.mule.security.api.parameter;

import cz.evtelor.mule.security.internal.parameter.CacheModeValueProvider;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;

/**
 * The alias names the XML element, and the DSL settings let the group be written inside its owner
 * or declared once at top level and referenced.
 */
@Alias("otp-cache-clustering")
@TypeDsl(allowInlineDefinition = true, allowTopLevelDefinition = true)
public class OtpClusteringParameters {

    /**
     * Indicates the type of clustered cache used.
     */
    @Parameter
    @Optional(defaultValue = "DIST_SYNC")
    @Summary("OTP cache mode. Defaults to DIST_SYNC")
    @OfValues(CacheModeValueProvider.class)
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("cache-mode")
    private String cacheMode;

    /**
     * The name of the cluster.
     */
    @Parameter
    @Summary("OTP cache cluster name.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("cluster-name")
    private String clusterName;

    /**
     * The JGroups configuration filename.
     */
    @Parameter
    @Summary("JGroups configuration filename.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "ism-jgroups-tcp.xml")
    @Alias("jgroups-config-filename")
    private String jgroupsConfigFileName;

    /**
     * The cluster node name.
     */
    @Parameter
    @Summary("Node name.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional(defaultValue = "#[server.host ++ '-' ++ randomInt(1000)]")
    @Alias("node-name")
    private String nodeName;

    /**
     * The machine ID.
     */
    @Parameter
    @Summary("Machine ID.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional
    @Alias("machine-id")
    private String machineId;

    /**
     * The rack ID.
     */
    @Parameter
    @Summary("Rack ID.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional
    @Alias("rack-id")
    private String rackId;

    /**
     * The number of owners.
     */
    @Parameter
    @Summary("The number of owners.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional(defaultValue = "1")
    @Alias("owners-number")
    private Integer ownersNumber;

    /**
     * The comma separated initial hosts. This value is used to replace property in
     * the default JGroups configuration file.
     */
    @Parameter
    @Summary("Comma separated initial hosts. The default is localhost. This value is used to replace property in the default JGroups configuration file.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional(defaultValue = "localhost")
    @Alias("initial-hosts")
    private String initialHosts;

    /**
     * The TCP port number. This value is used to replace property in the default
     * JGroups configuration file.
     */
    @Parameter
    @Summary("The TCP port number. This value is used to replace property in the default JGroups configuration file.")
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional(defaultValue = "7800")
    @Alias("tcp-port")
    private Integer tcpPortNumber;

    /**
     * The name of the cache manager required for clustering.
     */
    @Parameter
    @Summary("Required cache manager name for clustering.")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("clustered-cache-manager-name")
    private String clusteredCacheManagerName;

    /**
     *
     * @return the cache mode.
     */
    public String getCacheMode() {
        // Holds DIST_SYNC unless configured; the editor offers choices from
        // CacheModeValueProvider, and the value is taken as a literal since expressions are not
        // supported.
        return cacheMode;
    }

    /**
     *
     * @return the cluster name.
     */
    public String getClusterName() {
        // Has no default and is not marked optional, so the runtime requires it in configuration.
        return clusterName;
    }

    /**
     *
     * @return the JGroups configuration filename.
     */
    public String getJgroupsConfigFileName() {
        // Defaults to ism-jgroups-tcp.xml when no filename is configured.
        return jgroupsConfigFileName;
    }

    /**
     *
     * @return the machine ID.
     */
    public String getMachineId() {
        // Optional with no default, so this can be null when not set.
        return machineId;
    }

    /**
     *
     * @return the rack ID.
     */
    public String getRackId() {
        return rackId;
    }

    /**
     *
     * @return the number of owners.
     */
    public Integer getOwnersNumber() {
        // Defaults to 1 when not configured.
        return ownersNumber;
    }

    /**
     *
     * @return the initial hosts.
     */
    public String getInitialHosts() {
        // Stays one comma separated string, for example host1,host2, defaulting to localhost; it
        // is not split here.
        return initialHosts;
    }

    /**
     *
     * @return the TCP port number.
     */
    public Integer getTcpPortNumber() {
        // Defaults to 7800 when no port is configured.
        return tcpPortNumber;
    }

    /**
     *
     * @return the cluster node name.
     */
    public String getNodeName() {
        // When unset, the default expression yields the server host, a dash and a random number,
        // for example app01-417 on host app01, so nodes on one host tend to get distinct names.
        return nodeName;
    }

    /**
     *
     * @return the required cluster ready cache manager name.
     */
    public String getClusteredCacheManagerName() {
        // Required, like the cluster name, and taken only as a literal.
        return clusteredCacheManagerName;
    }

    @Override
    public String toString() {
        // Writes all ten fields in declaration order inside brackets; unset fields print as null.
        StringBuilder builder = new StringBuilder();
        builder.append("OtpClusteringParameters [cacheMode=");
        builder.append(cacheMode);
        builder.append(", clusterName=");
        builder.append(clusterName);
        builder.append(", jgroupsConfigFileName=");
        builder.append(jgroupsConfigFileName);
        builder.append(", nodeName=");
        builder.append(nodeName);
        builder.append(", machineId=");
        builder.append(machineId);
        builder.append(", rackId=");
        builder.append(rackId);
        builder.append(", ownersNumber=");
        builder.append(ownersNumber);
        builder.append(", initialHosts=");
        builder.append(initialHosts);
        builder.append(", tcpPortNumber=");
        builder.append(tcpPortNumber);
        builder.append(", clusteredCacheManagerName=");
        builder.append(clusteredCacheManagerName);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal instances always get equal
        // hash codes.
        return Objects.hash(cacheMode, clusterName, clusteredCacheManagerName, initialHosts, jgroupsConfigFileName,
                machineId, nodeName, ownersNumber, rackId, tcpPortNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes instead of using instanceof means a subclass instance never
        // equals an instance of this class, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        OtpClusteringParameters other = (OtpClusteringParameters) obj;
        // Objects.equals treats two nulls as equal, so two groups with the same unset optional
        // fields compare equal.
        return Objects.equals(cacheMode, other.cacheMode) && Objects.equals(clusterName, other.clusterName)
                && Objects.equals(clusteredCacheManagerName, other.clusteredCacheManagerName)
                && Objects.equals(initialHosts, other.initialHosts)
                && Objects.equals(jgroupsConfigFileName, other.jgroupsConfigFileName)
                && Objects.equals(machineId, other.machineId) && Objects.equals(nodeName, other.nodeName)
                && Objects.equals(ownersNumber, other.ownersNumber) && Objects.equals(rackId, other.rackId)
                && Objects.equals(tcpPortNumber, other.tcpPortNumber);
    }
}
