/*
 * Stand-in for the Mule runtime's HTTP service, client side only (002's HTTP proxy): each client
 * sends through Apache HttpClient 4.5 with the configured TLS context, socket options, outbound
 * proxy and connection pool, and per request the response timeout, redirects and authentication.
 * A read timeout is reported as a TimeoutException and a connection the peer closed without an
 * answer as an IOException saying "Remotely closed", as the runtime's client reports them.
 */
package cz.evtelor.stubs.host;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthentication.HttpNtlmAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

/** Makes HTTP clients; no server side. */
public class HostHttpService implements HttpService {

  /** Set by the client itself from the entity; a copy from the caller would clash with it. */
  private static final List<String> ENTITY_HEADERS = Arrays.asList("content-length", "transfer-encoding");

  @Override
  public String getName() {
    return "HTTP service (host stand-in)";
  }

  @Override
  public HttpServerFactory getServerFactory() {
    // Throws in this stub, whereas the runtime's HTTP service gives a factory that makes HTTP
    // servers.
    throw new UnsupportedOperationException("The host stand-in has no HTTP server");
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return Client::new;
  }

  /** One configured client: a connection pool, sending each request on a worker thread. */
  static final class Client implements HttpClient {

    private final HttpClientConfiguration config;
    private CloseableHttpClient client;
    private ExecutorService workers;

    Client(HttpClientConfiguration config) {
      this.config = config;
    }

