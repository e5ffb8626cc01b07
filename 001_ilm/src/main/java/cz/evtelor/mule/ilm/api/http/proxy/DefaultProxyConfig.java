package cz.evtelor.mule.ilm.api.http.proxy;

import cz.evtelor.mule.ipm.api.http.proxy.ViaHttpProxyConfig;

import org.mule.runtime.extension.api.annotation.Alias;

/**
 * A plain HTTP proxy: the proxy module's outbound proxy parameters, seen as this module's {@link HttpProxyConfig}.
 */
@Alias("proxy")
public class DefaultProxyConfig extends ViaHttpProxyConfig implements HttpProxyConfig {

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [host=" + getHost() + ", port=" + getPort() + ", username=" + getUsername()
				+ ", nonProxyHosts=" + getNonProxyHosts() + "]";
	}
}
