/*
 * Forwards one incoming request. After the license check, it resolves the target URI from the
 * request parameters and the incoming attributes, and gets a client shared per configuration name
 * and request path. It wraps that client with the target's scheme, host and port and the optional
 * authentication, and lets HttpProxyOperationDelegate send the request and complete the callback.
 * Failures after the license check reach Mule through the callback rather than being thrown.
 */
package cz.evtelor.mule.ipm.internal.http.operation;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import cz.evtelor.mule.ipm.api.ProxyErrorCode;
import cz.evtelor.mule.ipm.api.exception.ProcessingException;
import cz.evtelor.mule.ipm.api.http.ProxyHttpResponseAttributes;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.parameter.UriParameters;
import cz.evtelor.mule.ipm.internal.AbstractOperation;
import cz.evtelor.mule.ipm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.ipm.internal.http.HttpExtensionClient;
import cz.evtelor.mule.ipm.internal.http.ShareableHttpClient;
import cz.evtelor.mule.ipm.internal.http.config.HttpProxyConfig;
import cz.evtelor.mule.ipm.internal.http.parameter.ExclusiveHttpHeaders;
import cz.evtelor.mule.ipm.internal.http.parameter.HttpRequestParameter;

import java.io.InputStream;
import java.net.URI;

import javax.inject.Inject;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

/**
 * The HTTP proxy: forwards the incoming request to {@code address} and returns the backend's
 * response.
 */
public class HttpProxyOperation extends AbstractOperation {

	/**
	 * One delegate per operation instance; it holds the URI, client configuration and send logic
	 * shared by every call.
	 */
	private final HttpProxyOperationDelegate delegate = new HttpProxyOperationDelegate();

	@Inject
	private TransformationService transformationService;

	@Throws(GenericErrorTypeProvider.class)
	@Alias("http-proxy")
	@MediaType(value = ANY, strict = false)
	public void httpProxy(@Config final HttpProxyConfig config,
			@ParameterGroup(name = "Request") final HttpRequestParameter parameters,
			@ParameterGroup(name = "Headers") final ExclusiveHttpHeaders headers,
			@Optional @Alias("authentication") final HttpRequestAuthentication authentication,
			@Optional(defaultValue = "#[attributes]") final HttpRequestAttributes attributes,
			@Optional(defaultValue = "#[payload]") @Content final TypedValue<Object> content,
			final StreamingHelper streamingHelper,
			final CompletionCallback<InputStream, ProxyHttpResponseAttributes> callback) {
		// Outside the try, so a missing license or a reached call limit is thrown directly as
		// GenericProxyException instead of going through callback.error.
		beforeOperation();
		try {
			URI uri = delegate.resolveUri(parameters, attributes);
			String requestPath = attributes.getRequestPath();
			// The key joins the configuration name and the incoming path: configuration "proxy"
			// and path "/api/orders" give "proxy@/api/orders". Each path gets its own client
			// because the client configuration is built with the request path.
			ShareableHttpClient httpClient = config.getConnectionManager().lookupOrCreate(config.getConfigName() + "@" + requestPath,
					() -> {
						try {
							return delegate.buildClientConfiguration(config, parameters, requestPath);
						} catch (Exception e) {
							// The supplier cannot throw checked exceptions, so a failure is
							// wrapped in ProcessingException. The outer catch then passes it on
							// unchanged with its "Cannot configure" message.
							throw new ProcessingException(ProxyErrorCode.IPM_SND_003, "Cannot configure the HTTP client: " + e.getMessage(), e);
						}
					});
			// The scheme is upper-cased to match the "HTTP"/"HTTPS" form that UriParameters holds.
			// URI.getPort() is -1 when the address names no port, and that value is passed as is.
			HttpExtensionClient client = new HttpExtensionClient(httpClient,
					new UriParameters(uri.getScheme().toUpperCase(), uri.getHost(), uri.getPort()), authentication);
			// The wrapper is started before execute uses it to send.
			client.start();
			// Besides the request data, the delegate receives the body and streaming modes and the
			// number of retries after SSL failures, all from the Request group.
			delegate.execute(content, headers, parameters, attributes, client, uri, config, callback, streamingHelper,
					parameters.getSendBodyMode(), parameters.getRequestStreamingMode(), transformationService,
					parameters.getSslFailureRetryAttempts());
		} catch (Exception e) {
			// A ProcessingException is reported unchanged. Any other failure is wrapped as
			// IPM_SND_003 with the configured address in its message.
			callback.error(e instanceof ProcessingException ? e : new ProcessingException(ProxyErrorCode.IPM_SND_003,
					"Error occurred while sending http request to " + parameters.getAddress() + ": " + e.getMessage(), e));
		}
	}
}