    @Override
    public synchronized void start() {
      TcpClientSocketProperties socket = config.getClientSocketProperties();
      SocketConfig.Builder socketConfig = SocketConfig.custom();
      if (socket != null) {
        socketConfig.setSoTimeout(orZero(socket.getClientTimeout())).setSoKeepAlive(Boolean.TRUE.equals(socket.getKeepAlive()))
            .setTcpNoDelay(!Boolean.FALSE.equals(socket.getSendTcpNoDelay()))
            .setSoLinger(socket.getLinger() == null ? -1 : socket.getLinger())
            .setSndBufSize(orZero(socket.getSendBufferSize())).setRcvBufSize(orZero(socket.getReceiveBufferSize()));
      }
      PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(RegistryBuilder
          .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE)
          .register("https", tlsSockets(config.getTlsContextFactory())).build());
      int max = config.getMaxConnections() > 0 ? config.getMaxConnections() : Integer.MAX_VALUE;
      pool.setMaxTotal(max);
      pool.setDefaultMaxPerRoute(max);
      pool.setDefaultSocketConfig(socketConfig.build());
      // the proxied bodies pass as they are: no cookies, decompression or retries of the client's own
      HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(pool).disableCookieManagement()
          .disableContentCompression().disableAutomaticRetries();
      if (!config.isUsePersistentConnections()) {
        builder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
      } else if (config.getConnectionIdleTimeout() > 0) {
        builder.setKeepAliveStrategy((response, context) -> config.getConnectionIdleTimeout());
      }
      ProxyConfig proxy = config.getProxyConfig();
      if (proxy != null) {
        builder.setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(proxy.getHost(), proxy.getPort())) {
          @Override
          protected HttpHost determineProxy(HttpHost target, org.apache.http.HttpRequest request, HttpContext context) {
            return isNonProxyHost(proxy.getNonProxyHosts(), target.getHostName()) ? null : new HttpHost(proxy.getHost(), proxy.getPort());
          }
        });
      }
      client = builder.build();
      workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, config.getName());
        thread.setDaemon(true);
        return thread;
      });
    }

    private static int orZero(Integer value) {
      return value == null ? 0 : value;
    }

    private static SSLConnectionSocketFactory tlsSockets(TlsContextFactory tls) {
      if (tls == null) {
        return SSLConnectionSocketFactory.getSocketFactory();
      }
      try {
        boolean insecure = tls.getTrustStoreConfiguration() != null && tls.getTrustStoreConfiguration().isInsecure();
        return new SSLConnectionSocketFactory(tls.createSslContext(), tls.getEnabledProtocols(), tls.getEnabledCipherSuites(),
            insecure ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Cannot create the TLS context", e);
      }
    }

    /** Hosts separated by ',' or '|', each a name or a '*' pattern such as {@code *.local}. */
    private static boolean isNonProxyHost(String nonProxyHosts, String host) {
      return nonProxyHosts != null && Arrays.stream(nonProxyHosts.split("[,|]")).map(String::trim)
          .anyMatch(pattern -> host.matches(pattern.replace(".", "\\.").replace("*", ".*")));
    }

    @Override
    public synchronized void stop() {
      if (client != null) {
        workers.shutdownNow();
        try {
          client.close();
        } catch (IOException e) {
          // closing the pool only
        }
        client = null;
      }
    }

    @Override
    public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, int responseTimeout, boolean followRedirects,
        HttpAuthentication authentication) {
      CompletableFuture<HttpResponse> response = new CompletableFuture<>();
      workers.execute(() -> {
        try {
          response.complete(send(request, responseTimeout, followRedirects, authentication));
        } catch (Exception e) {
          response.completeExceptionally(e);
        }
      });
      return response;
    }

    /** A response timeout of zero or less waits as long as the socket's own timeout. */
    @Override
    public HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpAuthentication authentication)
        throws IOException, TimeoutException {
      RequestBuilder outbound = RequestBuilder.create(request.getMethod());
      try {
        URIBuilder uri = new URIBuilder(request.getUri());
        request.getQueryParams().entryList().forEach(param -> uri.addParameter(param.getKey(), param.getValue()));
        outbound.setUri(uri.build());
      } catch (URISyntaxException e) {
        throw new IOException(e);
      }
      request.getHeaders().entryList().stream().filter(header -> !ENTITY_HEADERS.contains(header.getKey().toLowerCase()))
          .forEach(header -> outbound.addHeader(header.getKey(), header.getValue()));
      org.mule.runtime.http.api.domain.entity.HttpEntity entity = request.getEntity();
      if (entity != null && !(entity instanceof EmptyHttpEntity)) {
        // a body whose stream can be reset is kept whole, to be sent again as an authentication challenge asks
        InputStream content = entity.getContent();
        long length = entity.getLength().orElse(-1L);
        AbstractHttpEntity body = content.markSupported() ? new ByteArrayEntity(content.readAllBytes())
            : new InputStreamEntity(content, length);
        body.setChunked(entity.isStreaming() && length < 0);
        outbound.setEntity(body);
      }
      RequestConfig.Builder requestConfig = RequestConfig.custom().setRedirectsEnabled(followRedirects)
          .setSocketTimeout(responseTimeout > 0 ? responseTimeout : -1);
      TcpClientSocketProperties socket = config.getClientSocketProperties();
      if (socket != null && socket.getConnectionTimeout() != null) {
        requestConfig.setConnectTimeout(socket.getConnectionTimeout());
      }
      HttpClientContext context = HttpClientContext.create();
      context.setCredentialsProvider(new BasicCredentialsProvider());
      ProxyConfig proxy = config.getProxyConfig();
      if (proxy != null && proxy.getUsername() != null) {
        context.getCredentialsProvider().setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
            new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
      }
      if (authentication != null) {
        HttpHost target = URIUtils.extractHost(outbound.getUri());
        context.getCredentialsProvider().setCredentials(new AuthScope(target), authentication instanceof HttpNtlmAuthentication
            ? new NTCredentials(authentication.getUsername(), authentication.getPassword(),
                ((HttpNtlmAuthentication) authentication).getWorkstation(), ((HttpNtlmAuthentication) authentication).getDomain())
            : new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword()));
        requestConfig.setTargetPreferredAuthSchemes(List.of(authentication.getType().name()));
        if (authentication.isPreemptive() && authentication.getType() == HttpAuthenticationType.BASIC) {
          context.setAuthCache(new BasicAuthCache());
          context.getAuthCache().put(target, new BasicScheme());
        }
      }
      context.setRequestConfig(requestConfig.build());
      try {
        return toResponse(client.execute(outbound.build(), context));
      } catch (SocketTimeoutException e) {
        throw (TimeoutException) new TimeoutException("Timeout exceeded waiting for " + request.getUri() + ": " + e.getMessage())
            .initCause(e);
      } catch (NoHttpResponseException | ConnectionClosedException e) {
        throw new IOException("Remotely closed: " + e.getMessage(), e);
      } catch (SocketException e) {
        throw "Connection reset".equals(e.getMessage()) ? new IOException("Remotely closed: " + e.getMessage(), e) : e;
      }
    }

    /** The body is read whole, or with streaming on, handed on as the connection's stream. */
    private HttpResponse toResponse(CloseableHttpResponse response) throws IOException {
      HttpResponseBuilder builder = HttpResponse.builder().statusCode(response.getStatusLine().getStatusCode())
          .reasonPhrase(response.getStatusLine().getReasonPhrase());
      for (Header header : response.getAllHeaders()) {
        builder.addHeader(header.getName(), header.getValue());
      }
      org.apache.http.HttpEntity entity = response.getEntity();
      if (entity == null) {
        response.close();
      } else if (config.isStreaming()) {
        InputStream content = entity.getContent();
        builder.entity(new InputStreamHttpEntity(config.getResponseBufferSize() > 0
            ? new BufferedInputStream(content, config.getResponseBufferSize()) : content,
            entity.getContentLength() < 0 ? null : entity.getContentLength()));
      } else {
        try (response) {
          builder.entity(new ByteArrayHttpEntity(EntityUtils.toByteArray(entity)));
        }
      }
      return builder.build();
    }
  }
}
