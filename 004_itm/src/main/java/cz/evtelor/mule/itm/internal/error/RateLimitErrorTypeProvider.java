package cz.evtelor.mule.itm.internal.error;

import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types for rate limiting, kept apart from GenericErrorTypeProvider; none of these three
 * appear in the generic set.
 */
public class RateLimitErrorTypeProvider implements ErrorTypeProvider {

  /**
   * Returns the {@link Set} of {@link ErrorTypeDefinition errors} that rate limiting
   * can potentially generate.
   *
   * @return a {@link Set} of {@link ErrorTypeDefinition}
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Insertion order is kept and the returned set is read-only, as in the generic provider.
    Set<ErrorTypeDefinition> errors = new LinkedHashSet<>();
    errors.add(ToolBoxModuleError.RATE_EXCEEDED);
    errors.add(ToolBoxModuleError.UNAVAILABLE);
    errors.add(ToolBoxModuleError.INVALID_CONFIGURATION);
    return Collections.unmodifiableSet(errors);
  }
  
}
