package cz.evtelor.mule.ilm.internal.component;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * Writer that stores text in memory until the configured number of newlines has been seen. Later
 * writes are still counted but not stored.
 */
public class LimitedStringBuilderWriter extends Writer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder buffer;

    private final boolean unlimited;

    private final int limit;

    private int newlineCount = 0;

    /**
     * Create a new {@link StringBuilder} with the {@link #limit}.
     *
     * <p>
     * The limit is the number of lines kept in the buffer.
     * If negative, then no limit - treated as unlimited.
     * </p>
     */
    public LimitedStringBuilderWriter(int limit) {
        super();
        this.limit = limit;
        // A negative limit stores everything. A limit of 0 stores nothing, because newlineCount <
        // 0 is never true.
        if (limit < 0) {
            unlimited = true;
        } else {
            unlimited = false;
        }
        this.buffer = new StringBuilder();
    }

    /**
     * Write a portion of an array of characters to this Writer.
     *
     * @param value The characters to write.
     * @param off Offset from which to start writing characters.
     * @param len Number of characters to write.
     * @throws IOException if an I/O error occurs.
     */
    public void write(final char[] value, int off, int len) throws IOException {
        // A null array is ignored rather than rejected.
        if (value != null) {
            // Newlines are counted before the limit check, so a chunk is kept or dropped as a
            // whole. With limit 2, a chunk holding the second newline is dropped entirely.
            for (int i = off; i < off + len; i++) {
                if (Character.compare(value[i], '\n') == 0) {
                    newlineCount++;
                }
            }
            if(withinLimit()) {
                buffer.append(value, off, len);
            }
        }
    }


    /**
     * Append a single character to this Writer.
     *
     * @param value The character to append.
     * @return This writer instance.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public Writer append(final char value) throws IOException {
        if (Character.compare(value, '\n') == 0) {
            newlineCount++;
        }

        if(withinLimit()) {
            buffer.append(value);
        }

        return this;
    }

    @Override
    public Writer append(CharSequence value) throws IOException {
        // Counting runs even after the limit is reached, so newlineCount keeps growing and the
        // buffer never reopens.
        value.chars().filter((c) -> Character.compare((char) c, '\n') == 0).forEach((c) -> newlineCount++);

        if(withinLimit()) {
            buffer.append(value);
        }
        return this;
    }

    @Override
    public Writer append(CharSequence value, int start, int end) throws IOException {
        value.subSequence(start, end).chars().filter((c) -> Character.compare((char) c, '\n') == 0).forEach((c) -> newlineCount++);

        if(withinLimit()) {
            buffer.append(value, start, end);
        }
        return this;
    }

    @Override
    public void flush() throws IOException {
        // Nothing possible here
    }

    /**
     * Nothing is released, so the writer stays usable after close.
     */
    @Override
    public void close() throws IOException {
        // Nothing possible here
    }

    /**
     * @return buffer contents
     */
    @Override
    public String toString() {
        return buffer.toString();
    }

    private boolean withinLimit() {
        return unlimited || newlineCount < limit;
    }

}
