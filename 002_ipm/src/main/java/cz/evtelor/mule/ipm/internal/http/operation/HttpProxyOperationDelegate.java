/*
 * Sends one proxied HTTP request through a Mule HTTP client and reports the outcome to a Mule
 * completion callback. execute calls buildRequest, which sets the method, query parameters,
 * headers, cookies and a body entity. The body entity is chosen by payload kind and by the
 * streaming and send-body modes. When the send finishes, the response becomes a Result with
 * ProxyHttpResponseAttributes, or the failure is retried or mapped to an error code. The client is
 * stopped after each completion. Separately, buildClientConfiguration and resolveUri prepare the
 * client settings, the TLS material for a request path and the target URI that execute later
 * receives.
 */
package cz.evtelor.mule.ipm.internal.http.operation;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.ProcessingException;
import cz.evtelor.mule.ipm.api.exception.ReadTimeoutException;
import cz.evtelor.mule.ipm.api.http.HttpSendBodyMode;
import cz.evtelor.mule.ipm.api.http.HttpStreamingType;
import cz.evtelor.mule.ipm.api.http.ProxyHttpResponseAttributes;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.parameter.UriParameters;
import cz.evtelor.mule.ipm.api.http.proxy.ViaHttpProxyConfig;
import cz.evtelor.mule.ipm.api.tcp.TcpClientSocketProperties;
import cz.evtelor.mule.ipm.internal.http.HttpExtensionClient;
import cz.evtelor.mule.ipm.internal.http.OffsetCursorProviderWrapper;
import cz.evtelor.mule.ipm.internal.http.config.HttpProxyConfig;
import cz.evtelor.mule.ipm.internal.http.parameter.ExclusiveHttpHeaders;
import cz.evtelor.mule.ipm.internal.http.parameter.HttpRequestParameter;
import cz.evtelor.mule.ipm.internal.http.parameter.KeyStoreMappingHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.CreateException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class which executes actual HTTP request.
 *
 */
public class HttpProxyOperationDelegate {

