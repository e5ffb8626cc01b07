package cz.evtelor.mule.itm.internal.error;

import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class GenericErrorTypeProvider implements ErrorTypeProvider {

  /**
   * Returns the {@link Set} of {@link ErrorTypeDefinition errors} that this extension can potentially generate.
   *
   * @return a {@link Set} of {@link ErrorTypeDefinition}
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // A LinkedHashSet keeps insertion order, so the types are listed in the order added below, and
    // the returned view cannot be modified by callers.
    Set<ErrorTypeDefinition> errors = new LinkedHashSet<>();
    errors.add(ToolBoxModuleError.GENERIC_ERROR);
    errors.add(ToolBoxModuleError.INITIALIZATION);
    errors.add(ToolBoxModuleError.PROCESSING);
    errors.add(ToolBoxModuleError.COUNTER_ERROR);
    errors.add(ToolBoxModuleError.CACHE_NOT_FOUND);
    errors.add(ToolBoxModuleError.CACHE_ERROR);
    
    return Collections.unmodifiableSet(errors);
  }
  
}
