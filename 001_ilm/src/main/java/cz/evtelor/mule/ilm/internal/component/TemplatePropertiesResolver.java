/*
 * Fills ${...} placeholders in a log template with values for one execution kept by the logging
 * config. resolve first scans the whole template with findToken, keeps the tokens that pass
 * isValidToken, then looks up the execution and walks the kept tokens in order, copying the
 * literal text between them and appending each resolved value. A token is either a #[...]
 * expression evaluated by the Mule ExpressionManager against the given BindingContext, or a
 * reserved placeholder name filled from the config, the execution, the error bindings, the clock
 * or the caller's custom attributes. Values pass through valueOrReplacement and escapeValue, and
 * strict mode turns missing or malformed values into TemplateProcessingException.
 */
package cz.evtelor.mule.ilm.internal.component;

import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_001;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_002;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_003;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_004;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_005;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_006;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_007;
import static cz.evtelor.mule.ilm.api.LoggingErrorCode.ILM_TPL_008;
import static cz.evtelor.mule.ilm.api.LoggingModuleConstants.TemplateReservedPlaceholders.errorStackTrace;
import static java.util.Arrays.stream;
import static org.mule.runtime.api.metadata.DataType.STRING;
import static org.mule.runtime.api.metadata.TypedValue.unwrap;

import cz.evtelor.mule.ilm.api.LoggingModuleConstants.TemplateReservedPlaceholders;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.TemplateProcessingException;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.context.DurationOffset;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;

