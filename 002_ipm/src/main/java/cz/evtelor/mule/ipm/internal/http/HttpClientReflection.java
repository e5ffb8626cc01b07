package cz.evtelor.mule.ipm.internal.http;

import cz.evtelor.mule.ipm.api.http.HttpSendBodyMode;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Sends a request through the runtime's HTTP client.
 */
public final class HttpClientReflection {

	private HttpClientReflection() {
	}

	/**
	 * The 4.1.1 client takes no send-body mode: the request's entity is already built for it.
	 */
	public static CompletableFuture<HttpResponse> sendAsync(final HttpClient client, final HttpRequest request, final int timeout,
			final boolean followRedirects, final HttpAuthentication authentication, final HttpSendBodyMode sendBodyMode) {
		return client.sendAsync(request, timeout, followRedirects, authentication);
	}
}
