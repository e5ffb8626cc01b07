/*
 * Declares the security module for the Mule extension model; the class body is empty, and
 * everything is expressed through annotations. It binds the "ism" XML prefix and registers the
 * three configuration classes, the expression functions and the module's error types. The exported
 * classes let applications refer to the module's constants and exception types, and the exported
 * resources (Infinispan cache settings, Keycloak security settings and JGroups TCP settings) can
 * be loaded by the application. It imports the HTTP connector's response attributes type and
 * states the minimum Mule runtime and the Java versions it supports.
 */
package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.SecurityConstants;
import cz.evtelor.mule.security.api.error.SecurityModuleError;
import cz.evtelor.mule.security.api.exception.DuplicateAccountsFoundException;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.NotFoundException;
import cz.evtelor.mule.security.api.exception.OtpHandlerException;
import cz.evtelor.mule.security.api.exception.OtpInitializationException;
import cz.evtelor.mule.security.api.exception.UnauthorizedException;
import cz.evtelor.mule.security.internal.function.ModuleFunctions;

import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.ExpressionFunctions;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Import;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.MinMuleVersion;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This is the main class of an extension, is the entry point from which configurations, connection providers, operations
 * and sources are going to be declared.
 */
@Xml(prefix = "ism", namespace = "http://www.vendor.example/schema/mule/security")
@Extension(name = "Integration Eye Security Module", vendor = "Example Vendor Ltd.")
@Configurations({AuthenticationConfig.class, AuthorizationConfig.class, OtpConfig.class })
@ExpressionFunctions(ModuleFunctions.class)
@ErrorTypes(SecurityModuleError.class)
@Export(
    classes = {
      SecurityConstants.class,
      UnauthorizedException.class,
      DuplicateAccountsFoundException.class,
      GenericSecurityException.class,
      NotFoundException.class,
      OtpHandlerException.class,
      OtpInitializationException.class
    },
    resources = {
      "security-infinispan-cache-config.xml",
      "keycloak-security.xml",
      "ism-jgroups-tcp.xml"
    }
  )
@ExternalLibs({
  // These Spring and Spring Security libraries are declared as dependencies that the application
  // must supply; each range is open upwards from its lower bound.
  @ExternalLib(name = "Spring Core", coordinates = "org.springframework:spring-core:[5.3.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Spring Beans", coordinates = "org.springframework:spring-beans:[5.3.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Spring Context", coordinates = "org.springframework:spring-context:[5.3.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Spring Security Core", coordinates = "org.springframework.security:spring-security-core:[5.7.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Spring Security Config", coordinates = "org.springframework.security:spring-security-config:[5.7.0,)", type = ExternalLibraryType.DEPENDENCY),
  @ExternalLib(name = "Spring Security Web", coordinates = "org.springframework.security:spring-security-web:[5.7.0,)", type = ExternalLibraryType.DEPENDENCY),
})
@Import(type = HttpResponseAttributes.class)
@MinMuleVersion("4.6.0")
@JavaVersionSupport({ JavaVersion.JAVA_17, JavaVersion.JAVA_11 })
public class EvtelorMuleSecurityModuleExtension
{

}
