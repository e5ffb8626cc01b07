/*
 * Supplies the two choices, 'normal' and 'error', offered for a log message's message type.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

/**
 * Message type value provider.
 */
public class MessageTypeValueProvider implements ValueProvider {

	public MessageTypeValueProvider() {
	}

	@Override
	public Set<Value> resolve() throws ValueResolvingException {
		// 'normal' must stay in this list because LogParameters uses it as the default message
		// type.
		return ValueBuilder.getValuesFor("normal", "error");
	}

}
