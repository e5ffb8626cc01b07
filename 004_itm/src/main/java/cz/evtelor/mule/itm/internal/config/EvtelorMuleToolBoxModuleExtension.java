package cz.evtelor.mule.itm.internal.config;

import cz.evtelor.mule.itm.api.ToolBoxModuleConstants;
import cz.evtelor.mule.itm.api.error.ToolBoxModuleError;
import cz.evtelor.mule.itm.api.exception.CounterException;
import cz.evtelor.mule.itm.api.exception.GenericToolBoxException;
import cz.evtelor.mule.itm.api.exception.InitializationException;
import cz.evtelor.mule.itm.api.exception.ProcessingException;
import cz.evtelor.mule.itm.api.util.ToolBoxModuleUtils;
import cz.evtelor.mule.itm.internal.function.ModuleFunctions;
import cz.evtelor.mule.itm.internal.operation.SoapSupportOperation;
import cz.evtelor.mule.itm.internal.operation.SpringTransactionScope;
import cz.evtelor.mule.itm.internal.operation.XmlSupportOperation;

import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.ExpressionFunctions;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Import;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.MinMuleVersion;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This class represents an extension configuration, values set in this class are commonly used across the whole extension code.
 *
 * <p>
 * Connection providers and message sources which are common for every extension configuration could also be set in this class.
 *
 */
@Xml(prefix = "itm", namespace = "http://www.toolbox-vendor.example/schema/mule/toolbox")
@Extension(name = "Integration Eye Tool Box Module", vendor = "Example Vendor")
@ExpressionFunctions(ModuleFunctions.class)
@MinMuleVersion("4.6.0")
@JavaVersionSupport({ JavaVersion.JAVA_11, JavaVersion.JAVA_17 })
@ErrorTypes(ToolBoxModuleError.class)
@Export(classes = { ToolBoxModuleUtils.class, GenericToolBoxException.class, ProcessingException.class,
        CounterException.class, InitializationException.class, ToolBoxModuleConstants.class })
@Operations({ SoapSupportOperation.class, XmlSupportOperation.class, SpringTransactionScope.class })
@Configurations({ FileCounterConfig.class, CacheConfig.class, RateLimitConfiguration.class })
@Import(type = HttpResponseAttributes.class)
public class EvtelorMuleToolBoxModuleExtension {
}
