package cz.evtelor.mule.ilm.api;

/**
 * Constants of the logging module.
 */
public final class LoggingModuleConstants {

	private LoggingModuleConstants() {
	}

	/**
	 * The names usable as ${name} placeholders in a log message template. The values of the log
	 * operation's parameters (level .. messageType) and errorStackTrace come from the operation;
	 * the others are resolved by the template resolver.
	 */
	public enum TemplateReservedPlaceholders {
		applicationKey,
		applicationName,
		machineName,
		muleVersion,
		muleNodeId,
		javaVersion,
		javaVendor,
		errorDescription,
		rootErrorDescription,
		errorType,
		errorClassName,
		rootErrorClassName,
		errorStackTrace,
		created,
		threadName,
		correlationId,
		id,
		duration,
		timestamp,
		startTimestamp,
		endTimestamp,
		epoch,
		level,
		loggerPoint,
		user,
		logMessage,
		customCorrelationId,
		messageType
	}
}
