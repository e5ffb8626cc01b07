/*
 * Binds the 'proxy' element to the runtime's ProxyConfig so the HTTP client can send its requests
 * through an outbound proxy, and each getter returns its parameter unchanged. Host and port are
 * required. Username, password and non-proxy-hosts are optional and stay null when omitted.
 */
package cz.evtelor.mule.ipm.api.http.proxy;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * The outbound HTTP proxy requests go through.
 */
@Alias("proxy")
public class ViaHttpProxyConfig implements ProxyConfig {

    @Parameter
    @Alias("host")
    private String host;

    @Parameter
    @Alias("port")
    private int port;

    @Parameter
    @Optional
    @Alias("username")
    private String username;

    @Parameter
    @Optional
    @Password
    @Alias("password")
    private String password;

    @Parameter
    @Optional
    @Alias("non-proxy-hosts")
    private String nonProxyHosts;

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getNonProxyHosts() {
        return nonProxyHosts;
    }
}
