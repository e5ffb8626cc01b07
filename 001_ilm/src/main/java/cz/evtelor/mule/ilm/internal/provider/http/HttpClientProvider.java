/*
 * Provides HTTP connections that send log payloads to an endpoint. Connections reuse an HTTP
 * client held in the injected connection manager and keyed per application and config. connect
 * finds or builds that client, starts it and wraps it in an inner connection. The connection's
 * send builds a request for each call from the endpoint config and connection parameters, then
 * adds proxy routing, credentials, headers and an optionally gzipped body, executes the request
 * and turns the response into logging attributes. disconnect stops the client and drops it from
 * the manager when stop reports true, so the next connect builds a new one.
 */
package cz.evtelor.mule.ilm.internal.provider.http;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;
import cz.evtelor.mule.ilm.api.http.HttpHeader;
import cz.evtelor.mule.ilm.api.http.HttpLoggingModuleAttributes;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ilm.api.http.proxy.HttpProxyConfig;
import cz.evtelor.mule.ilm.internal.config.HttpLoggingConfig;
import cz.evtelor.mule.ilm.internal.config.LoggingConfig;
import cz.evtelor.mule.ilm.internal.parameter.HttpRequestConnectionParameters;
import cz.evtelor.mule.ilm.internal.provider.DisabledConnection;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.UnavailableConnection;
import cz.evtelor.mule.ilm.internal.vo.ValueWrapper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.connectivity.NoConnectivityTest;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects as HTTP client to an HTTP endpoint. All reusable HTTP parts are centralized in this provider + params of connection to HTTP (HTTP version,
 * SSL params etc.)
 */
