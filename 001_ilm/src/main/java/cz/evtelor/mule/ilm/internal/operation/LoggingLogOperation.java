/*
 * Implements the log operation. It checks the licence, renders the config's template from the
 * operation parameters and the error, runs the post-processor chain and optional validation, and
 * sends the result through the connection. While the connection reports itself unavailable, the
 * message goes to the persistence strategy instead; once the connection is available, kept
 * messages are flushed through it before the new message is sent. Runtime failures are rethrown
 * unless the config ignores exceptions, and the resulting attributes are stored on the execution
 * context found under the execution id.
 */
package cz.evtelor.mule.ilm.internal.operation;

import static cz.evtelor.mule.ilm.api.LoggingModuleConstants.TemplateReservedPlaceholders.errorStackTrace;

import cz.evtelor.mule.ilm.api.DefaultLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.LoggingModuleConstants.TemplateReservedPlaceholders;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessor;
import cz.evtelor.mule.ilm.internal.IlmLicenseHelperDelegate;
import cz.evtelor.mule.ilm.internal.component.LimitedStringBuilderWriter;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;
import cz.evtelor.mule.ilm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.ilm.internal.metadata.LogginModuleAttributesResolver;
import cz.evtelor.mule.ilm.internal.parameter.LogParameters;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;

import javax.inject.Inject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log operation: renders the config's template and sends it through the connection, keeping it
 * in the persistence strategy while the connection is unavailable.
 */
public class LoggingLogOperation {

	private static final Logger logger = LoggerFactory.getLogger(LoggingLogOperation.class);

	@Inject
	private IlmLicenseHelperDelegate licenseHelperDelegate;

	/**
	 * Logs a message.
	 *
	 * @param config the logging config
	 * @param connection the connection to the logging target
	 * @param logParameters the values of the message
	 * @param executionId the execution whose marks the template reads
	 * @param error the error being handled, if any
	 * @param correlationInfo the event's correlation
	 * @param location the operation's location
	 * @return the attributes of the sent message
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Execution(ExecutionType.BLOCKING)
	@Throws(GenericErrorTypeProvider.class)
	@OutputResolver(output = LogginModuleAttributesResolver.class)
	@MediaType(value = "*/*", strict = false)
	@Alias(value = "log")
	public LoggingModuleAttributes log(
			@Config LoggingConfig config,
			@Connection LoggingConnection connection,
			@ParameterGroup(name = "Log") LogParameters logParameters,
			@Alias(value = "execution-id", description = "Execution id. Defaults to #[correlationId]")
			@Optional(defaultValue = "#[correlationId]") String executionId,
			@Alias(value = "error", description = "The error to log. Defaults to #[error]")
			@Optional(defaultValue = "#[error]") Error error,
			CorrelationInfo correlationInfo,
			ComponentLocation location) {
		// The licence call is counted first and its refusal is never ignored.
		licenseHelperDelegate.handleLicense();
		// A disabled connection returns right after the licence check: nothing is rendered or
		// sent, and these attributes are not stored on the execution context.
		if (connection instanceof DisabledConnection) {
			return new DefaultLoggingModuleAttributes();
		}
		LoggingModuleAttributes attributes;
		try {
			// Rendering comes before any check on the connection, so template errors are raised
			// even while the connection is unavailable.
			String message = render(config, logParameters, executionId, error, correlationInfo.getCorrelationId());
			// Each post-processor receives the previous one's output, so the order of the chain
			// matters.
			for (LogPostProcessor<String> processor : config.getPostProcessorsChain()) {
				message = processor.postProcess(message);
			}
			if (config.isValidatePayload()) {
				// Validation checks the post-processed text, which is the same text that is later
				// sent or kept.
				config.getPayloadValidator().validate(message);
			}
			connection.setConfiguration(config);
			// One parameters map is shared by every flushed send and by the new send.
			Map<String, Object> parameters = new HashMap<>();
			LogPersistentStrategy<String> strategy = config.getLogPersistentStrategy();
			if (connection.isUnavailable()) {
				// Without a strategy, or when persist returns false, the message is dropped with
				// only a warning; either way, attributes with no error are returned.
				if (strategy == null || !strategy.persist(config.getConfigName(), connection.getConnectionId(), message)) {
					logger.warn("Connection {} is unavailable and the message was not kept: {}", connection.getConnectionId(), message);
				}
				attributes = new DefaultLoggingModuleAttributes();
			} else {
				if (strategy != null) {
					// Kept messages go out before the new one, each wrapped with its own byte
					// length; only the new message's send result becomes the returned attributes.
					strategy.flush(config.getConfigName(), connection.getConnectionId(),
							kept -> connection.send(wrap(kept), config, parameters));
				}
				attributes = connection.send(wrap(message), config, parameters);
			}
		} catch (RuntimeException e) {
			// With ignore-exceptions false the runtime exception propagates unchanged; otherwise
			// it is logged and returned inside default attributes, so hasError is true.
			if (!config.isIgnoreExceptions()) {
				throw e;
			}
			logger.error("Failed to log.", e);
			attributes = new DefaultLoggingModuleAttributes();
			attributes.setException(e);
		}
		// Uses the same execution id as the template; when no context exists under that id, the
		// attributes are not recorded anywhere.
		ExecutionContext execution = config.getExecution(executionId);
		if (execution != null) {
			execution.setLastLogAttributes(attributes);
		}
		return attributes;
	}

