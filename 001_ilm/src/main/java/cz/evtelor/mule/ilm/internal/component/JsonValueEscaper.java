/*
 * Escapes a String for use inside a JSON string literal through Commons Text, logging it at debug
 * level before and after. A null value passes through unchanged.
 */
package cz.evtelor.mule.ilm.internal.component;

import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonValueEscaper implements ValueEscaper<String> {

    private static final Logger logger = LoggerFactory.getLogger(JsonValueEscaper.class);

    public JsonValueEscaper() {
        super();
    }

    @Override
    public String escape(String value) throws GenericLoggingException {

        if (value == null) {
            return null;
        }
        logger.debug("Value before escaping: {}", value);
        // Backslash-escapes quotes, backslashes, forward slashes and control characters, so a line
        // break becomes \n.
        value = StringEscapeUtils.escapeJson(value);
        logger.debug("Value after escaping: {}", value);

        return value;
    }

}
