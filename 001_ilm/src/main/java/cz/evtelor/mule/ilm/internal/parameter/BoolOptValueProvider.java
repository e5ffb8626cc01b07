/*
 * Feeds the Mule value picker with the text of every BoolOpt constant, so a parameter offers
 * exactly the strings that BoolOpt.getOrThrow accepts.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import java.util.Arrays;
import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

/**
 * Provider for bool options
 *
 */
public class BoolOptValueProvider implements ValueProvider {

	@Override
	public Set<Value> resolve() throws ValueResolvingException {
		return ValueBuilder.getValuesFor(Arrays.stream(BoolOpt.values()).map(opt -> opt.getText()));
	}
}