	/**
	 * Builds the template inputs. The six operation parameters become reserved placeholders, and
	 * the error and correlation id are always bound. The cause, the root cause and the
	 * errorStackTrace placeholder are added only when the error has a cause.
	 */
	private String render(LoggingConfig config, LogParameters logParameters, String executionId, Error error,
			String correlationId) {
		Map<TemplateReservedPlaceholders, Object> values = new EnumMap<>(TemplateReservedPlaceholders.class);
		values.put(TemplateReservedPlaceholders.level, logParameters.getLevel());
		values.put(TemplateReservedPlaceholders.loggerPoint, logParameters.getLoggerPoint());
		values.put(TemplateReservedPlaceholders.user, logParameters.getUser());
		values.put(TemplateReservedPlaceholders.logMessage, logParameters.getLogMessage());
		values.put(TemplateReservedPlaceholders.customCorrelationId, logParameters.getCustomCorrelationId());
		values.put(TemplateReservedPlaceholders.messageType, logParameters.getMessageType());

		BindingContext.Builder bindings = BindingContext.builder()
				.addBinding("error", TypedValue.of(error))
				.addBinding("correlationId", TypedValue.of(correlationId));
		Throwable cause = error == null ? null : error.getCause();
		if (cause != null) {
			bindings.addBinding("cause", TypedValue.of(cause));
			bindings.addBinding("rootCause", TypedValue.of(ExceptionUtils.getRootCause(cause)));
			// The trace is printed into a writer constructed with the config's stack trace limit,
			// and its text becomes the errorStackTrace value.
			LimitedStringBuilderWriter stackTrace = new LimitedStringBuilderWriter(config.getStackTraceLimit());
			cause.printStackTrace(new PrintWriter(stackTrace));
			values.put(errorStackTrace, stackTrace.toString());
		}
		// The config's resolver does the substitution, receiving the template, the failOnMissing
		// flag, the values, both ids and the bindings.
		return config.getPropertiesResolver().resolve(config.getTemplate(), config.isFailOnMissing(), values, executionId,
				correlationId, bindings.build());
	}

	/**
	 * The reported length is in bytes of the platform default charset, not characters; for
	 * example, with UTF-8 "héllo" gives 6, not 5.
	 */
	private static TypedValue<ValueWrapper<String>> wrap(String message) {
		return new TypedValue<>(new ValueWrapper<>(message), DataType.OBJECT,
				OptionalLong.of(message.getBytes(Charset.defaultCharset()).length));
	}
}
