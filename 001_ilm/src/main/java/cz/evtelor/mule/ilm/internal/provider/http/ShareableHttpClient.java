/*
 * Wraps one CloseableHttpClient with a usage count so several users can share it. Each user calls
 * start before use and stop when done, and the delegate is closed only when the count falls back
 * to zero. The execute overloads pass straight through to the delegate without checking the count.
 * start, stop and getUsageCount are synchronized, so the decrement and close in stop run as one
 * step relative to other callers.
 */
package cz.evtelor.mule.ilm.internal.provider.http;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareableHttpClient {

	private static final Logger logger = LoggerFactory.getLogger(ShareableHttpClient.class);
	
	private final CloseableHttpClient delegate;
	
	/**
	 * start and stop must be balanced, because the close happens only when the count returns to
	 * exactly zero. For example, two starts followed by two stops close the client on the second
	 * stop.
	 */
	private final AtomicInteger usageCount = new AtomicInteger(0);
	
	ShareableHttpClient(final CloseableHttpClient delegate) {
		this.delegate = delegate;
	}
	
	public synchronized void start() {
		usageCount.incrementAndGet();
	}
	
	public synchronized boolean stop() {
		// Returns true only when this call closed the delegate. A failed close is logged and
		// reported as false, and the count stays at zero.
		if (usageCount.decrementAndGet() == 0) {
			try {
				delegate.close();
				return true;
			} catch (IOException e) {
				logger.warn("Failed to close http client", e);
			}
		}
		return false;
	}
	
	public synchronized Integer getUsageCount() {
		return this.usageCount.get();
	}
	
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return delegate.execute(target, request, context);
	}

	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return delegate.execute(request, context);
	}

	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return delegate.execute(request);
	}

	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return delegate.execute(target, request);
	}
	
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return delegate.execute(request, responseHandler);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return delegate.execute(request, responseHandler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return delegate.execute(target, request, responseHandler);
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		return delegate.execute(target, request, responseHandler, context);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ShareableHttpClient [delegate=");
		builder.append(delegate);
		builder.append(", usageCount=");
		// Appends the AtomicInteger, whose toString gives its current value.
		builder.append(usageCount);
		builder.append("]");
		return builder.toString();
	}
}
