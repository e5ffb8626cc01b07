package cz.evtelor.mule.security.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

/**
 * Output type resolver for the principal entity. Native Java Object used for type of principal
 * entity. It is incorporated to the operation {@link AuthenticationOperations#getPrincipal(AuthenticationHandler)}.
 *
 * @see AuthenticationOperations#getPrincipal(AuthenticationHandler)
 */
public class PrincipalOutputTypeResolver extends OutputStaticTypeResolver {

  /**
   * You need the {@link AnyType} if you want to refer to an output type
   * which could be anything, like `#[output application/java *]`.
   */
  private final static AnyType anyMetadataType = BaseTypeBuilder.create(
      MetadataFormat.JAVA).anyType().build();

  @Override
  public String getCategoryName() {
    // The category and resolver names identify this resolver in the extension metadata.
    return "Principals";
  }

  @Override
  public String getResolverName() {
    return "PrincipalEntityResolver";
  }

  /**
   * Always returns the one shared AnyType, so the principal output has no fixed structure and any
   * Java object stored as the principal is accepted.
   */
  @Override
  public MetadataType getStaticMetadata() {
    return anyMetadataType;
  }
}
