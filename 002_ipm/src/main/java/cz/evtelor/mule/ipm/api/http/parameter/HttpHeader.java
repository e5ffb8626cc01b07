/*
 * Holds one header as a key and a value set from the 'http-header' element. equals and hashCode
 * use both fields, so two headers with the same key but different values are distinct, and either
 * field may be null.
 */
package cz.evtelor.mule.ipm.api.http.parameter;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * One static HTTP header: its name and value.
 */
@Alias("http-header")
public class HttpHeader {

    @Parameter
    @Alias("key")
    private String key;

    @Parameter
    @Alias("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain HttpHeader.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final HttpHeader that = (HttpHeader) o;
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
