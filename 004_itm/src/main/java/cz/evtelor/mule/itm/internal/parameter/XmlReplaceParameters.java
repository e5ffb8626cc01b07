package cz.evtelor.mule.itm.internal.parameter;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Parameters of xml-replace: the XPath of the nodes, their new value and an optional flag that skips the replacement when true.
 */
public class XmlReplaceParameters {

	@Parameter
	private String xpath;

	@Parameter
	private String replacementValue;

	@Parameter
	@Optional
	private String skipWhen;

	public String getXpath() {
		return xpath;
	}

	public String getReplacementValue() {
		return replacementValue;
	}

	public String getSkipWhen() {
		return skipWhen;
	}
}
