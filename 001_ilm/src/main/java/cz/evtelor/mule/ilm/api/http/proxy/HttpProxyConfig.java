package cz.evtelor.mule.ilm.api.http.proxy;

/**
 * An HTTP proxy for the outbound log requests.
 */
public interface HttpProxyConfig {

	String getHost();

	int getPort();

	String getUsername();

	String getPassword();

	/** @return comma-separated hosts reached without the proxy */
	String getNonProxyHosts();

	/**
	 * A proxy that authenticates with NTLM.
	 */
	interface HttpNtlmProxyConfig extends HttpProxyConfig {

		String getNtlmDomain();
	}
}
