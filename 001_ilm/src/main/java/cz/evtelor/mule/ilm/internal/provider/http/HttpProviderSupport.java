/*
 * Builds the Apache HttpClient pieces that an HTTP logging provider needs, using its connection
 * parameters and logging config. createHttpClient assembles a pooled client. It registers a plain
 * socket factory for http and adds an https factory only when a TLS context is present. It then
 * sets up the pool through createSocketConfig, followed by the client-level timeouts, cookie and
 * redirect options. createRequest turns the config into a PUT, POST or PATCH with a full URI.
 * createCredentials and createAuthScheme map one authentication object to a matching credentials
 * and scheme pair, so both should be given the same object.
 */
package cz.evtelor.mule.ilm.internal.provider.http;

import cz.evtelor.mule.ipm.api.http.authentication.BasicAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.DigestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.authentication.NtlmAuthentication;
import cz.evtelor.mule.ilm.api.http.tcp.TcpSocketProperties;
import cz.evtelor.mule.ilm.internal.config.HttpLoggingConfig;
import cz.evtelor.mule.ilm.internal.parameter.HttpRequestConnectionParameters;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpProviderSupport {

	private static final Logger logger = LoggerFactory.getLogger(HttpProviderSupport.class);
	
	private HttpProviderSupport() {}
	
	/**
	 * Creates the sockets configuration from TCP socket properties.
	 * 
	 * @param connectionParams Current connection params
	 * @return Socket configuration
	 */
	static SocketConfig createSocketConfig(final HttpRequestConnectionParameters connectionParams) {
		// Called by createHttpClient to become the pool's default socket config, so these values
		// apply to every connection the pool opens.
		TcpSocketProperties clientSocketProperties = connectionParams.getClientSocketProperties();
		SocketConfig.Builder builder = SocketConfig.custom();
		
		// A null property is skipped and keeps the SocketConfig default, while the three boolean
		// flags below are applied on every call.
		if (clientSocketProperties.getClientTimeout() != null) {
			builder.setSoTimeout(clientSocketProperties.getClientTimeout());
		}
		if (clientSocketProperties.getLinger() != null) {
			builder.setSoLinger(clientSocketProperties.getLinger());
		}
		if (clientSocketProperties.getReceiveBufferSize() != null) {
			builder.setRcvBufSize(clientSocketProperties.getReceiveBufferSize());
		}
		if (clientSocketProperties.getSendBufferSize() != null) {
			builder.setSndBufSize(clientSocketProperties.getSendBufferSize());
		}
		
		builder.setSoReuseAddress(clientSocketProperties.isReuseAddress())
			.setSoKeepAlive(clientSocketProperties.isKeepAlive())
			.setTcpNoDelay(clientSocketProperties.isSendTcpNoDelay());
		
		return builder.build();
	}
	
	/**
	 * Basic and Digest share plain username/password credentials, and NTLM adds workstation and
	 * domain. The checks run in the same order as in createAuthScheme, so one authentication
	 * object yields a consistent credentials and scheme pair. A null argument fails every
	 * instanceof test and ends in the IllegalStateException.
	 */
	static Credentials createCredentials(final HttpRequestAuthentication authentication) {
		if (authentication instanceof BasicAuthentication) {
			return new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword());
		}
		if (authentication instanceof DigestAuthentication) {
			return new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword());
		}
		if (authentication instanceof NtlmAuthentication) {
			NtlmAuthentication ntlmAuthentication = (NtlmAuthentication) authentication;
			return new NTCredentials(ntlmAuthentication.getUsername(), ntlmAuthentication.getPassword(), 
					ntlmAuthentication.getWorkstation(), ntlmAuthentication.getDomain());
		}
		throw new IllegalStateException("Could not determine security scheme! Only supported is BASIC, DIGEST and NTLM.");
	}
	
	/**
	 * Returns a new scheme object on each call. Null or any other authentication type throws the
	 * same IllegalStateException as createCredentials.
	 */
	static AuthScheme createAuthScheme(final HttpRequestAuthentication authentication) {
		if (authentication instanceof BasicAuthentication) {
			return new BasicScheme();
		}
		if (authentication instanceof DigestAuthentication) {
			return new DigestScheme();
		}
		if (authentication instanceof NtlmAuthentication) {
			return new NTLMScheme();
		}
		throw new IllegalStateException("Could not determine security scheme! Only supported is BASIC, DIGEST and NTLM.");
	}
	
	/**
	 * Creates the HTTP request message.
	 * 
	 * @param config Current HTTP logger config
	 * @param connectionParams Current connection params
	 * @return Http request entity with URI set
	 */
	static HttpEntityEnclosingRequestBase createRequest(final HttpLoggingConfig config, final HttpRequestConnectionParameters connectionParams) throws URISyntaxException {
		URIBuilder builder = new URIBuilder();
		builder.setScheme(connectionParams.getProtocol().getScheme())
			.setHost(connectionParams.getHost())
			.setPort(connectionParams.getPort())
			.setPath(config.getPath());
		
		if (!config.getQueryParams().isEmpty()) {
			// addParameter appends, so parameters keep the config's order and a repeated key
			// becomes a repeated query parameter rather than replacing the earlier one.
			config.getQueryParams().forEach(param -> builder.addParameter(param.getKey(), param.getValue()));
		}
		URI uri = builder.build();
		
		// Only methods that carry a body are accepted, because the return type is an
		// entity-enclosing request. Any other method value reaches the default branch and throws.
		switch (config.getMethod()) {
			case PUT:
				return new HttpPut(uri);
			case POST:
				return new HttpPost(uri);
			case PATCH:
				return new HttpPatch(uri);
			default:
				throw new IllegalArgumentException(MessageFormat.format("Unsupported HTTP method! [{0}]", config.getMethod()));
		}
	}
	
	/**
	 * Method to create a new {@link CloseableHttpClient}. 
	 * 
	 * @return createdHttpClient CloseableHttpClient
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws KeyManagementException 
	 */
	static CloseableHttpClient createHttpClient(final HttpClientProvider clientProvider) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
		HttpRequestConnectionParameters connectionParams;
		/** Register the Plain connection factory for HTTP protocol */
		builder.register("http", PlainConnectionSocketFactory.getSocketFactory());
		
		/** Only if TLS is configured, register the HTTPS scheme */
		TlsContextFactory tlsContext = clientProvider.getTlsContext();
		// Without a TLS context no https factory is registered, so the pool has no socket factory
		// for https targets and only plain http can be reached.
		if (tlsContext != null) {
			final SSLContext sslContext;
			/**
			 * In case that trust all certificates was set, then use different SSLContextBuilder instance than default,
			 * unless the TLS context configures its own trust store, whose certificate and host checks are kept.
			 */
			final boolean trustAll = clientProvider.isTrustAll() && !tlsContext.isTrustStoreConfigured();
			// Example: trust-all enabled with no trust store in the TLS context gives true, which
			// means an accept-every-chain strategy and the no-op hostname verifier. Trust-all
			// enabled with a trust store configured gives false, so the TLS context's own
			// SSLContext and the default hostname verifier are used.
			if (trustAll) {
				final SSLContextBuilder sslCtxBuilder = SSLContextBuilder.create();
				logger.debug("Setting trust to all certificates");
				sslCtxBuilder.loadTrustMaterial(new TrustStrategy() {

					@Override
					public boolean isTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {
						return true;
					}
				});
				sslContext = sslCtxBuilder.build();
			} else {
				sslContext = tlsContext.createSslContext();
			}
			
			/** Combination of TlsContext + protocol version + trust all certificates */
			SSLConnectionSocketFactory sslConSocketFactory = new SSLConnectionSocketFactory(
					sslContext,  
					tlsContext.getEnabledProtocols(), 
					null, 
					/**
					 * In case that trust all certificates applies, then use the NOOP Host Name Verifier!
					 */
					trustAll
						? NoopHostnameVerifier.INSTANCE
								: SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			// The factory above passes null for cipher suites, leaving them to the SSLContext
			// defaults, and takes its protocol list from the TLS context. The same instance is
			// given to the builder and registered for https.
			httpClientBuilder.setSSLSocketFactory(sslConSocketFactory);
			/** Register TLS scheme */
			builder.register("https", sslConSocketFactory);
		}
		/** Connection parameters */
		connectionParams = clientProvider.getConnectionParams();
		
		/** Create PoolingHttpClientConnectionManager */
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(builder.build());
		/** 1st the Socket config */
		connManager.setDefaultSocketConfig(createSocketConfig(connectionParams));
		/** 2nd max total connections */
		connManager.setMaxTotal(connectionParams.getMaxConnections());
		/** 3rd set Max per route property */
		connManager.setDefaultMaxPerRoute(connectionParams.getMaxConnectionsPerRoute());
		httpClientBuilder.setConnectionManager(connManager);
		// Not shared, so closing the built client also shuts down this pool.
		// ShareableHttpClient.stop depends on this when it closes its delegate.
		httpClientBuilder.setConnectionManagerShared(false);
		// Time to live is optional and skipped when null. The idle timeout below is unboxed
		// without a null check, so it must be set. For example, 30000 evicts pooled connections
		// idle for more than 30 seconds.
		if (connectionParams.getConnectionTimeToLive() != null) {
			httpClientBuilder.setConnectionTimeToLive(connectionParams.getConnectionTimeToLive().intValue(), TimeUnit.MILLISECONDS);
		}
		/** Configure the pooled connection eviction policy */
		httpClientBuilder.evictIdleConnections(connectionParams.getConnectionIdleTimeout().intValue(), TimeUnit.MILLISECONDS);
		/** Disable cookie management unless cookies are enabled */
		if (!connectionParams.isEnableCookies()) {
			httpClientBuilder.disableCookieManagement();
		}
		/** Disable redirect handling unless redirects are followed */
		if (!connectionParams.isFollowRedirects()) {
			httpClientBuilder.disableRedirectHandling();
		}
		
		// Each call builds an independent client with its own connection pool and its own
		// idle-connection evictor.
		return httpClientBuilder.build();
	}
}
