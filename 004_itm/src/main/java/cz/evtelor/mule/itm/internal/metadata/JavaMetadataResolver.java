/*
 * Static output resolver that declares the Java "any" type, so operations using it may return any
 * Java object with no fixed metadata shape.
 */
package cz.evtelor.mule.itm.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

public class JavaMetadataResolver extends OutputStaticTypeResolver {
    /**
     * Built once and shared, since this type never changes.
     */
    private static final AnyType ANY_TYPE = BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build();

    @Override
    public String getCategoryName() {
        return "JAVA";
    }

    @Override
    public MetadataType getStaticMetadata() {
        return ANY_TYPE;
    }
}