@Alias("http")
public class HttpClientProvider implements CachedConnectionProvider<LoggingConnection<ShareableHttpClient, HttpLoggingConfig>>, Disposable,
        Initialisable, NoConnectivityTest {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientProvider.class);

    /**
     * Connection id pattern of class name, host, port and path; the # number format prints the
     * port without grouping, so host h, port 8080 and path "/" give
     * "...HttpClientConnection|h:8080|/|" rather than "8,080".
     */
    private static final String keyFormat = "{0}|{1}:{2,number,#}|{3}|";
    /**
     * Platform default charset, used for the text/plain fallback content type when the config sets
     * no Content-Type header.
     */
    private static final Charset charset = Charset.defaultCharset();
    /**
     * Path used in the id of disabled and unavailable connections, which have no endpoint config
     * to take a path from.
     */
    private static final String rootPath = "/";

    /**
     * Shares HTTP clients between provider instances.
     */
    @Inject
    private HttpClientConnectionManager<ShareableHttpClient> connectionManager;

    /**
     * Supplies the application id that prefixes the key for the shared client.
     */
    @Inject
    private MuleContext muleContext;
    /**
     * Builds the default TLS context in initialise when HTTPS is chosen and no context is
     * configured.
     */
    private final TlsContextFactoryBuilder tlsContextFactoryBuilder = TlsContextFactory.builder();
    /**
     * Name of the owning config, injected by the runtime; it forms part of the shared-client key
     * and appears in log and error messages.
     */
    @RefName
    private String configName;
    /**
     * Host, port, protocol, timeouts and the disabled and ignore-errors switches read throughout
     * the provider.
     */
    @ParameterGroup(name = "Connection")
    private HttpRequestConnectionParameters connectionParams;
    /**
     * Security configuration
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @DisplayName("Authentication")
    @Placement(tab = "TLS")
    @Alias("tlsContext")
    private TlsContextFactory tlsContext;
    /**
     * Set to true to disable trust check on the SSL endpoint. A trust store configured in the TLS
     * context keeps its certificate and host checks.
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Placement(tab = "TLS")
    @Summary("Set to true to disable trust check on the SSL endpoint.")
    @Alias("trust-all")
    private boolean trustAll;
    /**
     * HTTP proxy settings
     */
    @Parameter
    @Optional
    @Summary("Reusable configuration element for outbound connections through a proxy")
    @Placement(tab = "Proxy")
    @Alias("proxy-config")
    private HttpProxyConfig proxyConfig;
    /**
     * Request HTTP authentication settings
     */
    @Parameter
    @Optional
    @Placement(tab = "TLS")
    @Alias("authentication")
    private HttpRequestAuthentication authentication;

    /**
     * Connection holding the shared HTTP client and the endpoint config.
     */
    private class HttpClientConnection implements LoggingConnection {
        /**
         * Client shared with other connections of the same key; set to null by disconnect once
         * stop reports true.
         */
        private ShareableHttpClient client;
        /**
         * Endpoint config sent by the config component
         */
        private HttpLoggingConfig config;

        /**
         * The endpoint config is not set here; setConfiguration must be called before send or
         * getConnectionId, because both read it.
         */
        HttpClientConnection(final ShareableHttpClient client) {
            this.client = client;
        }

        /**
         * The raw Map and the raw LoggingConnection types cause unchecked warnings, which are
         * suppressed here.
         */
        @SuppressWarnings("unchecked")
        @Override
        public LoggingModuleAttributes send(final TypedValue value, final LoggingConfig config, final Map attrs) throws GenericLoggingException {
            // Only an HTTP endpoint config can be sent; any other config type ends in the
            // ILM_SND_002 error at the bottom.
            if (config instanceof HttpLoggingConfig) {
                final HttpLoggingConfig httpConf = (HttpLoggingConfig) config;
                try {
                    // Method and URI come from the endpoint config together with the connection
                    // parameters.
                    final HttpEntityEnclosingRequestBase req = HttpProviderSupport.createRequest(httpConf, connectionParams);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Built URI: {} {}", req.getMethod(), req.getURI().toString());
                    }
                    // Decided per request because the non-proxy host list is matched against this
                    // request's target host.
                    final boolean proxied = useProxy(req.getURI(), proxyConfig);
                    logger.debug("Call through http proxy? {}", proxied);

                    // Builds a new context for each call, so timeout, proxy, credentials and auth
                    // cache apply only to this request and do not change the shared client.
                    final HttpClientContext httpCtx = HttpClientContext.create();
                    final RequestConfig.Builder cfgBuilder = RequestConfig.custom();
                    // Only the connect timeout is set here, taken from the socket properties of
                    // the connection parameters.
                    cfgBuilder.setConnectTimeout(connectionParams.getClientSocketProperties().getConnectionTimeout());
                    if (proxied) {
                        // The proxy is always reached with the plain HTTP scheme, whatever the
                        // target scheme.
                        final HttpHost proxyHost = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), HttpConstants.Protocol.HTTP.getScheme());
                        logger.debug("Setting http proxy {}", proxyHost);
                        cfgBuilder.setProxy(proxyHost);
                    }
                    httpCtx.setRequestConfig(cfgBuilder.build());
                    // Headers with a blank value are skipped; setHeader replaces any earlier
                    // header of the same name, so among duplicates the last non-blank one wins.
                    httpConf.getHeaders().forEach(h -> {
                        if (StringUtils.isNotBlank(h.getValue())) {
                            logger.debug("Adding request header {}:{}", h.getKey(), h.getValue());
                            req.setHeader(new BasicHeader(h.getKey(), h.getValue()));
                        }
                    });

                    // One credentials provider holds both proxy and target credentials, each under
                    // its own host scope, so the client picks the right pair for each challenge.
                    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    if (proxyConfig != null && proxyConfig.getUsername() != null) {
                        final HttpHost scopeHost = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort(), HttpConstants.Protocol.HTTP.getScheme());
                        // An NTLM proxy config gets NT credentials carrying its domain, with no
                        // workstation name; every other proxy config uses username and password.
                        if (proxyConfig instanceof HttpProxyConfig.HttpNtlmProxyConfig) {
                            final HttpProxyConfig.HttpNtlmProxyConfig ntlmCfg = (HttpProxyConfig.HttpNtlmProxyConfig) proxyConfig;
                            credentialsProvider.setCredentials(new AuthScope(scopeHost),
                                    new NTCredentials(ntlmCfg.getUsername(), ntlmCfg.getPassword(), null, ntlmCfg.getNtlmDomain()));
                        } else {
                            credentialsProvider.setCredentials(new AuthScope(scopeHost),
                                    new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
                        }
                    }

                    if (authentication != null) {
                        // Scope is built from the request URI's host, port and scheme, so
                        // credentials are offered only to this target.
                        final HttpHost scopeHost = new HttpHost(req.getURI().getHost(), req.getURI().getPort(), req.getURI().getScheme());
                        credentialsProvider.setCredentials(new AuthScope(scopeHost), HttpProviderSupport.createCredentials(authentication));

                        final AuthCache authCache = new BasicAuthCache();
                        // Putting the scheme into the auth cache makes the client send credentials
                        // on the first request, with no wait for a challenge; without preemptive
                        // auth the cache stays empty.
                        if (authentication.isPreemptive()) {
                            final AuthScheme authScheme = HttpProviderSupport.createAuthScheme(authentication);
                            logger.debug("Auth preemptively with scheme {} to target {}", authScheme, scopeHost);
                            authCache.put(scopeHost, authScheme);
                        }
                        httpCtx.setAuthCache(authCache);
                    }

                    httpCtx.setCredentialsProvider(credentialsProvider);

                    // by design CloseableHttpResponse must be closed to be reusable
                    CloseableHttpResponse resp = null;
                    try {
                        // Compression follows the config stored on this connection through
                        // setConfiguration, not the config passed to this call.
                        final boolean useCompression = this.config.isAllowGzip();
                        // The wrapped value is turned into bytes and back into a string, both with
                        // the default charset; its content type comes from the config headers, and
                        // a value ContentType cannot parse ends in ILM_SND_001.
                        final StringEntity payload = new StringEntity(new String(((ValueWrapper) value.getValue()).asBytes(Charset.defaultCharset())),
                                resolveContentType(httpConf.getHeaders()));
                        // The gzip entity compresses the body as it is written; Content-Encoding
                        // tells the server to inflate it.
                        if (useCompression) {
                            // send gzip'd payload, so set the header
                            req.setHeader("Content-Encoding", "gzip");
                            req.setEntity(new GzipCompressingEntity(payload));
                        } else {
                            req.setEntity(payload);
                        }
                        // Logs the full payload at info level, together with the request line and
                        // the proxy decision.
                        if (logger.isInfoEnabled()) {
                            logger.info("HTTP sending: {} over http proxy {}: {}", req.getRequestLine(), proxied, (value.getValue()));
                        }
                        // Executes on the shared client, but with this call's context, so the
                        // per-request proxy and credentials take effect.
                        resp = client.execute(req, httpCtx);

                        final StatusLine sl = resp.getStatusLine();
                        if (logger.isInfoEnabled()) {
                            logger.info("HTTP response status: {}", sl);
                        }
                        // A response without a body yields a null entity; EntityUtils.consume
                        // accepts null, so the code further down needs no extra branch.
                        final HttpEntity entity = resp.getEntity();
                        // The whole response body is read into memory before status validation, so
                        // the returned attributes carry it (empty for a response without a body). The
                        // entity is consumed afterwards to release the stream.
                        final byte[] responseBody = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                        // The debug output decodes the body with the default charset, whatever the
                        // response declares.
                        if (logger.isDebugEnabled()) {
                            logger.debug("HTTP response entity from remote: {}", new String(responseBody));
                        }
                        // Reading the body has already drained the stream; consume makes sure it
                        // is closed before the status check, which may throw.
                        EntityUtils.consume(entity);
                        // success status codes
                        new SuccessStatusCodeValidator(httpConf.getSuccessHttpStatuCodes()).validate(req, resp);
                        // The reported length is the request value's byte length, or 0 when it is
                        // unknown, and response headers with repeated names keep each value.
                        return new HttpLoggingModuleAttributes(sl.getStatusCode(), sl.getReasonPhrase(), toMultiMap(resp.getAllHeaders()),
                                value.getByteLength().orElse(0L), responseBody);
                    } finally {
                        // Closing the response releases the underlying connection for reuse; a
                        // close failure is ignored, so the returned result or the original
                        // exception stands.
                        if (resp != null) {
                            try {
                                resp.close();
                            } catch (final IOException e) {
                                // ignore
                            }
                        }
                    }
                } catch (final SocketTimeoutException e) {
                    // A socket timeout gets its own error code, ILM_SND_003, apart from other send
                    // failures.
                    throw new cz.evtelor.mule.ilm.api.exception.ProcessingException(LoggingErrorCode.ILM_SND_003,
                            MessageFormat.format("Read timeout occurred while sending http request to {0}: {1}", "http",
                                    e.getLocalizedMessage()),
                            e);
                } catch (final Exception e) {
                    // Any other exception raised in the try, including a failed status check or a
                    // bad content type, is wrapped as ILM_SND_001 with the cause kept.
                    throw new cz.evtelor.mule.ilm.api.exception.ProcessingException(LoggingErrorCode.ILM_SND_001,
                            MessageFormat.format("Failed to send log to {0}: {1}", "http", e.getLocalizedMessage()),
                            e);
                }
            } else {
                throw new cz.evtelor.mule.ilm.api.exception.ProcessingException(LoggingErrorCode.ILM_SND_002,
                        MessageFormat.format("Bad config class {0} (must be instance of {1}) for provider {2}", config.getClass().getName(),
                                HttpLoggingConfig.class.getName(), "http"));
            }
        }

        public void setClient(final ShareableHttpClient client) {
            this.client = client;
        }

        public ShareableHttpClient getClient() {
            return this.client;
        }

        @Override
        public String getConnectionId() {
            // Id uses the provider's host and port with this connection's endpoint path, so it
            // needs the config to be set.
            return HttpClientProvider.this.buildConnectionId(config.getPath());
        }

        public void setConfig(final HttpLoggingConfig config) {
            this.config = config;
        }

        public HttpLoggingConfig getConfig() {
            return this.config;
        }

        @Override
        public LoggingConfig getConfiguration() {
            return getConfig();
        }

        @Override
        public void setConfiguration(final LoggingConfig config) {
            // The cast throws ClassCastException for a non-HTTP config, so only HTTP configs can
            // be stored here.
            setConfig((HttpLoggingConfig) config);
        }

        @Override
        public Object getConnection() {
            return getClient();
        }

        @Override
        public void setConnection(final Object connection) {
            // Used by disconnect to clear the client after it has been stopped.
            setClient((ShareableHttpClient) connection);
        }
    }

    @Override
    public LoggingConnection<ShareableHttpClient, HttpLoggingConfig> connect() throws ConnectionException {
        // A disabled connection is returned without building or looking up any client.
        if (connectionParams.isDisabled()) {
            return new DisabledConnection<>(buildConnectionId(rootPath));
        }
        try {
            // Key is application id plus config name, so every provider instance of the same
            // config in one application shares one client.
            final java.util.Optional<ShareableHttpClient> client = connectionManager.lookup(connectionKey());
            final ShareableHttpClient shareableClient;
            if (client.isPresent()) {
                shareableClient = client.get();
                logger.debug("Returning already existing http client: {}", shareableClient);
            } else {
                shareableClient = new ShareableHttpClient(HttpProviderSupport.createHttpClient(this));
                // Reconnect true lets a new client replace one registered under the same key
                // rather than failing.
                connectionManager.put(connectionKey(), shareableClient, true);
                logger.debug("Created a new http client: {}", shareableClient);
            }
            // start is called on every connect, for a reused client as well as a new one;
            // disconnect calls stop in turn.
            shareableClient.start();
            return new HttpClientConnection(shareableClient);
        } catch (final Exception e) {
            // With ignore-errors set, a failure to build the client yields an unavailable
            // connection instead of an error, so the flow keeps running without sending.
            if (!connectionParams.isIgnoreConnectionErrors()) {
                throw new cz.evtelor.mule.ilm.api.exception.ConnectionException(LoggingErrorCode.ILM_CON_001,
                        "Could not acquire connection (build http client): " + e.getLocalizedMessage(), e);
            } else {
                return new UnavailableConnection<>(buildConnectionId(rootPath));
            }
        }
    }

    @Override
    public void disconnect(final LoggingConnection<ShareableHttpClient, HttpLoggingConfig> connection)
    {
        // Unavailable connections hold no client, so there is nothing to stop or remove.
        if (connection instanceof UnavailableConnection) {
            return;
        }
        final ShareableHttpClient client = connection.getConnection();
        if (client != null) {
            try {
                // Only when stop returns true is the client cleared and dropped from the manager;
                // otherwise it stays registered for other connections.
                if (client.stop()) {
                    // the stopped client is not reused
                    connection.setConnection(null);
                    // a next connect() creates a new client
                    final ShareableHttpClient removedClient = connectionManager.remove(connectionKey());
                    logger.debug("Removed shareable http client from connection manager pool: {}", removedClient);
                }
            } catch (final Exception e) {
                // Stop failures are only logged, so disconnect never throws to the runtime.
                logger.warn("Error while stoppping HTTP client", e);
            }
        }
    }

    @Override
    public ConnectionValidationResult validate(final LoggingConnection<ShareableHttpClient, HttpLoggingConfig> connection)
    {
        // Always reports success, because the provider is marked as having no connectivity test.
        return ConnectionValidationResult.success();
    }

    /**
     * Called by Mule runtime to dispose this provider instance.
     */
    @Override
    public void dispose() {
        // Nothing is released here; shared clients stay in the connection manager until disconnect
        // removes them or the manager is disposed.
        logger.info("Closing HttpClient provider for config {}", configName);
        logger.info("Closing HttpClient provider for config {} done", configName);
    }

    /**
     * Called by Mule runtime to initialize this provider instance.
     */
    @Override
    public void initialise() throws InitialisationException {
        logger.info("Initializing HttpClient provider for config {}", configName);
        final HttpConstants.Protocol proto = connectionParams.getProtocol();
        // A TLS context with plain HTTP is a configuration error raised as ILM_ANY_005 before any
        // client is built.
        if (proto.equals(HttpConstants.Protocol.HTTP) && tlsContext != null) {
            throw new InitializationException(LoggingErrorCode.ILM_ANY_005,
                    MessageFormat.format("Failed to instantiate connection provider for config {0} "
                            + "tlsContext cannot be configured with protocol HTTP, "
                            + "when using tls:context you must set attribute protocol HTTPS", configName));
        }
        // HTTPS without a configured context gets a default one; the builder is initialised first
        // so that buildDefault can use it.
        if (proto.equals(HttpConstants.Protocol.HTTPS) && tlsContext == null) {
            // ensure tls/SSL has the necessary defaults
            LifecycleUtils.initialiseIfNeeded(tlsContextFactoryBuilder);
            tlsContext = tlsContextFactoryBuilder.buildDefault();
        }
        // Runs for a configured context and for the default one built above, so the client factory
        // always gets an initialised context.
        if (tlsContext != null) {
            LifecycleUtils.initialiseIfNeeded(tlsContext);
        }
        logger.info("Initializing HttpClient provider for config {} done", configName);
    }

    private ContentType resolveContentType(final List<HttpHeader> headers) {
        // Header names match without regard to case, and only the first Content-Type header
        // counts.
        final java.util.Optional<HttpHeader> contentType = headers.stream().filter(h -> h.getKey().equalsIgnoreCase("Content-Type"))
                .findFirst();
        if (contentType.isPresent()) {
            return ContentType.parse(contentType.get().getValue());
        } else {
            // Fallback is text/plain with the platform default charset, for example text/plain;
            // charset=UTF-8 when that is the default.
            return ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), charset);
        }
    }

    /**
     * Decides whether this request goes through the proxy; a missing proxy config means a direct
     * call.
     */
    private boolean useProxy(final URI target, final HttpProxyConfig proxyConfig) {
        if (proxyConfig == null) {
            return false;
        }
        if (StringUtils.isNotBlank(proxyConfig.getNonProxyHosts())) {
            final String targetHost = target.getHost();
            // The list is split on commas without trimming, and each entry must equal the whole
            // target host, ignoring case, so "a.local,b.local" excludes host B.LOCAL but not
            // sub.b.local.
            boolean excluded = Stream.of(proxyConfig.getNonProxyHosts().split(",")).parallel()
                    .anyMatch(nonProxyHost -> nonProxyHost.equalsIgnoreCase(targetHost));
            if (excluded) {
                logger.info("Excluding host {} from the call thru web proxy.", targetHost);
            }
            // With a non-proxy list present, every host not on it is proxied.
            return !excluded;
        }
        // Without a non-proxy list, the proxy is used only when it has a non-blank host.
        return proxyConfig != null && StringUtils.isNotBlank(proxyConfig.getHost());
    }

    /**
     * Key under which the shared client is stored in the manager, e.g. application id app1 and
     * config logCfg give "app1_logCfg".
     */
    private String connectionKey() {
        return muleContext.getId() + "_" + configName;
    }

    /**
     * Exposes settings to code that receives this provider, such as the client factory called from
     * connect.
     */
    public HttpRequestConnectionParameters getConnectionParams() {
        return connectionParams;
    }

    public TlsContextFactory getTlsContext() {
        return tlsContext;
    }

    public HttpProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public HttpRequestAuthentication getAuthentication() {
        return authentication;
    }

    public boolean isTrustAll() {
        return trustAll;
    }

    private String buildConnectionId(final String path)
    {
        // Class name, host and port come from this provider; only the path varies between
        // connections.
        return MessageFormat.format(keyFormat, HttpClientConnection.class.getName(), connectionParams.getHost(),
                connectionParams.getPort(), path);
    }

    private MultiMap<String, String> toMultiMap(final Header[] headers)
    {
        final MultiMap<String, String> map = new MultiMap<>();
        // A response without headers gives the shared empty multimap instead of the new one made
        // above.
        if (headers == null) {
            return MultiMap.emptyMultiMap();
        }
        // MultiMap keeps several values per name, so repeated headers such as Set-Cookie are not
        // lost.
        Arrays.stream(headers).forEach(h -> map.put(h.getName(), h.getValue()));
        return map;
    }
}
