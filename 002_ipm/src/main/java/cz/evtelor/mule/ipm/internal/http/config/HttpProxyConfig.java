/*
 * Holds one HTTP proxy configuration and, in initialise, turns its parameters into runtime
 * objects. These are a cookie manager when cookies are enabled, a trust store holder that loads
 * its file on first use, one key store mapping per configured client keystore, and an
 * HttpClientConnectionManager built on the injected HttpService. HttpProxyOperation reads
 * everything through the getters and uses the connection manager to get one client per
 * configuration name and request path. The derived fields are null or empty until initialise has
 * run, and dispose hands the connection manager to its own dispose.
 */
package cz.evtelor.mule.ipm.internal.http.config;

import cz.evtelor.mule.ipm.api.http.parameter.ClientKeystore;
import cz.evtelor.mule.ipm.api.http.proxy.ViaHttpProxyConfig;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.internal.http.HttpClientConnectionManager;
import cz.evtelor.mule.ipm.internal.http.operation.HttpProxyOperation;
import cz.evtelor.mule.ipm.internal.http.parameter.KeyStoreHolder;
import cz.evtelor.mule.ipm.internal.http.parameter.KeyStoreMappingHolder;
import cz.evtelor.mule.ipm.internal.http.parameter.SslProtocolValueProvider;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.http.api.HttpService;

/**
 * Configuration of the HTTP proxy: how its client connects to the address requests are forwarded
 * to.
 */
@Operations(HttpProxyOperation.class)
@Configuration(name = "http-proxy-config")
public class HttpProxyConfig implements Initialisable, Disposable {

	@Inject
	private HttpService httpService;

	/**
	 * The configuration's name in the application; HttpProxyOperation prefixes its client keys
	 * with it, so two configurations never share a client.
	 */
	@RefName
	private String configName;

	@Parameter
	@Optional
	@NullSafe
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias("tcp-client-socket-properties")
	private TcpClientSocketProperties socketProperties;

	@Parameter
	@Optional(defaultValue = "true")
	@Alias("follow-redirects")
	private boolean followRedirects;

	@Parameter
	@Optional(defaultValue = "false")
	@Alias("enable-cookies")
	private boolean cookiesEnabled;

	/**
	 * Null when no proxy element is given.
	 */
	@Parameter
	@Optional
	@Alias("proxy-config")
	private ViaHttpProxyConfig proxyConfig;

	@Parameter
	@Optional(defaultValue = "-1")
	@Placement(tab = "Advanced")
	@Alias("max-connections")
	private int maxConnections;

	@Parameter
	@Optional(defaultValue = "true")
	@Placement(tab = "Advanced")
	@Alias("use-persistent-connections")
	private boolean persistentConnections;

	@Parameter
	@Optional(defaultValue = "30000")
	@Placement(tab = "Advanced")
	@Alias("connection-idle-timeout")
	private Integer connectionIdleTimeout;

	@Parameter
	@Optional(defaultValue = "false")
	@Placement(tab = "Advanced")
	@Alias("stream-response")
	private boolean streaming;

	@Parameter
	@Optional(defaultValue = "-1")
	@Placement(tab = "Advanced")
	@Alias("response-buffer-size")
	private int responseBufferSize;

	@Parameter
	@Optional(defaultValue = "false")
	@Placement(tab = "TLS")
	@Alias("insecure")
	private boolean insecure;

	@Parameter
	@Optional
	@Placement(tab = "TLS")
	@Alias("trust-store")
	private String trustStore;

	@Parameter
	@Optional
	@Password
	@Placement(tab = "TLS")
	@Alias("trust-store-password")
	private String trustStorePassword;

	@Parameter
	@Optional
	@OfValues(SslProtocolValueProvider.class)
	@Placement(tab = "TLS")
	@Alias("enabled-protocols")
	private String enabledProtocols;

	@Parameter
	@Optional
	@NullSafe
	@Placement(tab = "TLS")
	@Alias("client-keystores")
	private List<ClientKeystore> clientKeystores = Collections.emptyList();

	/**
	 * Derived state, built in initialise from the parameters above rather than set by the DSL.
	 */
	private CookieManager cookieManager;
	private KeyStoreHolder trustStoreHolder;
	private final List<KeyStoreMappingHolder> keyStoreMappings = new ArrayList<>();
	private HttpClientConnectionManager connectionManager;

	@Override
	public void initialise() {
		// A null store makes CookieManager use its default in-memory store. ACCEPT_ALL keeps
		// cookies from any host, and with cookies disabled the getter returns null.
		cookieManager = cookiesEnabled ? new CookieManager(null, CookiePolicy.ACCEPT_ALL) : null;
		// With no trust-store path there is no holder at all; the password alone is ignored. The
		// store file is not read until the holder is first used.
		trustStoreHolder = trustStore != null ? new KeyStoreHolder(trustStore, trustStorePassword) : null;
		// The mappings keep the order of the configured keystores. When key-password is omitted,
		// the store password is used for the key too: a keystore with password p and no key
		// password yields a mapping whose key password is also p.
		for (ClientKeystore keystore : clientKeystores) {
			keyStoreMappings.add(new KeyStoreMappingHolder(keystore.getPath(), keystore.getPassword(),
					keystore.getKeyPassword() != null ? keystore.getKeyPassword() : keystore.getPassword(),
					keystore.getAlias(), keystore.getMapping()));
		}
		// Created last, and only once per initialise. Every forwarded request of this
		// configuration gets its clients from this one manager.
		connectionManager = new HttpClientConnectionManager(httpService);
	}

	@Override
	public void dispose() {
		// Dispose may run when initialise never completed, so the manager can still be null.
		if (connectionManager != null) {
			connectionManager.dispose();
		}
	}

	public String getConfigName() {
		return configName;
	}

	public TcpClientSocketProperties getSocketProperties() {
		return socketProperties;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public boolean isCookiesEnabled() {
		return cookiesEnabled;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public ViaHttpProxyConfig getProxyConfig() {
		return proxyConfig;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public boolean isPersistentConnections() {
		return persistentConnections;
	}

	public Integer getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public int getResponseBufferSize() {
		return responseBufferSize;
	}

	public boolean isInsecure() {
		return insecure;
	}

	public String getEnabledProtocols() {
		return enabledProtocols;
	}

	/**
	 * @return the trust store, {@code null} when none is configured
	 */
	public KeyStoreHolder getTrustStoreHolder() {
		return trustStoreHolder;
	}

	/**
	 * @return the holder of the trust store's password: the trust store's own holder
	 */
	public KeyStoreHolder getTrustStorePasswordHolder() {
		return trustStoreHolder;
	}

	/**
	 * @return the client key stores, each with the request path pattern it serves, in order
	 */
	public List<KeyStoreMappingHolder> getKeyStoreMappings() {
		// The list is filled in initialise and returned as is, not as a copy.
		return keyStoreMappings;
	}

	public HttpClientConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
