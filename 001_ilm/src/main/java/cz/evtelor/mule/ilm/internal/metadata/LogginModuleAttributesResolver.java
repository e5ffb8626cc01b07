package cz.evtelor.mule.ilm.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

/**
 * Output type of the operations returning log attributes: any Java object, since each logging
 * target returns its own attributes class.
 */
public class LogginModuleAttributesResolver extends OutputStaticTypeResolver {

	private static final MetadataType ANY = BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build();

	@Override
	public String getCategoryName() {
		return "LoggingModuleAttributes";
	}

	@Override
	public String getResolverName() {
		return "LoggingModuleAttributesResolver";
	}

	@Override
	public MetadataType getStaticMetadata() {
		return ANY;
	}
}
