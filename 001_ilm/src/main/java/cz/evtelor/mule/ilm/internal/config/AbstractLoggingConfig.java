/*
 * Holds the parameters of one logging configuration and, when the runtime calls initialise, turns
 * them into the pieces the log operations read back. Those pieces are the template text loaded
 * from the classpath, a properties resolver, an optional value escaper and payload validator built
 * by reflection from class names, and a sorted chain of post-processors. It also sets up a
 * persistence strategy, kept in an injected manager under a key made of the context id and config
 * name. Subclasses may set the escaping fields before calling super.initialise, because the
 * escaper step here reads them. Problems with the template or with building a component are raised
 * as InitializationException with a LoggingErrorCode.
 */
package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.PayloadValidator;
import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;
import cz.evtelor.mule.ilm.api.persistence.PersistenceParameters;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessor;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessorParameters;
import cz.evtelor.mule.ilm.internal.component.ExecutionRepository;
import cz.evtelor.mule.ilm.internal.component.TemplatePropertiesResolver;
import cz.evtelor.mule.ilm.internal.component.persistence.LogPersistenceStrategyManager;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;
import cz.evtelor.mule.ilm.internal.parameter.BoolOpt;
import cz.evtelor.mule.ilm.internal.parameter.BoolOptValueProvider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract implementation of the LoggingConfig interface.
 */
public abstract class AbstractLoggingConfig implements LoggingConfig, Disposable, Initialisable {

	/**
	 * Injected by the runtime and handed to the properties resolver built in initialise.
	 */
	@Inject
	private ExpressionManager expressionManager;

	/**
	 * Store that addExecution writes to and getExecution reads from.
	 */
	@Inject
	private ExecutionRepository executionRepository;

	/**
	 * Its id prefixes persistenceKey(), so strategies are kept apart per context.
	 */
	@Inject
	private MuleContext muleContext;

	/**
	 * Passed to every post-processor's initialize call.
	 */
	@Inject
	private Registry registry;

	/**
	 * Holds persistence strategies under persistenceKey(); initialise registers into it and
	 * getLogPersistentStrategy looks up from it.
	 */
	@Inject
	private LogPersistenceStrategyManager logPersistenceStrategyManager;

	/** The logger */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The properties resolver */
	private TemplatePropertiesResolver propertiesResolver;

	/** The template path */
	private Path templatePath;

	/** The template content */
	private String templateContent;

	/** The value escaper */
	private ValueEscaper<String> valueEscaper;

	/** The payload validator */
	private PayloadValidator<String> payloadValidator;

	/** The log post-processors */
	private final List<LogPostProcessor<String>> postProcessors = new ArrayList<>();

	/** The name of this config */
	@RefName
	private String configName;

