package cz.evtelor.mule.ilm.api.util;

import java.nio.charset.Charset;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the Logging Module.
 * 
 * 
 */
public final class LoggingModuleUtils
{
	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingModuleUtils.class);

	/**
	 * Private constructor to avoid instantiation.
	 */
	private LoggingModuleUtils()
	{
		super();
	}

	/**
	 * Returns the default application encoding from the system parameter
	 * <code>mule.encoding</code>.
	 * 
	 * @return The default application encoding
	 */
	public static Charset getDefaultEncoding()
	{
		// Charset.forName throws on an unknown or malformed mule.encoding name. The platform
		// default is used only when the property is absent.
		if (System.getProperty("mule.encoding") != null)
		{
			return Charset.forName(System.getProperty("mule.encoding"));
		}
		return Charset.defaultCharset();
	}

	/**
	 * Tells whether any part of the given location is an error handler.
	 */
	public static boolean isInsideErrorHandler(final ComponentLocation loc)
	{
		// A null location counts as outside any error handler.
		if (loc == null)
		{
			return false;
		}
		else
		{
			// Parts without an identifier are skipped, so get() is called only when a value is
			// present.
			return loc
					.getParts()
					.parallelStream()
					.anyMatch(
							part -> part.getPartIdentifier().isPresent()
									&& TypedComponentIdentifier.ComponentType.ERROR_HANDLER.equals(part.getPartIdentifier().get().getType()));
		}
	}
}
