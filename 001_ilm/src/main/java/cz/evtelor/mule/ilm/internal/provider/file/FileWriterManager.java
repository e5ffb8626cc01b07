package cz.evtelor.mule.ilm.internal.provider.file;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer manager for stored shareable file writers. The shareable file writers
 * are identified by the combination of id of mule context and name of
 * parameterized configuration.
 * 
 */
public class FileWriterManager implements Disposable{
    /**
     * Map describing shareable file writers. Each entry is a writer key and
     * shareable file writer.
     */
    private final Map<String, AbstractShareableFileWriter> writers;

    /**
     * The map is concurrent, yet every access method is also synchronized on the manager, so
     * lookup, the checks in put, and remove each run as one step.
     */
    private final static Logger logger = LoggerFactory.getLogger(FileWriterManager.class);

    {
        writers = new ConcurrentHashMap<>();
    }

    @Override
    public void dispose() {
    	logger.info("Disposing File writer manager {} with {} writers inside", this, this.writers.size());
    	// This only drops the entries. Usage counts held by the writers are left unchanged.
    	this.writers.clear();
    }

    /**
     * Returns a shareable file writer for the key. If there is no such
     * shareable file writer, an empty Optional will be returned.
     *
     * @param key Key.
     * @return Shareable file writer or empty.
     */
    public synchronized Optional<AbstractShareableFileWriter> lookup(String key) {
        return Optional.ofNullable(writers.get(key));
    }

    /**
     * Puts a shareable file writer to a map using a provider key. If replace is false
     * and there is a shareable file writer at key, an exception will be thrown. The same rule
     * applies if there is another key pointing to the file used by the new shareable file writer.
     *
     * @param key Provider configuration's key.
     * @param writer Shareable file writer.
     * @param replace True if replace.
     * @return If it is replacing existing shareable file writer, it will return old
     * shareable file writer, otherwise null.
     */
    public synchronized AbstractShareableFileWriter put(String key, AbstractShareableFileWriter writer, boolean replace){
        // With replace false, an existing key is rejected. With true, the entry for this key is
        // overwritten.
        if (writers.containsKey(key) && !replace) {
			throw new IllegalArgumentException(
					MessageFormat.format("There is an ShareableFileWriter available for {0} already.", key));
		}
        // Lets find all keys pointing to same file as the new writer.
    	List<Map.Entry<String, AbstractShareableFileWriter>> duplicateWriters = writers.entrySet().parallelStream()
    			.filter(w -> w.getValue().getFilename().equals(writer.getFilename()) && !w.getKey().equals(key)).collect(Collectors.toList());
    	
    	// A file already used by another key is rejected even when replace is true.
    	if (!duplicateWriters.isEmpty()) {
    		throw new IllegalArgumentException(MessageFormat.format(
    				"There are some ShareableFileWriters pointing to the same file as for config {0} and this is not acceptable, check your config! List of conflicting configs: {1}",
    				key, duplicateWriters.stream().map(w -> w.getKey()).collect(Collectors.joining(","))));
    		
    	}

        // Returns the previous writer for this key, or null.
        return writers.put(key, writer);
    }

    /**
     * Removes shareable file writer identified by the provider key.
     *
     * @param key Provider key
     * @return Removed shareable file writer. Null if it didn't exists.
     */
    public synchronized AbstractShareableFileWriter remove(String key){
        // Returns null for an unknown key.
        return writers.remove(key);
    }
}
