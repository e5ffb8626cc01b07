/*
 * Adds one parameter, the NTLM domain, to the plain proxy settings and exposes it through the NTLM
 * proxy interface.
 */
package cz.evtelor.mule.ilm.api.http.proxy;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * An HTTP proxy that authenticates with NTLM.
 */
@Alias("ntlm-proxy")
public class DefaultNtlmProxyConfig extends DefaultProxyConfig implements HttpProxyConfig.HttpNtlmProxyConfig {

	@Parameter
	@Alias("ntlm-domain")
	private String ntlmDomain;

	@Override
	public String getNtlmDomain() {
		return ntlmDomain;
	}
}
