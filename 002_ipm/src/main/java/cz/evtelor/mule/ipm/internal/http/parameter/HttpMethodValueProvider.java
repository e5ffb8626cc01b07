/*
 * Supplies the selectable values for the method parameter of HttpRequestParameter.
 */
package cz.evtelor.mule.ipm.internal.http.parameter;

import java.util.Arrays;
import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;
import org.mule.runtime.http.api.HttpConstants;

/**
 *  Provider for HTTP method values.
 *
 */
public class HttpMethodValueProvider implements ValueProvider {

    @Override
    public Set<Value> resolve() throws ValueResolvingException {

        // Maps each HttpConstants.Method enum constant to its name, such as GET or POST, so the
        // list follows whatever that enum defines.
        return ValueBuilder.getValuesFor(Arrays.stream(HttpConstants.Method.values()).map(x -> x.name()));
    }
}
