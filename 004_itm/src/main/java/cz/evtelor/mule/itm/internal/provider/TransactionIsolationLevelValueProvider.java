/*
 * Supplies the selectable isolation level names for a Mule parameter by reading the constants of
 * Spring's TransactionDefinition.
 */
package cz.evtelor.mule.itm.internal.provider;

import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;

/**
 * Offers Spring's isolation level names without their ISOLATION_ prefix, e.g. READ_COMMITTED.
 */
public class TransactionIsolationLevelValueProvider implements ValueProvider {

	private static final String PREFIX = "ISOLATION_";

	@Override
	public Set<Value> resolve() {
		// getNames returns the constant field names that start with the prefix; removing its 10
		// characters turns ISOLATION_READ_COMMITTED into READ_COMMITTED.
		return ValueBuilder.getValuesFor(new Constants(TransactionDefinition.class).getNames(PREFIX).stream()
				.map(name -> name.substring(PREFIX.length())));
	}
}
