// Stand-in for the Mule SDK annotation of the same name (the SDK API is not served): marks an
// extension class with the lowest Mule runtime version it declares to need.
package org.mule.sdk.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MinMuleVersion {

    /**
     * @return the lowest runtime version, e.g. "4.6.0".
     */
    String value();
}
