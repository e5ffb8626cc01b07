/*
 * Identifies the holder of a borrowed license by component name, component version and application
 * name, and records the creation time as the borrow time. Equality and hashing use only the three
 * names, so two borrows by the same component compare equal whatever their timestamps; only
 * toString includes the time.
 */
package cz.evtelor.mule.license.manager.internal;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

/**
 * Borrower metadata information for a Mule component using a license.
 * Whenever a Mule component requests a license borrow for itself, this metadata
 * information must be supplied to license manager.
 * 
 *
 */
public class BorrowerMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String componentName;
	private String componentVersion;
	private String applicationName;
	private Instant borrowedAt;

	public BorrowerMetadata(String flowName, String componentVersion,
			String applicationName) {
		super();
		this.componentName = flowName;
		this.componentVersion = componentVersion;
		this.applicationName = applicationName;
		// The borrow time is the moment this object is built, and it is the value the used-license
		// listing prints.
		this.borrowedAt = Instant.now();
	}

	public String getComponentName() {
		return componentName;
	}

	public String getComponentVersion() {
		return componentVersion;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public Instant getBorrowedAt() {
		return borrowedAt;
	}

	/**
	 * borrowedAt is left out, matching equals, so metadata built again later for the same
	 * component lands in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(applicationName, componentName, componentVersion);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check rather than instanceof keeps equals symmetric if a subclass adds
		// fields.
		if (getClass() != obj.getClass())
			return false;
		BorrowerMetadata other = (BorrowerMetadata) obj;
		return Objects.equals(applicationName, other.applicationName)
				&& Objects.equals(componentName, other.componentName)
				&& Objects.equals(componentVersion, other.componentVersion);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BorrowerMetadata [");
		sb.append("componentName=");
		sb.append(componentName);
		sb.append(", componentVersion=");
		sb.append(componentVersion);
		sb.append(", applicationName=");
		sb.append(applicationName);
		sb.append(", borrowedAt=");
		sb.append(borrowedAt);
		sb.append("]");
		return sb.toString();
	}

}
