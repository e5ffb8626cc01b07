package cz.evtelor.mule.ipm.internal.http;

import cz.evtelor.mule.ipm.api.http.HttpSendBodyMode;
import cz.evtelor.mule.ipm.api.http.authentication.HttpRequestAuthentication;
import cz.evtelor.mule.ipm.api.http.parameter.UriParameters;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Represents a HTTP client used by the extension's connections.
 */
public class HttpExtensionClient implements Startable, Stoppable {

	private final HttpRequestAuthentication authentication;
	private final ShareableHttpClient httpClient;
	private final UriParameters uriParameters;

	/**
	 * Creates a HttpExtensionClient for managing the requests to external HTTP servers.
	 * @param httpClient Actual client instance to be used.
	 * @param uriParameters URI parameters to use on requests.
	 * @param authentication Authentication handler instance to be used on each sent {@link HttpRequest}.
	 */
	public HttpExtensionClient(final ShareableHttpClient httpClient, final UriParameters uriParameters,
							   final HttpRequestAuthentication authentication) {
		this.httpClient = httpClient;
		this.uriParameters = uriParameters;
		this.authentication = authentication;
	}

	public UriParameters getUriParameters() {
		return uriParameters;
	}

	public HttpRequestAuthentication getAuthentication() {
		return authentication;
	}

	@Override
	public void start() throws MuleException {
		// Start order is the shared client, then authentication. If authentication fails to start,
		// the client start is undone so the shared usage is not left counted for a connection that
		// never came up.
		httpClient.start();
		try {
			LifecycleUtils.startIfNeeded(authentication);
		} catch (Exception e) {
			httpClient.stop();
			throw e;
		}
	}

	@Override
	public void stop() throws MuleException {
		// Stops in the reverse order of start: authentication first, then the shared client.
		LifecycleUtils.stopIfNeeded(authentication);
		httpClient.stop();
	}

	/**
	 * Sends a {@link HttpRequest} through the shared HTTP client.
	 *
	 * @param request Request to be sent. Cannot be null.
	 * @return Future {@link HttpResponse}.
	 */
	public CompletableFuture<HttpResponse> sendRequest(
			final HttpRequest request,
			final int responseTimeout,
			final boolean followRedirects,
			final HttpAuthentication authentication,
			final HttpSendBodyMode sendBodyMode) {
		// The authentication argument is the per-request HttpAuthentication and is passed on as
		// given. The HttpRequestAuthentication field is not applied here.
		return httpClient.sendRequest(request, responseTimeout, followRedirects, authentication, sendBodyMode);
	}
}
