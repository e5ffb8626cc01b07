package cz.evtelor.mule.ipm.internal.http;

import cz.evtelor.mule.ipm.api.http.HttpSendBodyMode;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared HTTP client delegate with a usage count; requests are sent through {@link HttpClientReflection}.
 */
public class ShareableHttpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShareableHttpClient.class);
	private final HttpClient client;
	private Integer usageCount = 0;

	/**
	 * Ctor.
	 *
	 * @param client The delegate to use
	 */
	public ShareableHttpClient(final HttpClient client) {
		this.client = client;
	}

	/**
	 * Starts the delegate on first use and increments the usage count.
	 */
	public synchronized void start() {
		// Only the caller that moves the count from 0 to 1 starts the delegate. Three start calls
		// give a count of 3 but a single client.start().
		if (++usageCount == 1) {
			try {
				client.start();
				LOGGER.debug("Started a new http client. Delegate {} with usage count {}", client, usageCount);
			} catch (Exception e) {
				// Rolls the count back after a failed start, so the next caller sees 1 again and
				// retries the start.
				usageCount--;
				throw e;
			}
		} else {
			LOGGER.debug("No need to start a new http client. Delegate {} with usage count {}", client, usageCount);
		}
	}

	/**
	 * Does nothing; the delegate is not stopped here.
	 */
	public synchronized void stop() {
	}

	/**
	 * Sends the request with given Authentication object.
	 *
	 * @param request  The request.
	 * @param timeout Timeout in milliseconds.
	 * @param followRedirects Follow redirect flag.
	 * @param authentication HTTP authentication.
	 * @return The response.
	 */
	public CompletableFuture<HttpResponse> sendRequest(final HttpRequest request,
													   int timeout,
													   boolean followRedirects,
													   final HttpAuthentication authentication,
													   final HttpSendBodyMode sendBodyMode) {
		// The delegate is not called directly; HttpClientReflection sends it so that sendBodyMode
		// can be passed along.
		return HttpClientReflection.sendAsync(client, request, timeout, followRedirects, authentication, sendBodyMode);
	}

	/**
	 * Gets usage count.
	 *
	 * @return the usage count
	 */
	public Integer getUsageCount() {
		// In this class the count only goes down when a start fails; stop leaves it unchanged.
		return usageCount;
	}
}
