/*
 * Stand-in for the location the Mule runtime hands an operation (ComponentLocation): the path of
 * a processor in a flow of the application, e.g. "api-flow/processors/0".
 */
package cz.evtelor.stubs.host;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;

/** The index-th processor of a flow. */
public class HostComponentLocation implements ComponentLocation {

  private final String flowName;
  private final int index;

  public HostComponentLocation(String flowName, int index) {
    this.flowName = flowName;
    this.index = index;
  }

  @Override
  public String getLocation() {
    return flowName + "/processors/" + index;
  }

  @Override
  public String getRootContainerName() {
    return flowName;
  }

  @Override
  public Optional<String> getFileName() {
    return Optional.empty();
  }

  @Override
  public Optional<Integer> getLineInFile() {
    return Optional.empty();
  }

  @Override
  public List<LocationPart> getParts() {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public TypedComponentIdentifier getComponentIdentifier() {
    throw new UnsupportedOperationException("Not used by the hosted modules");
  }

  @Override
  public String toString() {
    return getLocation();
  }
}
