package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of replace-wsdl-location: the regex the requested URI must match, that URI and the new location.
 */
public class WsdlParameters {

	@Parameter
	private String uriPattern;

	@Parameter
	private String requestedUri;

	@Parameter
	private String location;

	public String getUriPattern() {
		return uriPattern;
	}

	public String getRequestedUri() {
		return requestedUri;
	}

	public String getLocation() {
		return location;
	}
}
