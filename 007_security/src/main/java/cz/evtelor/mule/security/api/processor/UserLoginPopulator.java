/*
 * Puts the name of the current Spring Security authentication into the User-Login flow variable
 * and returns a rebuilt event; without an authentication the event passes with its variables
 * unchanged.
 */
package cz.evtelor.mule.security.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.core.privileged.processor.simple.SimpleMessageProcessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Deprecated
public class UserLoginPopulator extends SimpleMessageProcessor {

	@Override
	public CoreEvent process(CoreEvent event) throws MuleException {
		org.mule.runtime.core.privileged.event.PrivilegedEvent.Builder builder = PrivilegedEvent.builder(event);
		if (event.getMessage() != null) {
			// User login
			SecurityContext context = SecurityContextHolder.getContext();
			// SecurityContextHolder reads the context bound to the calling thread under its
			// default strategy, so this sees the user authenticated on the thread running process.
			if (context != null) {
				Authentication authentication = context.getAuthentication();
				if (authentication != null) {
					builder.addVariable("User-Login", authentication.getName());
				}
			}
		}
		return builder.build();
	}

	@Override
	public void initialise() throws InitialisationException {
		// Nothing
	}

}
