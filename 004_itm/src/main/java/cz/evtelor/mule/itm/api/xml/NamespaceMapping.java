/*
 * Holds one prefix and URI pair set in the Mule configuration; equals and hashCode both use the
 * same two fields, so equal pairs act as one key in sets and maps.
 */
package cz.evtelor.mule.itm.api.xml;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * A namespace prefix bound to its URI, for the XPath expressions.
 */
@Alias("namespace")
public class NamespaceMapping {

	/**
	 * NOT_SUPPORTED makes prefix and uri fixed literals in the configuration; expressions are not
	 * evaluated for them.
	 */
	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	private String prefix;

	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	private String uri;

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof NamespaceMapping && Objects.equals(prefix, ((NamespaceMapping) obj).prefix)
				&& Objects.equals(uri, ((NamespaceMapping) obj).uri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(prefix, uri);
	}
}
