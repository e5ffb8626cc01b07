/*
 * Holds one client certificate entry: the keystore file location, its password, the alias to use,
 * an optional separate key password and the URI path pattern the entry is mapped to. It can only
 * be declared inline inside another element, never at top level. It is a mutable bean whose
 * setters let code fill it outside the extension framework. toString hides both passwords, while
 * equals and hashCode compare all five fields, passwords included.
 */
package cz.evtelor.mule.ipm.api.http.parameter;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;

/**
 * Client keystore sub-parameter.
 *
 */
@Alias("client-keystore")
@TypeDsl(allowTopLevelDefinition = false, allowInlineDefinition = true)
public class ClientKeystore {

    /**
     * The file name of the client store.
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "path", description = "The file name of the client store. Can be relative, absolute or begin with 'classpath:'")
    @Path(type = PathModel.Type.FILE)
    private String path;

    /**
     * The password to the keystore.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Alias(value = "password", description = "The password to the keystore.")
    @Password
    private String password;

    /**
     * Certificate alias in the keystore.
     */
    @Parameter
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(value = "alias", description = "Certificate alias in the keystore.")
    private String alias;

    /**
     * The password for the key. Can be omitted so the password attribute is used instead.
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "key-password", description = "The password for the key. Can be omitted so the password attribute is used instead.")
    @Password
    private String keyPassword;

    /**
     * URI path pattern mapping for this client.
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias(value = "mapping", description = "URI path pattern mapping for this client.")
    private String mapping;

    /**
     * Returned exactly as configured, whether relative, absolute or starting with classpath:,
     * because this class does not resolve it.
     */
    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    /**
     * Null when the parameter is left out; the parameter description says the keystore password is
     * then used for the key, but this class does not apply that fallback itself.
     */
    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(final String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Unlike path and alias, mapping does not accept expressions, so it is always the literal
     * configured pattern.
     */
    public String getMapping() {
        return mapping;
    }

    public void setMapping(final String mapping) {
        this.mapping = mapping;
    }

    /**
     * Both passwords print as a fixed mask whether they are set or null, so a logged instance
     * shows neither their value nor whether they are present.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ClientKeystore [path=");
        builder.append(path);
        builder.append(", password=");
        builder.append("*****");
        builder.append(", alias=");
        builder.append(alias);
        builder.append(", keyPassword=");
        builder.append("*****");
        builder.append(", mapping=");
        builder.append(mapping);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Uses the same five fields as equals, so equal keystores hash alike; a field added to one
     * method has to be added to the other too.
     */
    @Override
    public int hashCode() {
        return Objects.hash(alias, keyPassword, mapping, password, path);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class comparison keeps equality symmetric if a subclass adds fields of its
        // own.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ClientKeystore other = (ClientKeystore) obj;
        // Every field is compared with Objects.equals, so two nulls count as equal, for example
        // two entries that both leave keyPassword out.
        return Objects.equals(alias, other.alias) && Objects.equals(keyPassword, other.keyPassword)
               && Objects.equals(mapping, other.mapping) && Objects.equals(password, other.password)
               && Objects.equals(path, other.path);
    }

}
