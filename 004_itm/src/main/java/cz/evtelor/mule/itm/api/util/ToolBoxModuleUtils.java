package cz.evtelor.mule.itm.api.util;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.CounterException;

import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains helper methods.
 */
public final class ToolBoxModuleUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolBoxModuleUtils.class);

    /**
     * Creates new instance.
     */
    private ToolBoxModuleUtils() {

    }

    /**
     * Get default encoding. If mule.encoding property is set it uses it, otherwise falls to system encoding.
     *
     * @return default encoding
     */
    public static Charset getDefaultEncoding() {
        // An unknown or malformed charset name in mule.encoding makes Charset.forName throw
        // instead of falling back to the system encoding.
        if (System.getProperty("mule.encoding") != null) {
            return Charset.forName(System.getProperty("mule.encoding"));
        }
        return Charset.defaultCharset();
    }

    /**
     * Check whether this is the component inside error handler.
     *
     * @param location component location
     * @return true if inside, otherwise false
     */
    public static boolean isInsideErrorHandler(final ComponentLocation location) {
        // A missing location counts as not being inside an error handler.
        if (location == null) {
            return false;
        }
        // True if any part of the location path is an error handler, so components nested deeper
        // inside one also count.
        return location.getParts().parallelStream()
                .anyMatch(part -> part.getPartIdentifier().isPresent()
                        && TypedComponentIdentifier.ComponentType.ERROR_HANDLER.equals(part.getPartIdentifier().get().getType()));
    }

    /**
     * Parse offset from the string data.
     *
     * @param data string data
     * @return offset
     */
    public static long parseOffset(final String data) {
        try {
            // Only a plain signed number is accepted, e.g. "42" gives 42, while null, " 42",
            // "42\n" or a value beyond the long range end up as ITM_CNT_001 with the original
            // exception as cause.
            return Long.parseLong(data);
        } catch (final NumberFormatException e) {
            throw new CounterException(ToolBoxModuleErrorCode.ITM_CNT_001,
                    MessageFormat.format("Failed to parse offset from {0}! {1}", data, e.getLocalizedMessage()), e);
        }
    }

}
