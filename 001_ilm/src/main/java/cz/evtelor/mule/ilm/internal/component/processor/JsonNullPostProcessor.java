package cz.evtelor.mule.ilm.internal.component.processor;

import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.exception.PostProcessingException;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessor;
import cz.evtelor.mule.ilm.api.processor.LogProcessorParameter;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The post-processor which replaces "null" JSON strings with real null JSON strings.
 */
public class JsonNullPostProcessor implements LogPostProcessor<String> {

	/** The static logger */
	private static final Logger logger = LoggerFactory.getLogger(JsonNullPostProcessor.class);

	/** The priority of this post processor */
	private int priority = DEFAULT_PRIORITY;

	@Override
	public String postProcess(String data) throws PostProcessingException {
		// A null payload passes through unchanged instead of failing the chain.
		if (data == null) {
			return null;
		}
		// The pattern matches the literal quoted word unless a colon follows it, so keys named
		// null keep their quotes. For example, {"a":"null","b":"x"} becomes {"a":null,"b":"x"}.
		return data.replaceAll("\"null\"(?!\\s*:)", "null");
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void initialize(String applicationName, List<LogProcessorParameter> parameters, Registry registry)
	    throws InitializationException {
		// Only the first parameter whose key equals "priority", ignoring case, is used. If none is
		// given, the default of 5 stays. A non-numeric value makes parseInt throw
		// NumberFormatException, which is unchecked and escapes initialize.
		Optional<LogProcessorParameter> priorityParameter = parameters.parallelStream()
		    .filter(p -> "priority".equalsIgnoreCase(p.getKey())).findFirst();
		if (priorityParameter.isPresent()) {
			priority = Integer.parseInt(priorityParameter.get().getValue());
		}
		logger.debug("Initialized post processor {} with priority {}", this, priority);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JsonNullPostProcessor [priority=");
		builder.append(priority);
		builder.append("]");
		return builder.toString();
	}

}