import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplatePropertiesResolver {

  /**
   * Index of the end offset name in duration|start|end; index 1 holds the start offset name.
   */
  private static final int END_OFFSET_INDEX = 2;

  private static final Logger logger = LoggerFactory.getLogger(TemplatePropertiesResolver.class);

  /**
   * Supplies the execution lookup, the replacement strings, the failOnMissingDuration switch and
   * the value escaper used throughout resolve.
   */
  private final LoggingConfig config;

  /**
   * Evaluates #[...] expressions taken from tokens, as well as the fixed server, mule and error
   * lookups used by the reserved placeholders.
   */
  private final ExpressionManager expressionManager;

  public TemplatePropertiesResolver(LoggingConfig config, ExpressionManager expressionManager) {
    this.config = config;
    this.expressionManager = expressionManager;
  }

  /**
   * Accepts text that starts with ${ and ends with }; the greedy .* with DOTALL lets anything,
   * line breaks included, sit between them.
   */
  private static final Pattern PLACEHOLDER_PATTERN =
      Pattern.compile("\\$\\{(#\\[)?.*(\\])?([|][\\w-\\s:,]*)?\\}", Pattern.DOTALL);

  /**
   * Returns the template with each resolvable token replaced, or null for a null template. A token
   * whose value ends up null stays in the output exactly as written.
   */
  public String resolve(
      String template,
      boolean isStrictMode,
      Map<TemplateReservedPlaceholders, Object> customAttributes,
      String executionId,
      String correlationId,
      BindingContext bindingContext)
      throws GenericLoggingException {

    if (template == null) {
      return null;
    }
    logger.debug("Started resolving template {}", template);
    // Captured once, so created, timestamp and epoch in the same template all show one instant.
    Instant timestamp = Instant.now();
    // A cache keyed by the full token text, so a placeholder repeated in the template is evaluated
    // once; for example, ${id} written twice costs one lookup.
    Map<String, String> resolutions = new HashMap<>();
    List<PlaceholderToken> tokens = new LinkedList<>();
    // The first search starts at 0, and each later one starts right after the previous token
    // whether it was valid or not. An invalid token is therefore skipped while scanning goes on,
    // and a null result ends the scan.
    PlaceholderToken token = findToken(template, 0);
    if (token != null && isValidToken(token, isStrictMode)) {
      logger.debug("Adding valid token {}", token);
      tokens.add(token);
    }
    while (token != null) {
      token = findToken(template, token.getStartIndex() + token.getLength());
      if (token != null && isValidToken(token, isStrictMode)) {
        logger.debug("Adding valid token {}", token);
        tokens.add(token);
      }
    }

    StringBuilder result = new StringBuilder();
    // The execution is looked up only after scanning, so even a template with no placeholders
    // needs a known execution id or it fails with ILM_TPL_004.
    ExecutionContext execution = config.getExecution(executionId);

    if (execution == null) {
      throw new TemplateProcessingException(
          ILM_TPL_004,
          MessageFormat.format(
              "Could not find execution with id {0}. Do you have 'mark-start' at the beggining?",
              executionId));
    }

    // Marks the end of the last replaced token; the literal text from here up to the next replaced
    // token is copied as is.
    int templatePosition = 0;
    for (PlaceholderToken tempToken : tokens) {
      // Reuses the cached value and still copies the literal gap that precedes this token.
      if (resolutions.containsKey(tempToken.getValue())) {
        String resolution = resolutions.get(tempToken.getValue());
        result
            .append(template.substring(templatePosition, tempToken.getStartIndex()))
            .append(resolution);
        templatePosition = tempToken.getStartIndex() + tempToken.getLength();
        continue;
      }

      if (tempToken.isExpression()) {
        Object value = null;

        String expression = null;
        // For example, ${ #[vars.a] | noescape } yields "#[vars.a] | noescape ", which splits into
        // the expression and the flag.
        String[] args = tempToken.getExpression().split("\\|");
        expression = args[0].trim();
        // Each part is trimmed and compared case-insensitively, so NoEscape also turns escaping
        // off.
        boolean escape = !stream(args).anyMatch((s) -> "noescape".equalsIgnoreCase(s.trim()));
        logger.debug("The value {} has set no escaping: {}", tempToken.getValue(), escape);

        if (expressionManager.isExpression(expression)) {
          logger.debug("Evaluating expression {}", expression);
          TypedValue evaluatedValue = expressionManager.evaluate(expression, bindingContext);
          // A null evaluated value falls back to replaceMissingWith, and whichever is chosen is
          // escaped unless noescape was given.
          value =
              valueOrReplacement(
                  evaluatedValue.getValue() != null ? evaluatedValue.getValue().toString() : null,
                  config.getReplaceMissingWith(),
                  escape);
        } else if (isStrictMode) {
          throw new TemplateProcessingException(
              ILM_TPL_006,
              MessageFormat.format(
                      "Value provided in placeholder {0} for execution {1} should be an expression. Please check! Values in placeholder which begin with '#[' are treated as expressions.",
                      tempToken.getValue(), executionId));
        } else {
          // Outside strict mode, text the ExpressionManager does not treat as an expression gets
          // replaceMissingWith, used without escaping.
          value = config.getReplaceMissingWith();
        }

        // A null here means replaceMissingWith is null. templatePosition then stays put, so the
        // token text is copied into the output along with the next literal gap.
        if (value != null) {
          String strValue = value.toString();
          logger.debug("Replacing {} with {}", tempToken.getValue(), strValue);
          result
              .append(template.substring(templatePosition, tempToken.getStartIndex()))
              .append(strValue);
          templatePosition = tempToken.getStartIndex() + tempToken.getLength();
          resolutions.put(tempToken.getValue(), strValue);
        }
      } else {
        // Reserved placeholder: the first | part names it, and the rest are arguments such as a
        // date pattern, duration offsets or noescape.
        String[] placeholderArgs = tempToken.getExpression().split("\\|");
        // These parts are not trimmed here, so ${id|noescape } keeps escaping on because its last
        // part is "noescape " with a trailing space.
        boolean escape =
            !Arrays.stream(placeholderArgs)
                .anyMatch((s) -> "noescape".equalsIgnoreCase(s));
        // Enum.valueOf throws IllegalArgumentException for an unknown name, in strict mode or not,
        // so a misspelt reserved name aborts the whole resolve.
        TemplateReservedPlaceholders placeholder =
            TemplateReservedPlaceholders.valueOf(placeholderArgs[0].trim());
        // The throwables under the binding names cause and rootCause are read only by the error
        // placeholders below.
        Optional<TypedValue> cause = bindingContext.lookup("cause");
        Optional<TypedValue> rootCause = bindingContext.lookup("rootCause");
        String value = null;
        switch (placeholder) {
          case applicationKey:
            value = config.getApplicationKey();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case applicationName:
            value = config.getApplicationName();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          // The host name is neither replaced when missing nor escaped.
          case machineName:
            value =
                (String)
                    unwrap(expressionManager.evaluate("#[server.host]", STRING, bindingContext));
            break;
          case muleVersion:
            value =
                (String) unwrap((expressionManager.evaluate("#[mule.version]", STRING, bindingContext)));
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case muleNodeId:
            value =
                (String) unwrap((expressionManager.evaluate("#[mule.nodeId]", STRING, bindingContext)));
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case javaVersion:
            value = (String) unwrap(expressionManager.evaluate("#[server.javaVersion]", STRING, bindingContext));
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case javaVendor:
            value =
                (String) unwrap(expressionManager.evaluate("#[server.javaVendor]", STRING, bindingContext));
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case errorDescription:
            value =
                (String)
                    unwrap(expressionManager.evaluate("#[error.description]", STRING, bindingContext));
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case rootErrorDescription:
            // Uses the message of the rootCause throwable, falling back to replaceMissingWith when
            // there is no root cause or it has no message.
            Throwable exception = null;
            if (rootCause.isPresent()) {
              exception = (Throwable) TypedValue.unwrap(rootCause.get());
            }
            value = exception == null ? null : exception.getMessage();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          // Evaluated without a target type, so the result is cast to ErrorType and rendered with
          // its toString.
          case errorType:
            ErrorType errorType =
                (ErrorType) unwrap(expressionManager.evaluate("#[error.errorType]", bindingContext));
            value = errorType == null ? null : errorType.toString();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case created:
            // An argument after | is used as a DateTimeFormatter pattern, for example
            // created|HH:mm:ss; otherwise ISO local date-time is used in the JVM default zone. The
            // result is neither replaced nor escaped.
            DateTimeFormatter dateFormatter =
                placeholderArgs.length > 1
                    ? DateTimeFormatter.ofPattern(placeholderArgs[1])
                    : DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            value = dateFormatter.format(ZonedDateTime.ofInstant(timestamp, ZoneId.systemDefault()));
            break;
          case threadName:
            value = execution.getThreadName();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case correlationId:
            // The caller's correlationId is inserted raw, with no escaping and no replacement, so
            // a null leaves the token in place.
            value = correlationId;
            break;
          case id:
            value = execution.getId();
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case duration:
            Instant start = execution.getStartTime();
            Instant end = execution.getEndTime();
            // This check runs before the argument form is chosen, so start and end marks are
            // required even when named offsets are used.
            if ((start == null || end == null) && config.isFailOnMissingDuration()) {
              throw new TemplateProcessingException(
                  ILM_TPL_005,
                  MessageFormat.format(
                      "Could not find start or end marks for execution with id {0}. Do you have 'mark-start' and 'mark-end' in the measured flow?",
                      executionId));
            }
            // Every extra part counts toward the argument count, so duration|noescape has two
            // parts and fails with ILM_TPL_007, while duration|a|b|noescape passes.
            if (placeholderArgs.length > 1) {
              if (placeholderArgs.length < 3) {
                throw new TemplateProcessingException(
                    ILM_TPL_007,
                    MessageFormat.format(
                        "Value provided in placeholder {0} for execution {1} should contain both offsets or none. Please check! Example: duration|offset1|offset2.",
                        tempToken.getValue(), executionId));
              }
              String startOffsetArg = placeholderArgs[1];
              String endOffsetArg = placeholderArgs[END_OFFSET_INDEX];
              // Offsets are looked up by name in the execution, for example
              // duration|dbStart|dbEnd.
              DurationOffset startOffset = execution.getOffset(startOffsetArg);
              DurationOffset endOffset = execution.getOffset(endOffsetArg);

              // A missing offset throws ILM_TPL_008 only when failOnMissingDuration is set;
              // otherwise it falls back to the missing-duration replacement below.
              if (startOffset == null && config.isFailOnMissingDuration()) {
                throw new TemplateProcessingException(
                    ILM_TPL_008,
                    MessageFormat.format(
                        "Duration offset ''{0}'' was not found in the execution context, so unable to calculate duration!",
                        startOffsetArg));
              }
              if (endOffset == null && config.isFailOnMissingDuration()) {
                throw new TemplateProcessingException(
                    ILM_TPL_008,
                    MessageFormat.format(
                        "Duration offset ''{0}'' was not found in the execution context, so unable to calculate duration!",
                        endOffsetArg));
              }

              if (startOffset != null && endOffset != null) {
                // Takes the absolute difference, so offset order does not matter: offsets at 1500
                // and 1200 ms give 300.
                value =
                    Long.toString(
                        Math.abs(
                            endOffset.getOffset().toEpochMilli()
                                - startOffset.getOffset().toEpochMilli()));
              } else {
                // The missing-duration replacement has no further fallback, so if it is null the
                // token stays in the output.
                value =
                    valueOrReplacement(config.getReplaceMissingDurationWith(), null, escape);
              }
            } else {
              if (start != null && end != null) {
                // Plain end minus start in milliseconds, not made absolute: a start of 1000 and an
                // end of 1750 give 750.
                value = Long.toString(end.toEpochMilli() - start.toEpochMilli());
              } else {
                value =
                    valueOrReplacement(config.getReplaceMissingDurationWith(), null, escape);
              }
            }
            break;
          case timestamp:
            // Uses the same instant as created, in milliseconds here, while epoch uses whole
            // seconds; 5250 ms gives an epoch of 5.
            value = Long.toString(timestamp.toEpochMilli());
            break;
          case startTimestamp:
            start = execution.getStartTime();
            // Strict mode throws ILM_TPL_005 when the execution has no start time; otherwise the
            // escaped replaceMissingWith is used.
            if (start == null && isStrictMode) {
              throw new TemplateProcessingException(
                  ILM_TPL_005,
                  MessageFormat.format(
                      "Could not find start marks for execution with id {0}. Do you have 'mark-start' in the measured flow?",
                      executionId));
            }
            value = start == null ? valueOrReplacement(null, config.getReplaceMissingWith(), escape) : Long.toString(start.toEpochMilli());
            break;
          case endTimestamp:
            end = execution.getEndTime();
            // Strict mode throws ILM_TPL_005 when the execution has no end time; otherwise the
            // escaped replaceMissingWith is used.
            if (end == null && isStrictMode) {
              throw new TemplateProcessingException(
                  ILM_TPL_005,
                  MessageFormat.format(
                      "Could not find end marks for execution with id {0}. Do you have 'mark-end' in the measured flow?",
                      executionId));
            }
            value = end == null ? valueOrReplacement(null, config.getReplaceMissingWith(), escape) : Long.toString(end.toEpochMilli());
            break;
          case epoch:
            value = Long.toString(timestamp.getEpochSecond());
            break;
          case errorClassName:
            // Takes the fully qualified class name of the cause throwable, not its message.
            value =
                cause.isPresent() ? ((Throwable) unwrap(cause.get())).getClass().getName() : null;
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          case rootErrorClassName:
            value =
                rootCause.isPresent() ? ((Throwable) unwrap(rootCause.get())).getClass().getName() : null;
            value = valueOrReplacement(value, config.getReplaceMissingWith(), escape);
            break;
          default:
            // Any other reserved name is read from customAttributes; the value is escaped, and no
            // fallback is applied at this point.
            if (customAttributes != null) {
              Object v = customAttributes.get(placeholder);
              value = v == null ? null : valueOrReplacement(v.toString(), null, escape);
            }

            // errorStackTrace is exempt, so strict mode tolerates it being missing.
            if (value == null
                && isStrictMode
                && !errorStackTrace.equals(placeholder)) {
              throw new TemplateProcessingException(
                  ILM_TPL_001,
                  MessageFormat.format(
                      "Failed to resolve placeholder {0}", tempToken.getValue()));
            }

            // This fallback is not escaped, unlike the replacements applied through
            // valueOrReplacement.
            if (value == null) {
              value = config.getReplaceMissingWith();
            }
            break;
        }
        // As in the expression branch, a null value leaves the token text in the output and is not
        // cached.
        if (value != null) {
          logger.debug("Replacing {} with {}", tempToken.getValue(), value);
          result
              .append(template.substring(templatePosition, tempToken.getStartIndex()))
              .append(value);
          templatePosition = tempToken.getStartIndex() + tempToken.getLength();
          resolutions.put(tempToken.getValue(), value);
        }
      }
    }
    // Copies the tail after the last replaced token, including any tokens left unresolved or
    // dropped as invalid.
    result.append(template.substring(templatePosition));
    logger.debug("Resolved template: {}", result.toString());
    return result.toString();
  }

  /**
   * Picks value, or replacement when value is null, and escapes the pick when escape is true; a
   * null pick stays null.
   */
  private String valueOrReplacement(String value, String replacement, boolean escape) {
    if (value == null) {
      return escape ? escapeValue(replacement) : replacement;
    }
    return escape ? escapeValue(value) : value;
  }

  private String escapeValue(String value) {

    if (value == null) {
      return null;
    }

    // The per-token escape flag has an effect only when the config enables escaping, and then
    // whichever ValueEscaper the config holds does the work.
    if (config.isEscapeValues()) {
      return config.getValueEscaper().escape(value);
    }

    return value;
  }

  /**
   * Returns whether the token text fits PLACEHOLDER_PATTERN, but in strict mode a mismatch throws
   * ILM_TPL_002 instead of returning false. resolve drops a rejected token, which leaves it as
   * literal text.
   */
  private boolean isValidToken(PlaceholderToken token, boolean isStrictMode) {

    if (token == null) {
      return true;
    }
    boolean matches = PLACEHOLDER_PATTERN.matcher(token.getValue()).matches();
    if (!matches && isStrictMode) {
      throw new TemplateProcessingException(
          ILM_TPL_002,
          MessageFormat.format(
              "Value {0} does not match pattern for placeholders {1}",
              token.getValue(), PLACEHOLDER_PATTERN.toString()));
    }
    return matches;
  }

  /**
   * Inner class to encapsulate information about token found in template string
   *
   */
  private static class PlaceholderToken {
    /**
     * Position of the leading $ in the template; together with the text length it marks where
     * literal copying resumes.
     */
    private final int startIndex;
    private final String value;

    PlaceholderToken(int startIndex, String value) {
      this.startIndex = startIndex;
      this.value = value;
    }

    public int getStartIndex() {
      return startIndex;
    }

    public String getValue() {
      return value;
    }

    public int getLength() {
      if (value == null) {
        return 0;
      }
      return value.length();
    }

    public String getExpression() {
      if (value == null) {
        return null;
      }
      // Strips every ${, trims, then drops one trailing }, so a space before } survives: ${id }
      // gives "id ".
      return value.replaceAll("\\$\\{", "").trim().replaceAll("\\}$", "");
    }

    public boolean isExpression() {
      if (value == null) {
        return false;
      }
      // True when the trimmed content begins with #[, so ${ #[vars.a]} also counts as an
      // expression.
      return getExpression().startsWith("#[");
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Token [startIndex=");
      builder.append(startIndex);
      builder.append(", value=");
      builder.append(value);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * Finds template placeholder token in string and returns it.
   *
   * @param template
   * @param offset
   * @return
   */
  private PlaceholderToken findToken(String template, int offset) {

    // An offset equal to the template length is allowed and simply finds nothing.
    if (offset > template.length()) {
      throw new TemplateProcessingException(
          ILM_TPL_003, "Offset cannot be greater that the template size " + template.length());
    }

    // If no ${ follows the offset, or no } follows the ${, null is returned and that ends the scan
    // in resolve.
    int start = template.indexOf("${", offset);
    if (start == -1) {
      return null;
    }
    // The first } after the ${ closes the token for now; an expression may extend it below.
    int end = template.indexOf("}", start);
    if (end == -1) {
      return null;
    }
    end += 1;

    String placeholder = template.substring(start, end);

    String unwrapped = placeholder.substring(2, placeholder.length() - 1).trim();
    if (unwrapped.startsWith("#[")) {
      logger.debug("Checking expression for curly braces...");
      // Counts the { characters in the cut text minus the one in ${, and each extra { is matched
      // by one more }. For example, ${#[{a: 1}]} is first cut at ${#[{a: 1}, finds one extra {,
      // and extends to the full ${#[{a: 1}]}.
      long occurances = placeholder.codePoints().filter(ch -> ch == '{').count() - 1L;
      if (occurances > 0) {
        logger.debug("The expression contains curly braces. {}", occurances);
        for (int i = 0; i < occurances; i++) {
          // Only braces seen before the first } are counted, and running out of } returns null,
          // which stops the scan.
          end = template.indexOf("}", end);
          if (end == -1) {
            return null;
          }
          end += 1;
        }
      }
    }

    return new PlaceholderToken(start, template.substring(start, end));
  }
}