  /**
   * Filled in by resolveUri when the address URI has no explicit port and its scheme is not https.
   */
  private static final int DEFAULT_HTTP_PORT = 80;
  /**
   * Filled in by resolveUri when the address URI has no explicit port and its scheme is https, in
   * any letter case.
   */
  private static final int DEFAULT_HTTPS_PORT = 443;
  private static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpProxyOperationDelegate.class);
  /**
   * Separate logger category, so wire-level traffic logging can be switched on or off apart from
   * the class logger.
   */
  private static final Logger WIRE_LOGGER = LoggerFactory.getLogger("IPM_HTTP_WIRE_LOG");
  /**
   * Formatted with the configuration name to name the HTTP client, e.g. config "main" gives
   * "ipm.requester.main".
   */
  private static final String REQUESTER_NAME_FORMAT = "ipm.requester.%s";
  /**
   * With HttpSendBodyMode.AUTO, a non-empty payload is still replaced by an empty entity for these
   * methods. The lookup is an exact, case-sensitive string match.
   */
  private static final Set<String> METHODS_WITHOUT_BODY = Collections
      .unmodifiableSet(new HashSet<>(Arrays.asList("GET", "HEAD", "OPTIONS")));

  /**
   * Shared debug messages passed to removeTransferEncodingHeader, one for each reason a user
   * Transfer-Encoding header is dropped.
   */
  private static final String TE_CL_CONFLICT_WARNING = "Cannot send both Transfer-Encoding and Content-Length headers. Transfer-Encoding will not be sent.";
  private static final String TE_NEVER_WARNING = "Transfer-Encoding header will not be sent, as the configured requestStreamingMode is NEVER.";
  private static final String TE_INVALID_WARNING = "Transfer-Encoding header value was invalid and will not be sent.";

  /**
   * Lower-cased header name used when the joined cookie header is added to the request builder.
   */
  private static final String COOKIE_HEADER = "Cookie".toLowerCase();
  private static final String COOKIE_SEPARATOR = "; ";

  /**
   * Substrings searched case-insensitively in failure messages. Only IO or SSL failures whose
   * message contains one of these can be retried.
   */
  private static final String REMOTELY_CLOSED_MESSAGE = "Remotely closed";
  private static final String SSL_ENGINE_CLOSED_MESSAGE = "SSLEngine is CLOSED";

  /**
   * Proxy an HTTP Request.
   * 
   * @param content payload to be sent
   * @param httpHeaders request headers
   * @param parameters request parameters
   * @param attrs request attributes
   * @param extensionHttpClient client used to send the request
   * @param uri request URI
   * @param configuration proxy configuration
   * @param callback Mule's callback for the result
   * @param streamingHelper streaming helper
   * @param sendBodyMode {@link HttpSendBodyMode}
   * @param streamingMode {@link HttpStreamingType}
   * @param transformationService service used to turn the payload into bytes
   * @param retryCount how many more times the request may be retried
   * @throws IOException if the request cannot be built
   */
  public void execute(final TypedValue<?> content, final ExclusiveHttpHeaders httpHeaders,
      final HttpRequestParameter parameters, final HttpRequestAttributes attrs,
      final HttpExtensionClient extensionHttpClient, final URI uri, final HttpProxyConfig configuration,
      final CompletionCallback<InputStream, ProxyHttpResponseAttributes> callback, final StreamingHelper streamingHelper,
      final HttpSendBodyMode sendBodyMode, final HttpStreamingType streamingMode,
      final TransformationService transformationService, final int retryCount) throws IOException {

    // The request is rebuilt on every call, including retries, so a provider-backed body opens a
    // fresh cursor for each attempt.
    HttpRequest request = buildRequest(content, httpHeaders, parameters, attrs, uri, configuration, sendBodyMode,
        streamingMode, transformationService);

    // Response timeout comes from the operation parameter first, then from the socket SO timeout,
    // then -1. For example, no parameter and SO timeout 30000 gives 30000; with neither set, -1 is
    // passed.
    extensionHttpClient
        .sendRequest(request,
            parameters.getResponseTimeout() == null
                ? Objects.requireNonNullElse(configuration.getSocketProperties().getSoTimeout(), -1)
                : parameters.getResponseTimeout(),
            configuration.isFollowRedirects(), asHttpAuthentication(extensionHttpClient.getAuthentication()),
            sendBodyMode)
        .whenComplete((response, e) -> {
          // Every outcome inside this handler ends in exactly one callback call or one retry.
          // Anything thrown outside the inner catch is reported as IPM_SND_007.
          try {
            // A null response means the send failed and e holds the cause. A non-null response is
            // processed even for error status codes, so 4xx and 5xx reach the caller as ordinary
            // results.
            if (response != null) {
              // Cookies are getting stored even if the response processing throws an
              // exception afterwards.
              if (configuration.isCookiesEnabled()) {
                storeCookies(configuration, response, uri);
              }
              try {
                HttpEntity entity = response.getEntity();
                // The supplier is resolved before the attributes are built, but the stream is only
                // obtained when the entity has content.
                Supplier<InputStream> resultSupplier = resultStreamSupplier(streamingHelper, entity);
                String contentType = response.getHeaderValue("Content-Type");
                int statusCode = response.getStatusCode();

                // Carries the response status, reason and headers together with the request
                // method, URI and headers as sent, so the caller sees both sides of the exchange.
                ProxyHttpResponseAttributes responseAttributes = new ProxyHttpResponseAttributes(statusCode,
                    response.getReasonPhrase(), response.getHeaders(), request.getMethod(), uri.toString(),
                    request.getHeaders());

                // A null or EmptyHttpEntity produces a Result with attributes and media type but
                // no output. A missing Content-Type falls back to MediaType.ANY in both branches.
                if (entity != null && !(entity instanceof EmptyHttpEntity)) {
                  LOGGER.debug("Got response entity: {} isStreaming: {}", entity, entity.isStreaming());
                  callback.success(Result.<InputStream, ProxyHttpResponseAttributes>builder()
                      .output(resultSupplier.get()).attributes(responseAttributes)
                      .mediaType(contentType == null ? MediaType.ANY : MediaType.parse(contentType)).build());
                } else {
                  LOGGER.debug("Entity is null");
                  callback.success(Result.<InputStream, ProxyHttpResponseAttributes>builder()
                      .attributes(responseAttributes)
                      .mediaType(contentType == null ? MediaType.ANY : MediaType.parse(contentType)).build());
                }
              } catch (Exception processingError) {
                // Failures while reading or wrapping the response, such as an unparsable
                // Content-Type, are reported with IPM_SND_003 and the configured address.
                callback.error(new ProcessingException(ProxyErrorCode.IPM_SND_003,
                    "Error occurred while processing http response from " + parameters.getAddress() + ": "
                        + processingError.getLocalizedMessage(),
                    processingError));
              }

            } else {
              // Only logs; it does not change whether the request is retried.
              logSslHandshakeHint(e, extensionHttpClient.getUriParameters());
              // A retry calls execute again with the counter reduced by one, so for example
              // retryCount 2 allows at most two extra attempts before an error is reported.
              if (shouldRetry(e, retryCount, request)) {
                execute(content, httpHeaders, parameters, attrs, extensionHttpClient, uri, configuration, callback,
                    streamingHelper, sendBodyMode, streamingMode, transformationService, (retryCount - 1));
              } else {
                // Timeouts get their own exception type and code IPM_SND_002 so callers can tell
                // them apart from other send failures, which use IPM_SND_003.
                if (e instanceof TimeoutException) {
                  callback.error(new ReadTimeoutException(ProxyErrorCode.IPM_SND_002,
                      "Read timeout occurred while sending http request to " + parameters.getAddress() + ": "
                          + e.getLocalizedMessage(),
                      e));
                } else {
                  callback.error(new ProcessingException(ProxyErrorCode.IPM_SND_003,
                      "Error occurred while sending http request to " + parameters.getAddress() + ": "
                          + e.getLocalizedMessage(),
                      e));
                }
              }
            }
          } catch (Exception error) {
            callback.error(new ProcessingException(ProxyErrorCode.IPM_SND_007,
                "Error occurred while processing http response from " + parameters.getAddress() + ": "
                    + error.getLocalizedMessage(),
                error));
          } finally {
            try {
              // Runs after every completion, whether the result was success, error or retry. A
              // stop failure is only logged, so it cannot replace the result already delivered to
              // the callback.
              extensionHttpClient.stop();
            } catch (MuleException stopError) {
              LOGGER.warn("Found exception trying to stop http client: " + stopError.getMessage(), stopError);
            }
          }
        });
  }

  /**
   * Retry requires all four checks to pass: an IOException or SSLException, a message containing
   * "Remotely closed" or "SSLEngine is CLOSED", a retryable method, and retryCount above zero.
   * isRequestRetryable is consulted last and can still veto it. A null message fails the text
   * check.
   */
  private boolean shouldRetry(final Throwable exception, final int retryCount, final HttpRequest httpRequest) {
    boolean retry = (exception instanceof IOException) || (exception instanceof SSLException);
    retry = retry && (StringUtils.containsIgnoreCase(exception.getMessage(), REMOTELY_CLOSED_MESSAGE)
        || StringUtils.containsIgnoreCase(exception.getMessage(), SSL_ENGINE_CLOSED_MESSAGE));
    retry = retry && isRetryableMethod(httpRequest.getMethod());
    retry = retry && (retryCount > 0);

    if (retry) {
      if (isRequestRetryable(httpRequest)) {
        // The count logged is the number of retries still left, including the one about to start.
        LOGGER.warn("Sending HTTP message failed with {}: {}. Request will be retried {} time(s) before failing.",
            new Object[] {exception.getClass().getName(), exception.getMessage(), retryCount});
      } else {
        LOGGER.warn("Sending HTTP message failed with {}: {}. Request will not be retried because entity not support retry.",
            exception.getClass().getName(), exception.getMessage());
        retry = false;
      }
    }

    return retry;
  }

  /**
   * Returns true for every method, so the method never blocks a retry.
   */
  private boolean isRetryableMethod(final String httpMethod) {
    // any method is retryable
    return true;
  }

  /**
   * A non-streaming or absent entity is always retryable. A streaming entity is retryable only
   * when its content stream supports mark.
   */
  private boolean isRequestRetryable(final HttpRequest request) {
    boolean streamable = true;
    if (request.getEntity() != null && request.getEntity().isStreaming()) {
      // For StreamProviderHttpEntity this call opens a fresh cursor just for the check; for
      // InputStreamHttpEntity it returns the stream that would be re-sent.
      final InputStream content = request.getEntity().getContent();
      streamable = content.markSupported();
      // A provider's entity opens a new cursor on every call, so this one is released.
      if (request.getEntity() instanceof StreamProviderHttpEntity) {
        ((CursorStream) content).release();
      }
    }
    return streamable;
  }

  /**
   * Builds the request from parameters first, then attributes. The entity is built last because
   * buildEntity may add Content-Type or Content-Length and remove Transfer-Encoding on the same
   * builder.
   */
  private HttpRequest buildRequest(final TypedValue<?> content, final ExclusiveHttpHeaders httpHeaders,
      final HttpRequestParameter parameters, final HttpRequestAttributes attrs, final URI originalUri,
      final HttpProxyConfig configuration, final HttpSendBodyMode sendBodyMode, final HttpStreamingType streamingMode,
      final TransformationService transformationService) throws IOException {

    // A blank configured method falls back to the method of the incoming request attributes.
    String method = StringUtils.isBlank(parameters.getMethod()) ? attrs.getMethod() : parameters.getMethod();
    HttpRequestBuilder builder = HttpRequest.builder();
    builder.uri(originalUri).method(method);

    parameters.getQueryParameters().entrySet().forEach(entry -> {
      LOGGER.debug("Adding query parameter {}:{}", entry.getKey(), entry.getValue());

      builder.addQueryParam(entry.getKey(), entry.getValue());
    });

    // Headers with blank values are skipped, both in the fixed and in the dynamic header sets.
    httpHeaders.getHttpHeaders().forEach(header -> {
      if (StringUtils.isNotBlank(header.getValue())) {
        LOGGER.debug("Adding request header {}:{}", header.getKey(), header.getValue());

        builder.addHeader(header.getKey(), header.getValue());
      }
    });

    // Dynamic headers are added after the fixed ones. The builder is given both, so a name present
    // in both sets is added twice rather than overwritten.
    httpHeaders.getDynamicHttpHeaders().entrySet().forEach(entry -> {
      if (StringUtils.isNotBlank(entry.getValue())) {
        LOGGER.debug("Adding dynamic request header {}:{}", entry.getKey(), entry.getValue());

        builder.addHeader(entry.getKey(), entry.getValue());
      }
    });


    // Cookies from the shared cookie manager are added after the user headers, keyed by the
    // builder's URI.
    if (configuration.isCookiesEnabled()) {
      addCookieHeaders(configuration, originalUri, builder);
    }

    builder.entity(buildEntity(builder, content, httpHeaders, method, sendBodyMode, streamingMode, transformationService));

    return builder.build();
  }

  /**
   * Joins all stored cookie values into one Cookie header. IO failures from the cookie manager are
   * logged and the request is sent without cookies.
   */
  private void addCookieHeaders(final HttpProxyConfig configuration, final URI originalUri, final HttpRequestBuilder builder) {
    try {
      List<String> cookieHeadersList =
          configuration.getCookieManager().get(builder.getUri(), Collections.emptyMap()).get("Cookie");

      if (cookieHeadersList != null && cookieHeadersList.size() > 0) {
        // Pre-sizes the builder exactly. For values "a=1" and "b=22": one separator of 2 chars
        // plus 3 plus 4 gives 9, which is the length of "a=1; b=22".
        int totalLength = (COOKIE_SEPARATOR.length() * (cookieHeadersList.size() - 1));
        for (String cookieValue : cookieHeadersList) {
          totalLength += cookieValue.length();
        }

        StringBuilder sb = new StringBuilder(totalLength).append(cookieHeadersList.get(0));
        for (int i = 1; i < cookieHeadersList.size(); i++) {
          sb.append(COOKIE_SEPARATOR).append(cookieHeadersList.get(i));
        }
        builder.addHeader(COOKIE_HEADER, sb.toString());
      }
    } catch (IOException e) {
      LOGGER.warn("Error reading cookies for URI " + originalUri, e);
    }
  }

  /**
   * Passes both Set-Cookie and Set-Cookie2 values to the configuration's cookie manager under the
   * response URI. Headers that are absent are left out of the map.
   */
  private void storeCookies(final HttpProxyConfig configuration, final HttpResponse response, final URI uri) {
    Collection<String> cookieHeader = response.getHeaderValues("Set-Cookie");
    Collection<String> cookie2Header = response.getHeaderValues("Set-Cookie2");
    Map<String, List<String>> cookies = new HashMap<>();
    if (cookieHeader != null) {
      cookies.put("Set-Cookie", new ArrayList<String>(cookieHeader));
    }
    if (cookie2Header != null) {
      cookies.put("Set-Cookie2", new ArrayList<String>(cookie2Header));
    }

    try {
      configuration.getCookieManager().put(uri, cookies);
    } catch (IOException e) {
      LOGGER.warn("Error storing cookies for URI " + uri, e);
    }
  }

  /**
   * Chooses the request body entity from the payload type (cursor provider, input stream, or any
   * other object) and the streaming mode. It also adjusts the Content-Type, Content-Length and
   * Transfer-Encoding headers on the builder to match.
   */
  HttpEntity buildEntity(final HttpRequestBuilder builder, final TypedValue<?> content,
      final ExclusiveHttpHeaders httpHeaders, final String method, final HttpSendBodyMode sendBodyMode,
      final HttpStreamingType streamingMode, final TransformationService transformationService) throws IOException {
    HttpEntity entity = null;

    LOGGER.debug("buildEntity - content is {}", content);
    TypedValue<?> resolvedContent = content;
    // A CursorStream is swapped for its provider so the body can be reopened for each send. If the
    // stream was already partly read, the offset wrapper starts at the current position, so bytes
    // consumed earlier are not sent, and the byte length leaves them out too.
    if (content.getValue() instanceof CursorStream) {
      LOGGER.debug("buildEntity - content is CursorStream");
      CursorStream cursorStream = ((CursorStream) content.getValue());
      // The position is the number of bytes already consumed from this cursor. Zero means the
      // provider can be used as it is.
      long position = cursorStream.getPosition();
      CursorStreamProvider providerObject = (CursorStreamProvider) cursorStream.getProvider();
      if (position == 0) {
        resolvedContent = new TypedValue<>(providerObject, content.getDataType(), content.getByteLength());
      } else {
        // Example: byte length 1000 with position 100 gives a declared length of 900, matching the
        // bytes the wrapper yields from offset 100.
        resolvedContent = new TypedValue<>(new OffsetCursorProviderWrapper(providerObject, position),
            content.getDataType(), content.getByteLength().isPresent()
                ? OptionalLong.of(content.getByteLength().getAsLong() - position) : content.getByteLength());
      }
      LOGGER.debug("buildEntity - resolved content is {}", resolvedContent);
    }

    Object payload = resolvedContent.getValue();
    OptionalLong byteLength = resolvedContent.getByteLength();

    // User-supplied header values are found by case-insensitive name, and only the first match of
    // each is used.
    Optional<String> transferEncodingHeader = httpHeaders.getHttpHeaders().stream()
        .filter(h -> h.getValue() != null && h.getKey().equalsIgnoreCase("Transfer-Encoding".toLowerCase()))
        .map(h -> h.getValue()).findFirst();
    Optional<String> contentLengthHeader = httpHeaders.getHttpHeaders().stream()
        .filter(h -> h.getValue() != null && h.getKey().equalsIgnoreCase("Content-Length".toLowerCase()))
        .map(h -> h.getValue()).findFirst();
    Optional<String> contentTypeHeader = httpHeaders.getHttpHeaders().stream()
        .filter(h -> h.getValue() != null && h.getKey().equalsIgnoreCase("Content-Type".toLowerCase()))
        .map(h -> h.getValue()).findFirst();
    // Computed before Content-Type is added, so an empty body never gets an automatic
    // Content-Type.
    boolean emptyBody = shouldSendEmptyBody(payload, method, sendBodyMode);
    LOGGER.debug("buildEntity - content is empty? {}", emptyBody);

    MediaType mediaType = resolvedContent.getDataType().getMediaType();
    // A user Content-Type header always takes precedence over the payload's media type.
    if (!contentTypeHeader.isPresent() && !emptyBody) {
      if (!MediaType.ANY.matches(mediaType)) {
        builder.addHeader("Content-Type".toLowerCase(), mediaType.toRfcString());
      }
    }

    if (emptyBody) {
      entity = new EmptyHttpEntity();
    } else if (payload instanceof CursorStreamProvider) {
      LOGGER.debug("buildEntity - payload is CursorStreamProvider");
      // ALWAYS streams the provider as chunked. AUTO picks between buffering, chunked streaming
      // and a sized stream. NEVER always sends with a known length.
      if (streamingMode == HttpStreamingType.ALWAYS) {
        entity = buildStreamingProviderEntity(builder, transferEncodingHeader, contentLengthHeader,
            (CursorStreamProvider) payload);
      } else if (streamingMode == HttpStreamingType.AUTO) {
        // An explicit Content-Length forces the whole cursor into a byte array, so the sent length
        // matches the real body, and any Transfer-Encoding header is dropped.
        if (contentLengthHeader.isPresent()) {
          removeTransferEncodingHeader(builder, transferEncodingHeader, TE_CL_CONFLICT_WARNING);

          entity = new ByteArrayHttpEntity(transformToBytes(((CursorStreamProvider) payload).openCursor(), transformationService));
        } else if ((transferEncodingHeader.isPresent() && "chunked".equalsIgnoreCase(transferEncodingHeader.get()))
            || !byteLength.isPresent()) {
          entity = new StreamProviderHttpEntity((CursorStreamProvider) payload);
        } else {
          // The TE header, if supplied, was not "chunked" and there is no C-L header, but the size is known.
          // Therefore, we set the C-L, and the user's TE header will be discarded.
          removeTransferEncodingHeader(builder, transferEncodingHeader, TE_INVALID_WARNING);

          entity = buildSizedProviderEntity(builder, (CursorStreamProvider) payload, byteLength);
        }
      } else {
        removeTransferEncodingHeader(builder, transferEncodingHeader, TE_NEVER_WARNING);

        // With NEVER, a known length gives a sized streaming entity. Otherwise the cursor is read
        // fully into memory so its length is known.
        if (byteLength.isPresent()) {
          entity = buildSizedProviderEntity(builder, (CursorStreamProvider) payload, byteLength);
        } else {
          entity = new ByteArrayHttpEntity(transformToBytes(((CursorStreamProvider) payload).openCursor(), transformationService));
        }
      }
    } else if (payload instanceof InputStream) {
      LOGGER.debug("buildEntity - payload is InputStream");
      // Same decision table as for cursor providers. Here, however, the raw InputStream is
      // consumed once, so it cannot be reopened for a retry.
      if (streamingMode == HttpStreamingType.ALWAYS) {
        entity = buildStreamingInputEntity(builder, transferEncodingHeader, contentLengthHeader, (InputStream) payload);
      } else if (streamingMode == HttpStreamingType.AUTO) {
        if (contentLengthHeader.isPresent()) {
          removeTransferEncodingHeader(builder, transferEncodingHeader, TE_CL_CONFLICT_WARNING);

          entity = new ByteArrayHttpEntity(transformToBytes(payload, transformationService));
        } else if ((transferEncodingHeader.isPresent() && "chunked".equalsIgnoreCase(transferEncodingHeader.get()))
            || !byteLength.isPresent()) {
          entity = new InputStreamHttpEntity((InputStream) payload);
        } else {
          // The TE header, if supplied, was not "chunked" and there is no C-L header, but the size is known.
          // Therefore, we set the C-L, and the user's TE header will be discarded.
          removeTransferEncodingHeader(builder, transferEncodingHeader, TE_INVALID_WARNING);

          entity = buildSizedInputEntity(builder, (InputStream) payload, byteLength);
        }
      } else {
        removeTransferEncodingHeader(builder, transferEncodingHeader, TE_NEVER_WARNING);

        if (byteLength.isPresent()) {
          entity = buildSizedInputEntity(builder, (InputStream) payload, byteLength);
        } else {
          entity = new ByteArrayHttpEntity(transformToBytes(payload, transformationService));
        }
      }
    } else {
      LOGGER.debug("buildEntity - payload is Object");
      // Any other payload, such as a String or a map, is first converted to bytes by the
      // transformation service, so its length is always known.
      byte[] bytes = transformToBytes(payload, transformationService);
      if (streamingMode == HttpStreamingType.ALWAYS) {
        entity = buildStreamingInputEntity(builder, transferEncodingHeader, contentLengthHeader,
            new ByteArrayInputStream(bytes));
      } else if (streamingMode == HttpStreamingType.NEVER) {
        removeTransferEncodingHeader(builder, transferEncodingHeader, TE_NEVER_WARNING);

        entity = new ByteArrayHttpEntity(bytes);
      } else {
        // In AUTO, a user Transfer-Encoding is dropped only when a Content-Length header is also
        // supplied. The entity itself always carries the byte count.
        if (contentLengthHeader.isPresent() && transferEncodingHeader.isPresent()) {
          removeTransferEncodingHeader(builder, transferEncodingHeader, TE_CL_CONFLICT_WARNING);
        }
        entity = new InputStreamHttpEntity(new ByteArrayInputStream(bytes), (long) bytes.length);
      }
    }
    return entity;
  }

  /**
   * Returns true for a null or empty-string body no matter the mode. Otherwise ALWAYS sends the
   * body, NEVER suppresses it, and AUTO suppresses it for GET, HEAD and OPTIONS.
   */
  private boolean shouldSendEmptyBody(final Object body, final String method, final HttpSendBodyMode sendBodyMode) {
    boolean isBodyEmpty = !(body != null && !body.equals(""));
    if (isBodyEmpty) {
      return true;
    }

    boolean shouldSendBodyFromMethod = !METHODS_WITHOUT_BODY.contains(method);
    if (sendBodyMode != HttpSendBodyMode.AUTO) {
      return (sendBodyMode == HttpSendBodyMode.NEVER);
    }
    return !shouldSendBodyFromMethod;
  }

  /**
   * Converts through the Mule transformation service to BYTE_ARRAY, so the result depends on the
   * transformers available for the payload type.
   */
  private byte[] transformToBytes(final Object payload, final TransformationService transformationService) {
    return (byte[]) transformationService.transform(Message.of(payload), DataType.BYTE_ARRAY).getPayload().getValue();
  }

  /**
   * Entity for ALWAYS mode with a provider: headers that conflict with chunked streaming are
   * cleared first, and no length is given, so the body is sent chunked.
   */
  private HttpEntity buildStreamingProviderEntity(final HttpRequestBuilder requestBuilder,
      final Optional<String> transferEncodingHeader, final Optional<String> contentLengthHeader,
      final CursorStreamProvider streamProvider) {
    removeStreamingConflictHeaders(requestBuilder, transferEncodingHeader, contentLengthHeader);
    return new StreamProviderHttpEntity(streamProvider);
  }

  private void removeStreamingConflictHeaders(final HttpRequestBuilder requestBuilder,
      final Optional<String> transferEncodingHeader, final Optional<String> contentLengthHeader) {
    // If the CL header is specified, then it will not be used.
    if (contentLengthHeader != null) {
      // Called only in ALWAYS mode, where the entity is sent without a length, so a user
      // Content-Length cannot describe the body.
      requestBuilder.removeHeader("Content-Length");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Content-Length header will not be sent, as the configured requestStreamingMode is ALWAYS.");
      }
    }

    // If the TE header is specified but it was not "chunked", then we override it.
    if (transferEncodingHeader.isPresent() && !transferEncodingHeader.get().equalsIgnoreCase("chunked")) {
      // A "chunked" value is kept as is. Any other value is removed so the streaming entity
      // decides the encoding.
      requestBuilder.removeHeader("Transfer-Encoding");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            "Transfer-Encoding header will be sent with value 'chunked' instead of {}, as the configured requestStreamingMode is ALWAYS",
            transferEncodingHeader);
      }
    }

    // If there is no TE header supplied, there is no reason to set any headers because the
    // streaming mode
    // will set it to "chunked" anyway.
  }

  private HttpEntity buildStreamingInputEntity(final HttpRequestBuilder requestBuilder,
      final Optional<String> transferEncodingHeader, final Optional<String> contentLengthHeader,
      final InputStream stream) {
    removeStreamingConflictHeaders(requestBuilder, transferEncodingHeader, contentLengthHeader);
    return new InputStreamHttpEntity(stream);
  }

  /**
   * Used whenever the body will be sent with a known length or fully buffered, because a user
   * Transfer-Encoding must not accompany Content-Length. The reason text is only logged at debug
   * level.
   */
  private void removeTransferEncodingHeader(final HttpRequestBuilder requestBuilder,
      final Optional<String> transferEncodingHeader, final String reason) {
    // If the user supplied a TE header, but we aren't going to set the size, the header needs to be
    // removed
    if (transferEncodingHeader.isPresent()) {
      requestBuilder.removeHeader("Transfer-Encoding");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(reason);
      }
    }
  }

  /**
   * The Content-Length header and the entity length are both taken from the same value, so they
   * cannot differ.
   */
  private HttpEntity buildSizedInputEntity(final HttpRequestBuilder requestBuilder, final InputStream payload,
      final OptionalLong length) {
    requestBuilder.addHeader("Content-Length", String.valueOf(length.getAsLong()));
    return new InputStreamHttpEntity(payload, length.getAsLong());
  }

  private HttpEntity buildSizedProviderEntity(final HttpRequestBuilder requestBuilder,
      final CursorStreamProvider streamProvider, final OptionalLong length) {
    requestBuilder.addHeader("Content-Length", String.valueOf(length.getAsLong()));
    return new StreamProviderHttpEntity(streamProvider, Long.valueOf(length.getAsLong()));
  }

  /**
   * Adds a diagnostic log line only for HTTPS (exact upper-case scheme match) when the failure
   * message contains "Remotely closed"; other failures are left to the retry and error handling.
   */
  private void logSslHandshakeHint(final Throwable exception, final UriParameters uriParameters) {
    if ("HTTPS".equals(uriParameters.getScheme())) {
      if (StringUtils.containsIgnoreCase(exception.getMessage(), REMOTELY_CLOSED_MESSAGE)) {
        LOGGER
            .error(
                "Remote host closed connection. Possible SSL/TLS handshake issue. Check protocols, cipher suites "
                    + "and certificate set up. Use -Djavax.net.debug=ssl for further debugging.");
      }
    }
  }

  /**
   * With no streaming helper, each get returns the entity's own content stream. With a helper, the
   * content is turned into a repeatable cursor provider when possible, and each get opens a new
   * cursor on it.
   */
  private Supplier<InputStream> resultStreamSupplier(final StreamingHelper streamingHelper, final HttpEntity entity) {
    if (streamingHelper == null) {
      return entity::getContent;
    } else {
      Object resolved = streamingHelper.resolveCursorProvider(entity.getContent());
      LOGGER.debug("ResultInputStreamSupplier - streaming helper {}, resolved cursor provider: {}, entity: {}",
          streamingHelper, resolved, entity);
      if (resolved instanceof CursorProvider) {
        LOGGER.debug("ResultInputStreamSupplier - opening cursor");
        return ((CursorStreamProvider) resolved)::openCursor;
      } else {
        return () -> (InputStream) resolved;
      }
    }
  }

  /**
   * Returns the given authentication only when it also implements HttpAuthentication. Otherwise,
   * including for null, it returns null, so the request is sent without client-level
   * authentication.
   */
  private HttpAuthentication asHttpAuthentication(final HttpRequestAuthentication authentication) {
    HttpRequestAuthentication result = null;

    if (authentication instanceof HttpAuthentication) {
      result = authentication;
    }

    return result;
  }

  URI resolveUri(final HttpRequestParameter parameters, final HttpRequestAttributes attrs) throws URISyntaxException {
    URI uri = new URI(parameters.getAddress());
    if (uri.getPort() == -1) {
      if (isHttps(uri)) {
        uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), DEFAULT_HTTPS_PORT, uri.getPath(),
            uri.getQuery(), uri.getFragment());
      } else {
        uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), DEFAULT_HTTP_PORT, uri.getPath(),
            uri.getQuery(), uri.getFragment());
      }
    }
    return uri;
  }

  private boolean isHttps(final URI uri) {
    if ("https".equalsIgnoreCase(uri.getScheme())) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first key store mapping whose matches accepts the request path, in configuration
   * order, or null when none matches.
   */
  private KeyStoreMappingHolder findKeyStoreHolder(final String requestPath, final HttpProxyConfig configuration) {
    return configuration.getKeyStoreMappings().stream().filter(h -> h.matches(requestPath)).findFirst().orElse(null);
  }

  /**
   * Builds the Mule HTTP client settings from the proxy configuration. TLS material depends on the
   * request path, so different paths can use different client certificates.
   */
  HttpClientConfiguration buildClientConfiguration(final HttpProxyConfig configuration,
      final HttpRequestParameter parameters, final String requestPath) throws CreateException, KeyStoreException {
    String name = String.format(REQUESTER_NAME_FORMAT, configuration.getConfigName());
    ViaHttpProxyConfig config = configuration.getProxyConfig();
    if (config != null && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Proxy settings: {}:{}", config.getHost(), config.getPort());
    }
    TcpClientSocketProperties properties = configuration.getSocketProperties();
    return new HttpClientConfiguration.Builder() //
        .setTlsContextFactory(buildTlsContextFactory(configuration, requestPath)) //
        .setProxyConfig(config) //
        .setClientSocketProperties(toTcpSocketProperties(properties)) //
        .setMaxConnections(configuration.getMaxConnections()) //
        .setUsePersistentConnections(configuration.isPersistentConnections()) //
        .setConnectionIdleTimeout(
            configuration.isPersistentConnections() ? configuration.getConnectionIdleTimeout().intValue() : 0) //
        .setStreaming(configuration.isStreaming()) //
        .setResponseBufferSize(configuration.getResponseBufferSize()) //
        .setName(name).build();
  }

  /**
   * Trust settings are applied in priority order: insecure mode trusts all certificates, otherwise
   * a configured trust store is used. A client key store is then added if the request path matches
   * a mapping.
   */
  private TlsContextFactory buildTlsContextFactory(final HttpProxyConfig configuration, final String requestPath)
      throws CreateException, KeyStoreException {
    TlsContextFactoryBuilder builder = TlsContextFactory.builder();
    if (configuration.isInsecure()) {
      LOGGER.debug("Setting trust to all certificates");
      builder.insecureTrustStore(true);
    } else if (configuration.getTrustStoreHolder() != null) {
      LOGGER.debug("Adding trust store to SSL context.");
      builder.insecureTrustStore(false);
      builder.trustStoreType(configuration.getTrustStoreHolder().getKeyStore().getType())
          .enabledProtocols(configuration.getEnabledProtocols())
          .trustStorePath(configuration.getTrustStoreHolder().getKeyStorePath().toString());
      // The trust store password is optional; without one, only type, path and protocols are set.
      if (configuration.getTrustStorePasswordHolder().getPassword() != null) {
        builder.trustStorePassword(configuration.getTrustStorePasswordHolder().getPassword());
      }
    }
    KeyStoreMappingHolder holder = findKeyStoreHolder(requestPath, configuration);
    LOGGER.debug("Found client keystore {} for request path: {}", holder, requestPath);
    if (holder != null) {
      LOGGER.debug("Adding client certificate to SSL context.");
      if (LOGGER.isDebugEnabled()) {
        // Aliases are listed only at debug level, joined with commas, e.g. "client,backup".
        Enumeration<String> aliasesForLogging = holder.getKeyStore().aliases();

        LOGGER.debug("Available keystore aliases: {}",
            StreamSupport.stream(Spliterators
                .spliteratorUnknownSize(new Iterator<String>() {

                  public String nextAlias() {
                    return aliasesForLogging.nextElement();
                  }

                  @Override
                  public boolean hasNext() {
                    return aliasesForLogging.hasMoreElements();
                  }

                  @Override
                  public String next() {
                    return nextAlias();
                  }
                }, Spliterator.ORDERED), false).collect(Collectors.joining(",")));
      }

      // A new enumeration is obtained because the one used for logging may already have been
      // consumed.
      Enumeration<String> aliases = holder.getKeyStore().aliases();

      // Fails when the configured alias is not present in the key store
      StreamSupport.stream(Spliterators
              .spliteratorUnknownSize(new Iterator<String>() {

                public String nextAlias() {
                  return aliases.nextElement();
                }

                @Override
                public boolean hasNext() {
                  return aliases.hasMoreElements();
                }

                @Override
                public String next() {
                  return nextAlias();
                }
              }, Spliterator.ORDERED), false).filter(s -> s.equals(holder.getAlias())).findFirst()
          .orElseThrow(() -> new IllegalArgumentException(""));
      // The enabled protocols are set again here, so they apply even when no trust store was
      // configured.
      builder.keyStoreType(holder.getKeyStore().getType()).keyStorePath(holder.getKeyStorePath().toString())
          .enabledProtocols(configuration.getEnabledProtocols()).keyAlias(holder.getAlias());
      // A missing store or key password is replaced by an empty one, and a warning is logged for
      // each.
      if (holder.getPassword() != null) {
        builder.keyStorePassword(holder.getPassword());
      } else {
        LOGGER.warn("Setting empty store password. You should check if this is really intended!");
        builder.keyStorePassword("");
      }
      if (holder.getKeyPassword() != null) {
        builder.keyPassword(holder.getKeyPassword());
      } else {
        LOGGER.warn("Setting empty key password. You should check if this is really intended!");
        builder.keyPassword("");
      }
    }
    return builder.build();
  }

  /**
   * Copies the extension's socket settings field by field into the Mule HTTP API type of the same
   * simple name.
   */
  private org.mule.runtime.http.api.tcp.TcpClientSocketProperties toTcpSocketProperties(
      final TcpClientSocketProperties tcpProps) {
    return org.mule.runtime.http.api.tcp.TcpClientSocketProperties.builder() //
        .sendBufferSize(tcpProps.getSendBufferSize()) //
        .receiveBufferSize(tcpProps.getReceiveBufferSize()) //
        .clientTimeout(tcpProps.getSoTimeout()) //
        .connectionTimeout(tcpProps.getConnectionTimeout()) //
        .keepAlive(tcpProps.isKeepAlive()) //
        .linger(tcpProps.getSoLinger()) //
        .sendTcpNoDelay(tcpProps.isTcpNoDelay()).build();
  }

  /**
   * A body entity backed by a cursor provider. Each getContent call opens a new cursor from the
   * start, which lets the same entity be sent again on retry.
   */
  private class StreamProviderHttpEntity implements HttpEntity {

    private final CursorStreamProvider streamProvider;
    /**
     * Null means unknown length, so getLength returns empty and the body is sent without a
     * declared size.
     */
    private Long contentLength;

    StreamProviderHttpEntity(final CursorStreamProvider streamProvider) {
      // Both constructors go through this check, so a null provider fails at construction, not
      // when the body is sent.
      Objects.requireNonNull(streamProvider, "HTTP entity stream provider cannot be null.");
      this.streamProvider = streamProvider;
    }

    StreamProviderHttpEntity(final CursorStreamProvider streamProvider, final Long contentLength) {
      this(streamProvider);
      this.contentLength = contentLength;
    }

    /**
     * Always reports streaming, so isRequestRetryable inspects a cursor for entities of this type.
     */
    @Override
    public boolean isStreaming() {
      return true;
    }

    @Override
    public boolean isComposed() {
      return false;
    }

    @Override
    public InputStream getContent() {
      return streamProvider.openCursor();
    }

    /**
     * Reads a freshly opened cursor to its end, so the bytes are independent of earlier reads of
     * this entity.
     */
    @Override
    public byte[] getBytes() {
      return IOUtils.toByteArray(getContent());
    }

    @Override
    public Collection<HttpPart> getParts() {
      return Collections.emptyList();
    }

    @Override
    public Optional<Long> getLength() {
      return Optional.ofNullable(contentLength);
    }
  }

}
