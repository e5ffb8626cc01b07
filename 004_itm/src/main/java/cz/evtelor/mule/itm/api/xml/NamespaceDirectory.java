/*
 * Holds a list of namespace mappings that the Mule extension framework fills from a reusable
 * `namespace-directory` element. The element can be declared at top level in the app's XML but not
 * inline. The list starts empty and the field is final, so it is never reassigned and
 * `getNamespaces` does not return null.
 */
package cz.evtelor.mule.itm.api.xml;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * This class represents custom namespaces.
 */
@TypeDsl(allowInlineDefinition = false, allowTopLevelDefinition = true)
@Alias("namespace-directory")
public class NamespaceDirectory {

    /**
     * List of namespaces.
     */
    @Parameter
    @Optional
    @NullSafe
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    private final List<NamespaceMapping> namespaces = new ArrayList<NamespaceMapping>();

    /**
     * Getter.
     *
     * @return the namespaces
     */
    public List<NamespaceMapping> getNamespaces() {
        // Returns the field itself rather than a copy, so anything the caller adds or removes
        // changes this directory.
        return namespaces;
    }

}
