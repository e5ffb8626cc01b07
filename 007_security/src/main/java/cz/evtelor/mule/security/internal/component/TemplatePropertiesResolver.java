/*
 * Replaces ${...} placeholders in a template string with resolved values. resolve first scans the
 * template left to right with findToken, keeping tokens that PLACEHOLDER_PATTERN accepts. It then
 * rebuilds the string, copying the text between tokens and inserting each value: Mule expressions
 * for placeholders beginning with #[, runtime or caller-supplied values for reserved placeholder
 * names. formatValue applies the configured missing-value text and optional escaping. failOnError
 * decides whether an invalid or unresolvable placeholder throws TemplateProcessingException or is
 * replaced or left as written.
 */
package cz.evtelor.mule.security.internal.component;

import cz.evtelor.mule.security.api.SecurityConstants.SmsMessageReservedPlaceholders;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.TemplateProcessingException;
import cz.evtelor.mule.security.internal.config.OtpConfig;

import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for resolving parameters in provided templates.
 *
 */
public class TemplatePropertiesResolver {

    private static final Logger LOG = LoggerFactory.getLogger(TemplatePropertiesResolver.class);

    private final OtpConfig config;

    private final ExpressionManager expressionManager;

    /**
     * Requires "${", an optional "#[", any text, an optional "]", an optional part starting with
     * "|" made of word characters, hyphens, whitespace, colons and commas, then "}".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(#\\[)?.*(\\])?([|][\\w-\\s:,]*)?\\}");

    private static final String DOT = ".";

    public TemplatePropertiesResolver(final OtpConfig config, final ExpressionManager expressionManager) {
        this.config = config;
        this.expressionManager = expressionManager;
    }

    /**
     * Returns null for a null template. The output keeps all text outside resolved placeholders
     * unchanged.
     */
    public String resolve(final String template,
            final boolean failOnError,
            final Map<SmsMessageReservedPlaceholders, Object> additionalTokens,
            final BindingContext bindingContext,
            final ComponentLocation location) throws GenericSecurityException {

        if (template == null) {
            return null;
        }

        LOG.debug("Started resolving template {}", template);

        // Values already computed in this call, keyed by the full placeholder text. A repeated
        // placeholder reuses its first value, so ${created} written twice gives the same
        // timestamp.
        final Map<String, String> resolvedTokens = new HashMap<>();

        final List<PlaceholderToken> tokens = new LinkedList<>();

        // Scanning restarts just after each token's closing brace, so tokens never overlap.
        // Example: in "Hi ${threadName}!" the token starts at 3 with length 13, so the next search
        // begins at 16.
        PlaceholderToken token = findToken(template, 0);
        if (token != null && isValidToken(token, failOnError)) {
            LOG.debug("Adding valid token {}", token);
            tokens.add(token);
        }

        while (token != null) {
            // Find next token in provided template separated by correct pattern
            token = findToken(template, token.getStartIndex() + token.getLength());
            // When failOnError is false an invalid token is dropped, but the scan still moves past
            // it, so its text stays in the output.
            if (token != null && isValidToken(token, failOnError)) {
                LOG.debug("Adding valid token {}", token);
                tokens.add(token);
            }
        }

        final StringBuilder result = new StringBuilder();
        int fromIndex = 0;

        for (final PlaceholderToken tokenPlaceholder : tokens) {
            if (resolvedTokens.containsKey(tokenPlaceholder.getValue())) {
                final String replacedValue = resolvedTokens.get(tokenPlaceholder.getValue());
                // Appends the text since the previous replacement, then the cached value.
                result.append(template.substring(fromIndex, tokenPlaceholder.getStartIndex())).append(replacedValue);
                fromIndex = tokenPlaceholder.getStartIndex() + tokenPlaceholder.getLength();
            } else if (tokenPlaceholder.isExpression()) {
                // Resolve value by some Mulesoft expression
                String replacedValue = null;

                // getPlaceholder has removed "${" and "}", so "${#[vars.x]|d}" becomes
                // "#[vars.x]|d", and only "#[vars.x]" is evaluated. The default text after the bar
                // is not used in this branch.
                final String placeholderWithoutDefaultValue = tokenPlaceholder.getPlaceholder().split("\\|")[0];
                if (expressionManager.isExpression(placeholderWithoutDefaultValue)) {
                    LOG.debug("Evaluating expression {}", placeholderWithoutDefaultValue);
                    final TypedValue<?> evaluationResult = expressionManager.evaluate(placeholderWithoutDefaultValue, bindingContext);

                    // A null evaluation result becomes the configured replaceMissingWith text. Any
                    // other result is converted with toString and then escaped if configured.
                    replacedValue = formatValue(evaluationResult.getValue() == null ? null : evaluationResult.getValue().toString(), config.getReplaceMissingWith());
                } else if (failOnError) {
                    throw new TemplateProcessingException(SecurityErrorCode.SEC_OTP_010,
                            MessageFormat.format("Value provided in placeholder {0} should be an expression. Please check! Values in placeholder which begin with '#[' are treated as expressions.", tokenPlaceholder.getValue()));
                } else {
                    replacedValue = config.getReplaceMissingWith();
                }

                // If no value was found, nothing is appended and fromIndex stays put, so the
                // original placeholder text is copied later with the surrounding text.
                if (replacedValue != null) {
                    LOG.debug("Replacing {} with {}", tokenPlaceholder.getValue(), replacedValue);
                    result.append(template.substring(fromIndex, tokenPlaceholder.getStartIndex())).append(replacedValue);
                    fromIndex = tokenPlaceholder.getStartIndex() + tokenPlaceholder.getLength();
                    resolvedTokens.put(tokenPlaceholder.getValue(), replacedValue);
                }
            } else {
                String replacedValue = null;

                final String[] placeholderAndDefaultValue = tokenPlaceholder.getPlaceholder().split("\\|");
                // The name is the part before the first dot and before any bar. Example:
                // "lookupContext.user|x" gives the name lookupContext and, below, the key user. A
                // name missing from the enum makes valueOf throw IllegalArgumentException,
                // whatever failOnError says.
                final SmsMessageReservedPlaceholders reservedPlaceholder = SmsMessageReservedPlaceholders.valueOf(placeholderName(placeholderAndDefaultValue[0]));
                switch (reservedPlaceholder) {
                case id:
                case correlationId:
                    // id and correlationId both resolve to the event's correlation id.
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[correlationId]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case applicationName:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[app.name]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case created:
                    final Instant instant = Instant.now();

                    // Text after the bar is a DateTimeFormatter pattern, e.g. ${created|HH:mm}.
                    // Without it, ISO_LOCAL_DATE_TIME is used in the system default zone. This
                    // value skips formatValue, so it is never escaped.
                    replacedValue = (placeholderAndDefaultValue.length > 1 ? DateTimeFormatter.ofPattern(placeholderAndDefaultValue[1]) : DateTimeFormatter.ISO_LOCAL_DATE_TIME).format(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()));
                    break;
                case errorDescription:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[error.description]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case errorType:
                    // Evaluated without a target data type, because the result is cast to an
                    // ErrorType object rather than a string.
                    final ErrorType errorType = (ErrorType) TypedValue.unwrap(expressionManager.evaluate("#[error.errorType]", bindingContext));

                    replacedValue = formatValue(errorType == null ? null : errorType.toString(), config.getReplaceMissingWith());
                    break;
                case javaVendor:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[server.javaVendor]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case javaVersion:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[server.javaVersion]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case lookupContext:
                    // A bare "lookupContext" with no dot yields a null key, so nothing is looked
                    // up.
                    final String innerKey = placeholderKey(placeholderAndDefaultValue[0]);

                    // The additionalTokens entry for lookupContext must be a Map from String keys.
                    // Any other type fails the cast with ClassCastException.
                    final Map<String, Object> templateProperties = additionalTokens != null && additionalTokens.get(reservedPlaceholder) != null ? ((Map<String, Object>) additionalTokens.get(reservedPlaceholder)) : null;
                    // A missing map or key leaves the value null, so the placeholder text is kept
                    // even when failOnError is true.
                    if (templateProperties != null && innerKey != null && templateProperties.containsKey(innerKey)) {
                        replacedValue = formatValue(templateProperties.get(innerKey), config.getReplaceMissingWith());
                    }
                    break;
                case muleNodeId:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[mule.nodeId]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case muleVersion:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[mule.version]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case machineName:
                    replacedValue = formatValue(TypedValue.unwrap(expressionManager.evaluate("#[server.host]", DataType.STRING, bindingContext)), config.getReplaceMissingWith());
                    break;
                case rootErrorDescription:
                    // The error cause is evaluated as a Throwable. A null root cause falls back to
                    // replaceMissingWith.
                    final Throwable rootCause = ExceptionUtils.getRootCause((Throwable) TypedValue.unwrap(expressionManager.evaluate("#[error.cause]", bindingContext)));

                    replacedValue = formatValue(rootCause == null ? null : rootCause.getMessage(), config.getReplaceMissingWith());
                    break;
                case threadName:
                    replacedValue = formatValue(Thread.currentThread().getName(), config.getReplaceMissingWith());
                    break;
                default:
                    // Other reserved names come from additionalTokens through toString, without
                    // escaping. When missing, they throw SEC_OTP_011 if failOnError is set, and
                    // otherwise use replaceMissingWith.
                    replacedValue = additionalTokens == null ? null : additionalTokens.get(reservedPlaceholder) == null ? null : additionalTokens.get(reservedPlaceholder).toString();
                    if (replacedValue == null && failOnError) {
                        throw new TemplateProcessingException(SecurityErrorCode.SEC_OTP_011,
                                MessageFormat.format("Failed to resolve placeholder {0}", tokenPlaceholder.getValue()));
                    }
                    if (replacedValue == null) {
                        replacedValue = config.getReplaceMissingWith();
                    }
                    break;
                }

                if (replacedValue != null) {
                    LOG.debug("Replacing {} with {}", tokenPlaceholder.getValue(), replacedValue);
                    result.append(template.substring(fromIndex, tokenPlaceholder.getStartIndex())).append(replacedValue);
                    fromIndex = tokenPlaceholder.getStartIndex() + tokenPlaceholder.getLength();
                    resolvedTokens.put(tokenPlaceholder.getValue(), replacedValue);
                }
            }
        }

