package cz.evtelor.mule.ippm.db.internal;

import java.nio.ByteBuffer;

public final class Encoder {

	private Encoder() {
		// private, only static usage allowed
	}

	/**
	 * The value as its 8 bytes, most significant first.
	 */
	public static byte[] longToBytes(final long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}
}
