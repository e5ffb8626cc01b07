package cz.evtelor.mule.ipm.internal.http;

import java.io.IOException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrap a {@link CursorStreamProvider}, offsetting its open stream.
 */
public class OffsetCursorProviderWrapper implements CursorStreamProvider {

	private final long offset;
	/**
	 * The decorated provider.
	 */
	private final CursorStreamProvider provider;
	private static final Logger LOGGER = LoggerFactory.getLogger(OffsetCursorProviderWrapper.class);

	/**
	 * @param provider The decorated provider.
	 * @param offset the offset position of the stream that the provider will open.
	 */
	public OffsetCursorProviderWrapper(final CursorStreamProvider provider, final long offset) {
		this.offset = offset;
		this.provider = provider;
		LOGGER.debug("Created OffsetCursorProviderWrapper instance");
	}

	/**
	 * Opens a cursor of the decorated provider and seeks it to the offset.
	 *
	 * @return the opened stream positioned at the offset
	 */
	public CursorStream openCursorStream() {
		LOGGER.debug("Opening cursor");
		// Assumes the wrapped provider opens CursorStream instances; any other cursor type fails
		// with ClassCastException.
		CursorStream stream = provider.openCursor();
		try {
			// Every cursor is positioned at the same offset. With offset 10, the first read
			// returns the eleventh byte.
			stream.seek(offset);
		} catch (IOException e) {
			// openCursor declares no checked exceptions, so a failed seek is rethrown unchecked.
			throw new MuleRuntimeException(e);
		}
		return stream;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		provider.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseResources() {
		provider.releaseResources();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isClosed() {
		return provider.isClosed();
	}

	@Override
	public CursorStream openCursor() {
		// Both entry points go through openCursorStream, so no cursor is handed out unpositioned.
		return openCursorStream();
	}
}
