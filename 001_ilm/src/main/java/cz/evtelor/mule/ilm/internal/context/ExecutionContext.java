/*
 * Holds the state of one measured execution: its id and thread name, start and end instants with
 * their locations, named offsets, and the attributes of the last log operation. Named offsets are
 * kept in a ConcurrentHashMap keyed by name, so adding an offset with an existing name replaces
 * the old one. All other state is held in plain fields with no synchronization. The log operation
 * stores its attributes here after each call, and cleanup releases only the offsets and those
 * attributes.
 */
package cz.evtelor.mule.ilm.internal.context;

import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * One measured execution: its marks (start, end and named offsets) and the attributes of its last
 * log operation.
 */
public class ExecutionContext {

	private final String configName;

	/**
	 * ConcurrentHashMap rejects null keys and values, so putOffset throws NullPointerException for
	 * an offset with a null name, and getOffset does the same for a null name.
	 */
	private final Map<String, DurationOffset> offsets = new ConcurrentHashMap<>();

	private String id;

	private String threadName;

	private Instant startTime;

	private Instant endTime;

	private ComponentLocation startLocation;

	private ComponentLocation endLocation;

	private LoggingModuleAttributes lastLogAttributes;

	public ExecutionContext(String configName) {
		this.configName = configName;
	}

	public String getConfigName() {
		return configName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public Instant getStartTime() {
		return startTime;
	}

	public void setStartTime(Instant startTime) {
		this.startTime = startTime;
	}

	public Instant getEndTime() {
		return endTime;
	}

	public void setEndTime(Instant endTime) {
		this.endTime = endTime;
	}

	public ComponentLocation getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(ComponentLocation startLocation) {
		this.startLocation = startLocation;
	}

	public ComponentLocation getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(ComponentLocation endLocation) {
		this.endLocation = endLocation;
	}

	/** Adds or replaces the offset of the same name. */
	public void putOffset(DurationOffset offset) {
		offsets.put(offset.getName(), offset);
	}

	/** @return the offset of that name, or null */
	public DurationOffset getOffset(String name) {
		return offsets.get(name);
	}

	public LoggingModuleAttributes getLastLogAttributes() {
		return lastLogAttributes;
	}

	public void setLastLogAttributes(LoggingModuleAttributes lastLogAttributes) {
		this.lastLogAttributes = lastLogAttributes;
	}

	/** Drops what the execution holds once it has expired. */
	public void cleanup() {
		offsets.clear();
		// The id, times and locations keep their values, so toString still shows them after
		// cleanup.
		lastLogAttributes = null;
	}

	@Override
	public String toString() {
		return "ExecutionContext [configName=" + configName + ", id=" + id + ", startTime=" + startTime + ", endTime="
				+ endTime + ", offsets=" + offsets.keySet() + "]";
	}
}
