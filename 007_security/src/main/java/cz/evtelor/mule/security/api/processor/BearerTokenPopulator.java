/*
 * Copies the keycloak.access.token and keycloak.refresh.token flow variables, when present, into
 * new variables Keycloak-Access-Token and Keycloak-Refresh-Token holding their plain values, and
 * returns a rebuilt event.
 */
package cz.evtelor.mule.security.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.core.privileged.processor.simple.SimpleMessageProcessor;

@Deprecated
public class BearerTokenPopulator extends SimpleMessageProcessor {

	@Override
	public CoreEvent process(CoreEvent event) throws MuleException {
		// Starting from the incoming event keeps its message and existing variables in the result.
		org.mule.runtime.core.privileged.event.PrivilegedEvent.Builder builder = PrivilegedEvent.builder(event);
		if (event.getMessage() != null) {
			// Access token
			TypedValue<String> accessToken = (TypedValue<String>) event.getVariables().get("keycloak.access.token");
			// A missing variable is skipped, so only tokens already set are copied.
			if (accessToken != null) {
				builder.addVariable("Keycloak-Access-Token", accessToken.getValue());
			}
			// Refresh token
			TypedValue<String> refreshToken = (TypedValue<String>) event.getVariables().get("keycloak.refresh.token");
			if (refreshToken != null) {
				builder.addVariable("Keycloak-Refresh-Token", refreshToken.getValue());
			}
		}
		// A new event is built even when nothing was added.
		return builder.build();
	}

	@Override
	public void initialise() throws InitialisationException {
		// Nothing
	}

}
