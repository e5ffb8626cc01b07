/*
 * Prepares a String for a JSON string that itself sits inside a single-quoted SQL literal. It runs
 * JSON escaping first and then SQL quote doubling, and null returns null.
 */
package cz.evtelor.mule.ilm.internal.component;

import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlJsonValueEscaper implements ValueEscaper<String> {

    private static final Logger logger = LoggerFactory.getLogger(SqlJsonValueEscaper.class);

    public SqlJsonValueEscaper() {
        super();
    }

    @Override
    public String escape(String value) throws GenericLoggingException {

        if (value == null) {
            return null;
        }
        logger.debug("Value before escaping: {}", value);
        value = StringEscapeUtils.escapeJson(value);
        // This runs after JSON escaping because that step leaves single quotes alone; for example,
        // it's becomes it''s.
        value = StringUtils.replace(value, "'", "''");
        logger.debug("Value after escaping: {}", value);
        return value;
    }
}