        // Appends everything after the last replaced token, including any placeholders that were
        // kept unresolved.
        result.append(template.substring(fromIndex));

        LOG.debug("Resolved template: {}", result.toString());
        return result.toString();
    }

    /**
     * Returns the text before the first dot, e.g. "a.b.c" gives "a", or the whole value when it
     * has no dot.
     */
    private String placeholderName(String value) {
        if (value == null) {
            return null;
        }
        if (value.contains(DOT)) {
            return value.split(Pattern.quote(DOT))[0];
        }
        return value;
    }

    /**
     * Returns the segment between the first and second dots, e.g. "a.b.c" gives "b". It returns
     * null when there is no dot.
     */
    private String placeholderKey(String value) {
        if (value == null) {
            return null;
        }
        if (value.contains(DOT)) {
            return value.split(Pattern.quote(DOT))[1];
        }
        return null;
    }

    /**
     * A null value returns defaultValue without escaping. Otherwise the string form goes through
     * the configured escaper when escaping is enabled.
     */
    private String formatValue(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        return config.isEscapeValues() ? config.getValueEscaper().escape(value.toString()) : value.toString();
    }

    /**
     * A null token counts as valid. A mismatch throws SEC_OTP_012 only when failOnError is set,
     * and otherwise returns false so the caller skips the token.
     */
    private boolean isValidToken(PlaceholderToken token, boolean failOnError) {
        if (token == null) {
            return true;
        }

        final Matcher matcher = PLACEHOLDER_PATTERN.matcher(token.getValue());
        boolean isTokenValid = matcher.matches();
        if (!isTokenValid && failOnError) {
            throw new TemplateProcessingException(SecurityErrorCode.SEC_OTP_012, MessageFormat.format("Value {0} does not match pattern for placeholders {1}", token.getValue(), PLACEHOLDER_PATTERN.toString()));
        }

        return isTokenValid;
    }

    /**
     * Single token in provided template identified.
     *
     */
    private static class PlaceholderToken {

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

        /**
         * The full placeholder length, including "${" and "}". resolve uses it to move the scan
         * and the copy position past the token.
         */
        public int getLength() {
            return value == null ? 0 : value.length();
        }

        public String getPlaceholder() {
            // Removes every "${" and "}" in the value, not only the outer ones.
            return value == null ? null : value.replaceAll("\\$\\{", "").replaceAll("\\}", "");
        }

        public boolean isExpression() {
            // Decides the branch in resolve: placeholders whose content starts with "#[" are
            // evaluated as expressions, and all others are treated as reserved names.
            return value == null ? false : getPlaceholder().startsWith("#[");
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Token [");
            builder.append("startIndex=");
            builder.append(startIndex);
            builder.append(", value=");
            builder.append(value);
            builder.append("]");
            return builder.toString();
        }

    }

    private static class UnusedPlaceholderToken {

        private final int startIndex;

        private final String value;

        UnusedPlaceholderToken(int startIndex, String value) {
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
            return value == null ? 0 : value.length();
        }

        public String getPlaceholder() {
            return value == null ? null : value.replaceAll("\\$\\{", "").replaceAll("\\}", "");
        }

        public boolean isExpression() {
            return value == null ? false : getPlaceholder().startsWith("#[");
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Token [");
            builder.append("startIndex=");
            builder.append(startIndex);
            builder.append(", value=");
            builder.append(value);
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Returns the text from the first "${" at or after offset up to and including the next "}", or
     * null if either is missing. An offset equal to the template length is allowed and simply
     * finds nothing.
     */
    private PlaceholderToken findToken(final String template, int offset) {
        if (offset > template.length()) {
            throw new TemplateProcessingException(SecurityErrorCode.SEC_OTP_012, "Offset cannot be greater that the template size " + template.length());
        }
        final int startIndex = template.indexOf("${", offset);
        if (startIndex == -1) {
            return null;
        }
        // indexOf gives -1 when there is no "}", so endIndex is 0 exactly in that case.
        final int endIndex = template.indexOf("}", startIndex) + 1;
        // No closing brace found
        if (endIndex == 0) {
            return null;
        }
        final String value = template.substring(startIndex, endIndex);
        return new PlaceholderToken(startIndex, value);
    }

}
