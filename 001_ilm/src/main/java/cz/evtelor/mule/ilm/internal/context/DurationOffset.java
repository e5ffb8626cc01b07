/*
 * An immutable value that pairs a mark's name with the instant it was taken and the component
 * location where it was taken; ExecutionContext stores these keyed by name.
 */
package cz.evtelor.mule.ilm.internal.context;

import java.time.Instant;

import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * A named point in time of an execution, marked at a flow location.
 */
public class DurationOffset {

	private final String name;

	private final Instant offset;

	private final ComponentLocation location;

	public DurationOffset(String name, Instant offset, ComponentLocation location) {
		this.name = name;
		this.offset = offset;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public Instant getOffset() {
		return offset;
	}

	public ComponentLocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		// The location is not included.
		return "DurationOffset [name=" + name + ", offset=" + offset + "]";
	}
}
