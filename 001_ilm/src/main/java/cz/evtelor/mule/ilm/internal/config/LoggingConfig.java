package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.api.PayloadValidator;
import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.persistence.LogPersistentStrategy;
import cz.evtelor.mule.ilm.api.persistence.PersistenceParameters;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessor;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessorParameters;
import cz.evtelor.mule.ilm.internal.component.TemplatePropertiesResolver;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;

import java.util.List;

import org.mule.runtime.core.api.el.ExpressionManager;

/**
 * Common configuration interface for everything.
 *
 */
public interface LoggingConfig {

    /**
     * Returns a name of the configuration
     *
     * @return the name of the configuration
     */
    String getConfigName();

    /**
     * Returns a application key.
     *
     * @return the application key
     */
    String getApplicationKey();

    /**
     * Sets a application key.
     *
     * @param applicationKey the configuration application key.
     */
    void setApplicationKey(String applicationKey);

    /**
     * Returns an application name.
     *
     * @return the application name.
     */
    String getApplicationName();

    /**
     * Sets an application name.
     *
     * @param applicationName the application name.
     */
    void setApplicationName(String applicationName);

    /**
     * Returns a log message template filename.
     *
     * @return the log message template filename.
     */
    String getTemplateFilename();

    /**
     * Sets a logging message template filename.
     *
     * @param templateFilename the logging message template filename.
     */
    void setTemplateFilename(String templateFilename);

    /**
     * Returns a symbol to replace missing properties in log message template.
     *
     * @return the symbol to replace missing properties.
     */
    String getReplaceMissingWith();

    /**
     * Sets a symbol to replace missing properties in log message template.
     *
     * @param replaceMissingWith the symbol value.
     */
    void setReplaceMissingWith(String replaceMissingWith);

    /**
     * Returns whether module fails on missing property in logging template.
     *
     * @return true if module fails on missing property, false otherwise.
     */
    boolean isFailOnMissing();

    /**
     * Sets whether module fails on missing property in logging template.
     *
     * @param failOnMissing true or false.
     */
    void setFailOnMissing(boolean failOnMissing);

    /**
     * Returns whether module ignores any exception thrown.
     *
     * @return true if module ignores any exception, false otherwise.
     */
    boolean isIgnoreExceptions();

    /**
     * Sets whether module ignores any exception thrown.
     *
     * @param ignoreExceptions true or false.
     */
    void setIgnoreExceptions(boolean ignoreExceptions);

    /**
     * Returns whether module escapes all string values.
     *
     * @return true if module escapes all string values, false otherwise.
     */
    boolean isEscapeValues();

    /**
     * Returns a name of escaper class to escape string values.
     *
     * @return the name of escaper class
     */
    String getEscaperClassName();

    /**
     * Returns if the module validates log message before it is sent.
     *
     * @return if the module validates log message before.
     */
    boolean isValidatePayload();

    /**
     * Returns a name of validator class to validate log message.
     *
     * @return the name of validator class
     */
    String getPayloadValidatorClassName();

    /**
     * Returns a defined execution.
     *
     * @param name the name of specified execution
     * @return defined execution
     */
    ExecutionContext getExecution(String name);

    /**
     * Adds an execution.
     *
     * @param executionContext the execution to add
     */
    void addExecution(ExecutionContext executionContext);

    /**
     * Returns a Mule expression manager
     *
     * @return the Mule expression manager
     */
    ExpressionManager getExpressionManager();

    /**
     * Returns properties resolver for the log message template.
     *
     * @return the properties resolver
     */
    TemplatePropertiesResolver getPropertiesResolver();

    /**
     * Returns the log message template.
     *
     * @return the content of message template.
     */
    String getTemplate();

    /**
     * Returns a class for escaping all string values.
     *
     * @return the string value escaper
     */
    ValueEscaper<String> getValueEscaper();

    /**
     * Returns a class for validating log message before it is sent.
     *
     * @return the validator class
     */
    PayloadValidator<String> getPayloadValidator();

    /**
     * Returns persistence parameters.
     *
     * @return the persistence parameters
     */
    PersistenceParameters getPersistenceParameters();

    /**
     * Returns a persistent strategy class for saving log messages.
     *
     * @return the persistence strategy class
     */
    <T> LogPersistentStrategy<T> getLogPersistentStrategy();

    /**
     * Returns a list of log post processors.
     *
     * @return a list of log post processors
     */
    List<LogPostProcessorParameters> getLogPostProcessors();

    /**
     * Returns a chain of log post processors.
     *
     * @return a chain of log post processors.
     */
    List<LogPostProcessor<String>> getPostProcessorsChain();

    /**
     * Returns a number of maximum lines in calculated stack trace.
     *
     * @return a max number of lines.
     */
    Integer getStackTraceLimit();

    /**
     * Returns whether module fails on missing duration property in logging template.
     *
     * @return true if module fails on missing duration property, false otherwise.
     */
    boolean isFailOnMissingDuration();

    /**
     * Sets whether module fails on missing duration property in logging template.
     *
     * @param failOnMissingDuration true or false.
     */
    void setFailOnMissingDuration(boolean failOnMissingDuration);

    /**
     * Returns a symbol to replace missing duration properties in log message template.
     *
     * @return the symbol to replace missing duration properties.
     */
    String getReplaceMissingDurationWith();

    /**
     * Sets a symbol to replace missing duration properties in log message template.
     *
     * @param replaceMissingDurationWith the symbol value.
     */
    void setReplaceMissingDurationWith(String replaceMissingDurationWith);
}
