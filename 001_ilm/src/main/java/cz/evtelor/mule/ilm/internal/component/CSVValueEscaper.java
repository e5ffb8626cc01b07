/*
 * Escapes a String for use as a CSV field through Commons Text, logging it at debug level before
 * and after. A null value comes back as null without any logging.
 */
package cz.evtelor.mule.ilm.internal.component;

import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVValueEscaper implements ValueEscaper<String> {

    private static final Logger logger = LoggerFactory.getLogger(CSVValueEscaper.class);

    public CSVValueEscaper() {
        super();
    }

    @Override
    public String escape(String value) throws GenericLoggingException {

        if (value == null) {
            return null;
        }

        logger.debug("Value before escaping: {}", value);
        // Wraps the value in double quotes and doubles each inner quote, but only when it holds a
        // comma, a quote or a line break.
        value = StringEscapeUtils.escapeCsv(value);
        logger.debug("Value after escaping: {}", value);

        return value;
    }

}