	/** The template filename */
	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "template-file", description = "The file name with message template")
	protected String templateFilename;

	/** The name (key) of the application */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(value = "application-key", description = "The name (key) of the application")
	protected String applicationKey;

	/** The name of the application */
	@Parameter
	@Optional(defaultValue = "#[app.name]")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "application-name", description = "Application name")
	protected String applicationName;

	/** The flag whether to fail on missing property references */
	@Parameter
	@Optional(defaultValue = "true")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(
	    value = "fail-on-missing-properties",
	    description = "This determines if the module should throw an exception"
	        + " if it is not possible to resolve properties in the template.")
	protected boolean failOnMissing;

	/** The value to replace missing property */
	@Parameter
	@Optional(defaultValue = "null")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(
	    value = "replace-if-missing-with",
	    description = "This represents a value added if the property was not resolved"
	        + " and 'fail-on-missing-properties' is set to false.")
	protected String replaceMissingWith;

	/** The flag whether to fail on missing duration */
	@Parameter
	@Optional(defaultValue = "true")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(
	    value = "fail-on-missing-duration",
	    description = "This determines if the module should throw an exception"
	        + " if it is not possible to calculate duration in the template.")
	protected boolean failOnMissingDuration;

	/** The value to replace missing duration */
	@Parameter
	@Optional(defaultValue = "null")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(
	    value = "replace-if-missing-duration-with",
	    description = "This represents a value added if the duration was not computed"
	        + " and 'fail-on-missing-duration' is set to false.")
	protected String replaceMissingDurationWith;

	/** The flag whether to ignore exceptions */
	@Parameter
	@Optional(defaultValue = "true")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(
	    value = "ignore-exceptions",
	    description = "If true, all exceptions thrown within the logging module"
	        + " (except of initialization) will be ignored.")
	protected boolean ignoreExceptions;

	/**
	 * The flag whether to escape values or not. The structure is the same as boolean + default value.
	 */
	@Parameter
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@OfValues(BoolOptValueProvider.class)
	@Optional(defaultValue = "default")
	@Alias(
	    value = "escape-values",
	    description = "If true, all values will be escaped according to the set up Escaper class in the field"
	        + " 'escaper-class'")
	protected String escapeValuesOption;

	/** The full name of the value escaper class */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(
	    value = "escaper-class",
	    description = "This sets the class (with a default constructor)"
	        + " which is responsible for escaping value characters in the template.")
	protected String escaperClassName;

	/** The flag whether to validate the outgoing payload */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(
	    value = "validate-payload",
	    description = "If true, the outgoing payload will be validated with the specified instance of validator according to the set up PayloadValidator class in the field 'payload-validator-class'")
	protected boolean validatePayload;

	/** The full name of the payload validator class */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias(
	    value = "payload-validator-class",
	    description = "This sets the class (with a default constructor)"
	        + " which is responsible for validating the outgoing data.")
	protected String payloadValidatorClassName;

	/** The parameters of the log persistence strategy */
	@Parameter
	@Optional
	@Alias(value = "log-persistence-strategy", description = "The log persistence strategy. Optional with no defaults.")
	protected PersistenceParameters persistenceParameters;

	/** The list of additional log post-processors which could modify the result */
	@Parameter
	@Optional
	@NullSafe
	@Alias(
	    value = "log-post-processors",
	    description = "The log post processors."
	        + " Optional with no defaults. Each processor can be prioritized by setting priority parameter.")
	protected List<LogPostProcessorParameters> logPostProcessors;

	/**
	 * The limit of stack trace rows if any exception has been caught by the processor, -1 means no limitation.
	 */
	@Parameter
	@Optional(defaultValue = "-1")
	@Alias(
	    value = "stack-trace-limit",
	    description = "This limits the output of the Java stack trace if error occurred."
	        + " Optional and the default is -1 which means unlimited.")
	protected Integer stackTraceLimit;

	/** Propagated flag for escaping */
	@Ignore
	protected boolean escapeValues;

	/**
	 * Runs after injection and parameter binding. The escaper step needs escapeValues and
	 * escaperClassName to be final by then, and the post-processors need registry and
	 * applicationName.
	 */
	public void initialise() throws InitialisationException {
		// Only an explicit true option turns escaping on here. The default option leaves
		// escapeValues as it is, so a subclass that set it before calling this method keeps its
		// choice. Nothing here sets it back to false.
		if (BoolOpt.BTRUE.equals(BoolOpt.getOrThrow(escapeValuesOption))) {
			escapeValues = true;
		}

		logger.info("Initializing config with name " + configName);

		try {
			// The template is looked up as a classpath resource through this class's loader. A
			// missing resource or a URISyntaxException leaves templatePath null, and the check below
			// then reports it as a missing template.
			java.net.URL template = this.getClass().getClassLoader().getResource(templateFilename);
			templatePath = template == null ? null : Paths.get(template.toURI());
		} catch (URISyntaxException e) {
			// ignore
		}
		// Also rejects a path that resolved but does not exist on disk, with the same message as a
		// missing resource.
		if (templatePath == null || Files.notExists(templatePath)) {
			throw new InitializationException(
			    LoggingErrorCode.ILM_ANY_002,
			    MessageFormat.format(
			        "Failed to find template file {0} defined in config {1}.",
			        templateFilename,
			        configName));
		}
		try {
			// The bytes are decoded with the JVM default charset. A read failure is reported with
			// the same error code as a missing file.
			templateContent = new String(Files.readAllBytes(templatePath));
		} catch (IOException e) {
			throw new InitializationException(
			    LoggingErrorCode.ILM_ANY_002,
			    MessageFormat.format(
			        "Failed to read template file {0} defined in config {1}.",
			        templateFilename,
			        configName));
		}
		// Created only after the template is loaded; it receives this config and the injected
		// expression manager.
		propertiesResolver = new TemplatePropertiesResolver(this, expressionManager);

		// With escaping on, escaperClassName must name a class that implements ValueEscaper and
		// has an accessible no-argument constructor. A null or unknown name, a wrong type or a
		// failing constructor all end in ILM_ANY_004 with the cause attached.
		if (escapeValues) {
			try {
				Class<?> valueEscaperClass = Class.forName(escaperClassName);
				if (!ValueEscaper.class.isAssignableFrom(valueEscaperClass)) {
					// Thrown only to be caught just below, so a wrong type is reported under the
					// same code as a missing class.
					throw new IllegalArgumentException(
					    MessageFormat.format(
					        "Value escaper class {0} must implement {1}",
					        escaperClassName,
					        ValueEscaper.class.getName()));
				}
				valueEscaper = (ValueEscaper<String>) valueEscaperClass.newInstance();
			} catch (Exception e) {
				throw new InitializationException(
				    LoggingErrorCode.ILM_ANY_004,
				    MessageFormat.format(
				        "Failed to instantiate value escaper {0} defined in config {1}.",
				        escaperClassName,
				        configName),
				    e);
			}
		}

		// The validator follows the same reflective steps and is built only when validatePayload
		// is set. Otherwise getPayloadValidator returns null. JsonValidator is one class that fits
		// here.
		if (validatePayload) {
			try {
				Class<?> payloadValidatorClass = Class.forName(payloadValidatorClassName);
				if (!PayloadValidator.class.isAssignableFrom(payloadValidatorClass)) {
					throw new IllegalArgumentException(
					    MessageFormat.format(
					        "Payload validator class {0} must implement {1}",
					        payloadValidatorClassName,
					        PayloadValidator.class.getName()));
				}
				payloadValidator = (PayloadValidator<String>) payloadValidatorClass.newInstance();
			} catch (Exception e) {
				throw new InitializationException(
				    LoggingErrorCode.ILM_ANY_004,
				    MessageFormat.format(
				        "Failed to instantiate payload validator {0} defined in config {1}.",
				        payloadValidatorClassName,
				        configName),
				    e);
			}
		}

		// Each configured post-processor is loaded, initialized and added in turn. The list is
		// NullSafe, so an absent parameter gives an empty list and no processors. The first
		// failure stops the loop and fails initialisation.
		logPostProcessors.forEach(l -> {
			try {
				Class<?> postProcessorClass = Class.forName(l.getClazz());
				if (!LogPostProcessor.class.isAssignableFrom(postProcessorClass)) {
					throw new IllegalArgumentException(
					    MessageFormat.format(
					        "Post processor class {0} must implement {1}",
					        l.getClazz(),
					        LogPostProcessor.class.getName()));
				}
				@SuppressWarnings("unchecked")
				LogPostProcessor<String> processor =
				        (LogPostProcessor<String>) postProcessorClass.newInstance();
				// Initialization comes before the add, so a processor whose initialize throws
				// never enters the chain. For JsonNullPostProcessor, this is where a priority
				// parameter replaces the default.
				processor.initialize(applicationName, l.getParameters(), registry);
				postProcessors.add(processor);
			} catch (Exception e) {
				throw new InitializationException(
				    LoggingErrorCode.ILM_ANY_004,
				    MessageFormat.format(
				        "Failed to instantiate post processor class {0} defined in config {1}.",
				        l.getClazz(),
				        configName),
				    e);
			}
		});
		if (!postProcessors.isEmpty()) {
			// Sorted by LogPostProcessor's own comparison, so the chain order comes from compareTo
			// and not from the order of declaration.
			Collections.sort(postProcessors);
		}

		// Locking on the class object serializes this block across all config instances loaded by
		// the same class loader. Two configs with the same key therefore cannot both create and
		// register a strategy.
		synchronized (AbstractLoggingConfig.class) {
			// A strategy already registered under the key is reused unless it has been disposed,
			// in which case a new one replaces it. Without persistence parameters nothing is
			// created.
			java.util.Optional strategy =
			        logPersistenceStrategyManager.lookup(persistenceKey());
			if (persistenceParameters != null
			    && (!strategy.isPresent() || ((LogPersistentStrategy) strategy.get()).isDisposed())) {
				logger.info("Initializing log persistence strategy for config {}", configName);
				try {
					Class<?> persistenceStrategyClass = Class.forName(persistenceParameters.getClazz());
					if (!LogPersistentStrategy.class.isAssignableFrom(persistenceStrategyClass)) {
						throw new IllegalArgumentException(
						    MessageFormat.format(
						        "Log persistence strategy class {0} must implement {1}",
						        persistenceParameters.getClazz(),
						        LogPersistentStrategy.class.getName()));
					}
					// The constructor taking the maximum queue size is tried as Integer first,
					// then as int. If neither exists, the NoSuchMethodException from the int
					// lookup reaches the dedicated catch below.
					Constructor<?> constructor = null;
					try {
						constructor = persistenceStrategyClass.getConstructor(Integer.class);
					} catch (NoSuchMethodException e) {
						constructor = persistenceStrategyClass.getConstructor(int.class);
					}
					@SuppressWarnings("unchecked")
					LogPersistentStrategy<String> inst =
					        (LogPersistentStrategy<String>) constructor
					            .newInstance(persistenceParameters.getMaxQueueSize());
					// Initialized with the config name before registration, so the manager
					// receives the instance only after initialize returns.
					inst.initialize(configName, persistenceParameters.getParameters());
					logPersistenceStrategyManager.register(persistenceKey(), inst);
				} catch (NoSuchMethodException e) {
					throw new InitializationException(
					    LoggingErrorCode.ILM_ANY_004,
					    MessageFormat.format(
					        "Failed to instantiate log persistence strategy {0} defined in config {1}."
					            + " Could not find one argument constructor with Integer parameter.",
					        persistenceParameters.getClazz(),
					        configName),
					    e);
				} catch (Exception e) {
					throw new InitializationException(
					    LoggingErrorCode.ILM_ANY_004,
					    MessageFormat.format(
					        "Failed to instantiate log persistence strategy {0} defined in config {1}.",
					        persistenceParameters.getClazz(),
					        configName),
					    e);
				}
			// Logged only when a new strategy was created; reusing a live one logs nothing.
			logger.info("Initialized log persistence strategy for config {}", configName);
			}
		}

		logger.info("Initializing config with name " + configName + " done");
	}

	/**
	 * Only logs. The persistence strategy registered in initialise stays in the manager and is not
	 * disposed here.
	 */
	public void dispose() {
		logger.info("Disposing config with name " + configName);

		logger.info("Disposing config with name " + configName + " done");
	}

	@Override
	public String getConfigName() {
		return configName;
	}

	@Override
	public String getApplicationKey() {
		return applicationKey;
	}

	@Override
	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
	public String getTemplateFilename() {
		return templateFilename;
	}

	@Override
	public void setTemplateFilename(String templateFilename) {
		this.templateFilename = templateFilename;
	}

	@Override
	public String getReplaceMissingWith() {
		return replaceMissingWith;
	}

	@Override
	public void setReplaceMissingWith(String replaceMissingWith) {
		this.replaceMissingWith = replaceMissingWith;
	}

	@Override
	public boolean isFailOnMissing() {
		return failOnMissing;
	}

	@Override
	public void setFailOnMissing(boolean failOnMissing) {
		this.failOnMissing = failOnMissing;
	}

	@Override
	public boolean isFailOnMissingDuration() {
		return failOnMissingDuration;
	}

	@Override
	public void setFailOnMissingDuration(boolean failOnMissingDuration) {
		this.failOnMissingDuration = failOnMissingDuration;
	}

	@Override
	public String getReplaceMissingDurationWith() {
		return replaceMissingDurationWith;
	}

	@Override
	public void setReplaceMissingDurationWith(String replaceMissingDurationWith) {
		this.replaceMissingDurationWith = replaceMissingDurationWith;
	}

	@Override
	public boolean isIgnoreExceptions() {
		return ignoreExceptions;
	}

	@Override
	public void setIgnoreExceptions(boolean ignoreExceptions) {
		this.ignoreExceptions = ignoreExceptions;
	}

	@Override
	public boolean isEscapeValues() {
		return escapeValues;
	}

	@Override
	public String getEscaperClassName() {
		return escaperClassName;
	}

	@Override
	public boolean isValidatePayload() {
		return validatePayload;
	}

	@Override
	public String getPayloadValidatorClassName() {
		return payloadValidatorClassName;
	}

	@Override
	@Ignore
	public ExecutionContext getExecution(String executionId) {
		// Reads from the injected repository that addExecution fills.
		return executionRepository.getExecution(executionId);
	}

	@Override
	@Ignore
	public void addExecution(ExecutionContext context) {
		// Hands this config's ignoreExceptions flag to the repository together with the context.
		executionRepository.addExecution(context, ignoreExceptions);
	}

	@Override
	@Ignore
	public ExpressionManager getExpressionManager() {
		return expressionManager;
	}

	@Override
	@Ignore
	public TemplatePropertiesResolver getPropertiesResolver() {
		// Null until initialise has run.
		return propertiesResolver;
	}

	@Override
	public String getTemplate() {
		// Holds the whole template file as text once initialise has run; null before that.
		return templateContent;
	}

	@Override
	@Ignore
	public ValueEscaper<String> getValueEscaper() {
		// Null when escaping is off or before initialise.
		return valueEscaper;
	}

	@Override
	@Ignore
	public PayloadValidator<String> getPayloadValidator() {
		// Null unless validatePayload was set and initialise has run.
		return payloadValidator;
	}

	@Override
	public PersistenceParameters getPersistenceParameters() {
		return persistenceParameters;
	}

	@Override
	public List<LogPostProcessorParameters> getLogPostProcessors() {
		return logPostProcessors;
	}

	@Override
	@Ignore
	public List<LogPostProcessor<String>> getPostProcessorsChain() {
		// Returns the field itself, so callers get the list in the order set by the sort in
		// initialise.
		return postProcessors;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> LogPersistentStrategy<T> getLogPersistentStrategy() {
		// Returns null when no persistence parameters are set, even if a strategy exists under the
		// key. It also returns null when nothing is registered under the key.
		if (persistenceParameters == null) {
			return null;
		}
		java.util.Optional inst =
		        logPersistenceStrategyManager.lookup(persistenceKey());
		if (inst.isPresent()) {
			return (LogPersistentStrategy<T>) (inst.get());
		} else {
			return null;
		}
	}

	@Override
	public Integer getStackTraceLimit() {
		return stackTraceLimit;
	}

	@Ignore
	private String persistenceKey() {
		// Joins the context id and config name with an underscore. For example, context id ctx1
		// and config name dbLog give ctx1_dbLog, which is the key used both to register and to
		// look up the strategy.
		return muleContext.getId() + "_" + configName;
	}

	/**
	 * Lists the identifying and behaviour settings but not the template text, the stack trace
	 * limit or the components built in initialise.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractLoggingConfig [configName=");
		builder.append(configName);
		builder.append(", templateFilename=");
		builder.append(templateFilename);
		builder.append(", applicationKey=");
		builder.append(applicationKey);
		builder.append(", applicationName=");
		builder.append(applicationName);
		builder.append(", failOnMissing=");
		builder.append(failOnMissing);
		builder.append(", replaceMissingWith=");
		builder.append(replaceMissingWith);
		builder.append(", escapeValues=");
		builder.append(escapeValues);
		builder.append(", escaperClassName=");
		builder.append(escaperClassName);
		builder.append(", validatePayload=");
		builder.append(validatePayload);
		builder.append(", payloadValidatorClassName=");
		builder.append(payloadValidatorClassName);
		builder.append(", persistenceParameters=");
		builder.append(persistenceParameters);
		builder.append("]");
		return builder.toString();
	}

}
