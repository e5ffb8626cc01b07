/*
 * Answers XPath's namespace lookups from a map given at construction: prefix to URI reads the map,
 * URI to prefix scans its entries.
 */
package cz.evtelor.mule.itm.internal.xpath;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the XPath prefixes from a prefix to URI map; an unknown prefix has no namespace.
 */
public class XPathNamespaceContext implements NamespaceContext {

	private final Map<String, String> namespaces;

	public XPathNamespaceContext(final Map<String, String> namespaces) {
		this.namespaces = namespaces;
	}

	@Override
	public String getNamespaceURI(final String prefix) {
		// An unbound prefix yields XMLConstants.NULL_NS_URI rather than null, as NamespaceContext
		// requires.
		return namespaces.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
	}

	@Override
	public String getPrefix(final String namespaceURI) {
		// The first prefix bound to the URI, or null; when several share one URI, which comes
		// first follows the map's iteration order.
		final Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(final String namespaceURI) {
		return namespaces.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey)
				.iterator();
	}
}
