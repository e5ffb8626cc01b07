// Stand-in for the Mule SDK annotation of the same name (the SDK API is not served): marks an
// extension class with the Java versions it declares to run on.
package org.mule.sdk.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.sdk.api.meta.JavaVersion;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaVersionSupport {

    /**
     * @return the supported Java versions.
     */
    JavaVersion[] value();
}
