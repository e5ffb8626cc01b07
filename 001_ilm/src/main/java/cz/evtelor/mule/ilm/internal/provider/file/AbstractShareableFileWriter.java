/*
 * Base for file writers that several connections share: it holds the target path and optional
 * rolling policy, and counts users through start and stop. FileConnectionProvider calls start for
 * each connection it hands out and stop on disconnect, and removes the writer from its registry
 * once stop reports that no users remain.
 */
package cz.evtelor.mule.ilm.internal.provider.file;

import cz.evtelor.mule.ilm.api.file.RollingPolicy;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * File writer with a shared access counter.
 */
public abstract class AbstractShareableFileWriter implements FileWriter{

    /** Path to the written file. */
    protected final Path filename;

    /**
     * Starts at zero, so a new writer has no users until start is first called.
     */
    private final AtomicInteger usageCount    = new AtomicInteger();
    protected final RollingPolicy rollingPolicy;


    public AbstractShareableFileWriter(Path filename, RollingPolicy rollingPolicy) {
        this.filename = filename;
		this.rollingPolicy = rollingPolicy;
    }



    /**
     * Increase count of accessors.
     */
    public synchronized void start(){
        this.usageCount.incrementAndGet();
    }

    /**
     * Decreases count of accessors.
     *
     * @return True if there is no usage.
     */
    public synchronized boolean stop(){
        // Returns true only when this call brings the count to exactly zero, e.g. 1 -> 0; any
        // other result, including 0 -> -1, returns false.
        if (usageCount.decrementAndGet() == 0){
            return true;
        } else{
            return false;
        }
    }

    public synchronized Integer getUsageCount(){
        return this.usageCount.get();
    }


    @Override
    public Path getFilename() {
        return filename;
    }


    @Override
    public RollingPolicy getRollingPolicy() {
        return rollingPolicy;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ShareableFileWriter [filename=");
        builder.append(filename);
        builder.append(", rollingPolicy=");
        builder.append(rollingPolicy);
        builder.append("]");
        return builder.toString();
    }



}
