/*
 * Supplies a fixed list of four protocol names, from SSLv3 up to TLSv1.2, as the selectable values
 * for a parameter that references this provider.
 */
package cz.evtelor.mule.ipm.internal.http.parameter;

import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class SslProtocolValueProvider implements ValueProvider {

	@Override
	public Set<Value> resolve() throws ValueResolvingException {

		return ValueBuilder.getValuesFor("SSLv3","TLSv1","TLSv1.1","TLSv1.2");
	}

}
