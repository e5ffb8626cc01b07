package cz.evtelor.mule.ilm.internal.vo;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Holds a rendered log message and gives it to the writers as characters or bytes.
 */
public class ValueWrapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T value;

	public ValueWrapper(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/** @return the value's text as characters, null for no value */
	public char[] asCharacters() {
		return value == null ? null : value.toString().toCharArray();
	}

	/** @return the value's text encoded in the charset, null for no value */
	public byte[] asBytes(Charset charset) {
		return value == null ? null : value.toString().getBytes(charset);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
