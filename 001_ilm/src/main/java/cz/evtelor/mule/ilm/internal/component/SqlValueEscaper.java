/*
 * Doubles each single quote in a String so it can sit inside a single-quoted SQL literal, logging
 * it at debug level before and after. A null value is returned unchanged.
 */
package cz.evtelor.mule.ilm.internal.component;

import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlValueEscaper implements ValueEscaper<String> {

    private static final Logger logger = LoggerFactory.getLogger(SqlValueEscaper.class);

    public SqlValueEscaper() {
        super();
    }

    @Override
    public String escape(String value) throws GenericLoggingException {

        if (value == null) {
            return null;
        }
        logger.debug("Value before escaping: {}", value);
        // For example, it's becomes it''s, and a value without quotes comes back equal.
        value = StringUtils.replace(value, "'", "''");
        logger.debug("Value after escaping: {}", value);

        return value;
    }
}
