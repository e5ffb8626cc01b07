/*
 * Declares the logging module to the Mule SDK and holds no code of its own. Its annotations carry
 * the whole declaration: the "ilm" XML prefix, a minimum runtime of 4.6.0, support for Java 8, 11
 * and 17, the four global configuration types, subtype mappings for polymorphic parameters,
 * expression functions from ModuleFunctions, and the LoggingModuleError error types. The exported
 * classes (utilities, exceptions, PayloadValidator and ValueEscaper) become visible to the
 * application's classloader. Custom validator or escaper classes named in a configuration
 * therefore need these interfaces to be exported.
 */
package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.api.PayloadValidator;
import cz.evtelor.mule.ilm.api.ValueEscaper;
import cz.evtelor.mule.ilm.api.error.LoggingModuleError;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.exception.PostProcessingException;
import cz.evtelor.mule.ilm.api.exception.ResponseValidatorException;
import cz.evtelor.mule.ilm.api.exception.ValidationException;
import cz.evtelor.mule.ilm.api.file.CharacterFileWriterFactory;
import cz.evtelor.mule.ilm.api.file.FileWriterFactory;
import cz.evtelor.mule.ilm.api.file.RollingPolicy;
import cz.evtelor.mule.ilm.api.file.SizeBasedRollingPolicy;
import cz.evtelor.mule.ilm.api.file.TimeBasedRollingPolicy;
import cz.evtelor.mule.ipm.api.http.authentication.BasicAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.DigestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.NtlmAuthentication;
import cz.evtelor.mule.ilm.api.http.proxy.DefaultNtlmProxyConfig;
import cz.evtelor.mule.ilm.api.http.proxy.DefaultProxyConfig;
import cz.evtelor.mule.ilm.api.http.proxy.HttpProxyConfig;
import cz.evtelor.mule.ilm.api.util.LoggingModuleUtils;
import cz.evtelor.mule.ilm.internal.function.ModuleFunctions;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.ExpressionFunctions;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.MinMuleVersion;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * Mule Logging Module extension.
 *
 */

@Xml(prefix = "ilm", namespace = "http://www.vendor.example/schema/mule/logging")
@Extension(name = "Integration Eye Logging Module", vendor = "Example Vendor")
@MinMuleVersion(value = "4.6.0")
@JavaVersionSupport(value = {JavaVersion.JAVA_17, JavaVersion.JAVA_11, JavaVersion.JAVA_8})
@Configurations({
    // Each listed class becomes its own global element that a flow can reference. The RabbitMQ and
    // HTTP configs both bind the same two operation classes and differ only in their connection
    // provider and parameters, so a new transport needs a new entry here.
    RabbitMQLoggingConfig.class,
    HttpLoggingConfig.class,
    FileLoggingConfig.class,
    DatabaseLoggingConfig.class
})
@SubTypesMapping({
    // Each mapping lets a parameter declared as the base type accept any of the listed
    // implementations in XML. An implementation left out of this list cannot be selected in a
    // configuration, even if it extends the base type.
    @SubTypeMapping(baseType = HttpRequestAuthentication.class, subTypes = { BasicAuthentication.class, DigestAuthentication.class, NtlmAuthentication.class }),
    @SubTypeMapping(baseType = HttpProxyConfig.class, subTypes = { DefaultProxyConfig.class, DefaultNtlmProxyConfig.class }),
    @SubTypeMapping(baseType = RollingPolicy.class, subTypes = { SizeBasedRollingPolicy.class, TimeBasedRollingPolicy.class }),
    @SubTypeMapping(baseType = FileWriterFactory.class, subTypes = { CharacterFileWriterFactory.class })
})
@ExpressionFunctions(value = {ModuleFunctions.class})
@ErrorTypes(value = LoggingModuleError.class)
@Export(
    classes = {
        LoggingModuleUtils.class,
        GenericLoggingException.class,
        InitializationException.class,
        ResponseValidatorException.class,
        ValidationException.class,
        PostProcessingException.class,
        PayloadValidator.class,
        ValueEscaper.class
    }
)
public class EvtelorMuleLoggingModuleExtension {
    // no code required - this class is marker for the module configuration
}
