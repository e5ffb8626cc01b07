package cz.evtelor.mule.itm.internal.component;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.CounterException;
import cz.evtelor.mule.itm.api.util.ToolBoxModuleUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import javax.inject.Inject;

import org.mule.runtime.api.lock.LockFactory;

/**
 * This class is storage for file offsets.
 */
public class OffsetFileStore {

    /**
     * Lock factory.
     */
    @Inject
    private LockFactory lockFactory;

    /**
     * Write offset to file.
     *
     * @param file file
     * @param data data
     */
    public void write(final Path file, final String data) {
        // The file must already exist: without CREATE, TRUNCATE_EXISTING fails on a missing file
        // and that is reported as ITM_CNT_002.
        withKeyLock(file.toString(), key -> {
            try {
                Files.write(file, data.getBytes("utf-8"), StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                // The lock helper needs a produced value; a write has none to return.
                return null;
            } catch (final Exception e) {
                throw new CounterException(ToolBoxModuleErrorCode.ITM_CNT_002,
                        MessageFormat.format("Failed to write offset to file {0}! {1}", file.toString(),
                                e.getLocalizedMessage()),
                        e);
            }
        });
    }

    /**
     * Read offset from file. 
     *
     * @param file file
     * @return offset
     */
    public String read(final Path file) {
        return withKeyLock(file.toString(), key -> {
            try {
                byte[] data = Files.readAllBytes(file);
                return new String(data);
            } catch (final Exception e) {
                throw new CounterException(ToolBoxModuleErrorCode.ITM_CNT_003,
                        MessageFormat.format("Failed to read offset from file {0}! {1}", file.toString(),
                                e.getLocalizedMessage()),
                        e);
            }

        });
    }

    /**
     * Increase and get offset.
     *
     * @param file file
     * @return offset incremented
     */
    public long incAndGet(final Path file) {
        return withKeyLock(file.toString(), key -> {
            try {
                // Read, parse and write all happen under one lock, so two callers on the same path
                // never get the same number.
                byte[] data = Files.readAllBytes(file);
                long offset = ToolBoxModuleUtils.parseOffset(new String(data));
                offset++;
                Files.write(file, Long.toString(offset).getBytes("utf-8"), StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                return offset;
            } catch (final Exception e) {
                // A parse failure from parseOffset is also caught here and rewrapped as
                // ITM_CNT_004, with the ITM_CNT_001 exception as cause.
                throw new CounterException(ToolBoxModuleErrorCode.ITM_CNT_004,
                        MessageFormat.format("Failed increment offset in file {0}! {1}", file.toString(),
                                e.getLocalizedMessage()),
                        e);
            }

        });
    }

    /**
     * Returns the result of the producer function with an exclusive lock on the given string key
     * (for both reading/writing producers).
     * This method is threadsafe and guarantees exclusive access to that namespaced file.
     *
     * @param key the string key where to return the value.
     * @param producer the function to produce the value.
     * @param <T> Type of the produced value.
     *
     * @return the result of the producer function.
     */
    private <T> T withKeyLock(final String key, final Function<String, T> producer) {
        // The key is the path text as given, so only callers that pass the same spelling of a path
        // share a lock.
        Lock lock = lockFactory.createLock(key);
        // The lock is taken before the try, so unlock only runs once the lock is held.
        lock.lock();
        try {
            return producer.apply(key);
        } finally {
            lock.unlock();
        }
    }

}
