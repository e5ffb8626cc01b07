/*
 * Declares the module to the Mule SDK under the XML prefix "ipm". It registers four
 * configurations, failover, HTTP proxy, TCP proxy and TCP listener, and each brings its own
 * operations or sources; CircuitBreaker is the only operation registered at extension level.
 * ModuleFunctions supplies expression functions, and ProxyModuleError defines the error types
 * operations raise. The exported classes are the exceptions, attributes and payload wrappers that
 * applications may see. The HTTP and socket attribute types are imported: HttpProxyOperation reads
 * HttpRequestAttributes and TcpSocketListener emits ImmutableSocketAttributes. The module needs
 * Mule 4.6.0 or later and declares Java 11 and 17.
 */
package cz.evtelor.mule.ipm.internal.config;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.error.ProxyModuleError;
import cz.evtelor.mule.ipm.api.exception.CircuitOpenException;
import cz.evtelor.mule.ipm.api.exception.ConnectionException;
import cz.evtelor.mule.ipm.api.exception.GenericProxyException;
import cz.evtelor.mule.ipm.api.exception.InitializationException;
import cz.evtelor.mule.ipm.api.exception.MaxConnectionsExhaustedException;
import cz.evtelor.mule.ipm.api.exception.NoHostAvailableException;
import cz.evtelor.mule.ipm.api.exception.ProcessingException;
import cz.evtelor.mule.ipm.api.exception.ReadTimeoutException;
import cz.evtelor.mule.ipm.api.failover.CircuitBreakerAttributes;
import cz.evtelor.mule.ipm.api.failover.FailoverHost;
import cz.evtelor.mule.ipm.api.failover.FailoverManager;
import cz.evtelor.mule.ipm.api.failover.FailoverTestingStrategy;
import cz.evtelor.mule.ipm.api.failover.manager.DefaultFailoverManager;
import cz.evtelor.mule.ipm.api.failover.strategy.PingTestingStrategy;
import cz.evtelor.mule.ipm.api.http.ProxyHttpResponseAttributes;
import cz.evtelor.mule.ipm.api.http.authentication.BasicAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.DigestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.NtlmAuthentication;
import cz.evtelor.mule.ipm.api.tcp.InboundSocketWrapper;
import cz.evtelor.mule.ipm.api.tcp.OutboundSocketWrapper;
import cz.evtelor.mule.ipm.internal.failover.config.FailoverConfig;
import cz.evtelor.mule.ipm.internal.failover.operation.CircuitBreaker;
import cz.evtelor.mule.ipm.internal.function.ModuleFunctions;
import cz.evtelor.mule.ipm.internal.http.config.HttpProxyConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpListenerConfig;
import cz.evtelor.mule.ipm.internal.socket.tcp.config.TcpProxyConfig;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.socket.api.ImmutableSocketAttributes;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.ExpressionFunctions;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Import;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.MinMuleVersion;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * Mule Proxy Module extension: failover and circuit breaker, HTTP proxy, TCP proxy and TCP listener.
 */
@Xml(prefix = "ipm", namespace = "http://www.vendor.example/schema/mule/proxy")
@Extension(name = "Integration Eye Proxy Module", vendor = "Example Vendor")
@MinMuleVersion("4.6.0")
@JavaVersionSupport({ JavaVersion.JAVA_17, JavaVersion.JAVA_11 })
@Configurations({ FailoverConfig.class, HttpProxyConfig.class, TcpProxyConfig.class, TcpListenerConfig.class })
@Operations({ CircuitBreaker.class })
@SubTypesMapping({
    // Each mapping lists the only implementations the DSL offers for a polymorphic parameter. An
    // authentication can be basic, digest or NTLM, the failover testing strategy can only be the
    // ping strategy, and the failover manager can only be the default manager. A new
    // implementation is not selectable until it is added here.
    @SubTypeMapping(baseType = HttpRequestAuthentication.class, subTypes = { BasicAuthentication.class, DigestAuthentication.class, NtlmAuthentication.class }),
    @SubTypeMapping(baseType = FailoverTestingStrategy.class, subTypes = { PingTestingStrategy.class }),
    @SubTypeMapping(baseType = FailoverManager.class, subTypes = { DefaultFailoverManager.class })
})
@ExpressionFunctions(ModuleFunctions.class)
@ErrorTypes(ProxyModuleError.class)
@Export(classes = { ProxyErrorCode.class, GenericProxyException.class, CircuitOpenException.class,
        ConnectionException.class, InitializationException.class, MaxConnectionsExhaustedException.class,
        NoHostAvailableException.class, ProcessingException.class, ReadTimeoutException.class, FailoverHost.class,
        CircuitBreakerAttributes.class, ProxyHttpResponseAttributes.class, InboundSocketWrapper.class, OutboundSocketWrapper.class })
@Import(type = ImmutableSocketAttributes.class)
@Import(type = HttpRequestAttributes.class)
public class EvtelorMuleProxyModuleExtension {
}
