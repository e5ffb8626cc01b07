package cz.evtelor.mule.ipm.internal.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages connections with an external HTTPService. Each instance of {@code HttpClientConnectionManager}
 * should be disposed along with the extensions to un-register all the shared clients used by the extension.
 *
 * @see org.mule.runtime.http.api.HttpService#getClientFactory()
 */
public class HttpClientConnectionManager implements Disposable {

	/**
	 * Filled by injection when the default constructor is used; the other constructor sets it
	 * directly.
	 */
	@Inject
	private HttpService httpService;

	private final Map<String, ShareableHttpClient> clients = new ConcurrentHashMap<>();
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientConnectionManager.class);

	/**
	 * Default ctor.
	 */
	public HttpClientConnectionManager() {
	}

	/**
	 * Ctor
	 *
	 * @param httpService the {@code HttpService} that will be used to
	 * create {@code HttpClient}s
	 */
	public HttpClientConnectionManager(final HttpService httpService) {
		this.httpService = httpService;
	}

	@Override
	public void dispose() {
		LOGGER.info("Disposing HTTP client connection manager {} with {} factories inside", this, clients.size());
		// Only drops the cached entries; the clients themselves are not stopped here.
		clients.clear();
	}

	/**
	 * The same config name always returns the same cached client. The supplier runs only on a
	 * cache miss, so a changed configuration under an existing name is not applied until
	 * disposeClient removes that entry.
	 */
	public synchronized ShareableHttpClient lookupOrCreate(String configName, final Supplier<? extends HttpClientConfiguration> configSupplier) {
		LOGGER.debug("lookupOrCreate http client for config name: {}, current number of http clients: {}", configName, clients.size());
		return clients.computeIfAbsent(configName, s ->
				new ShareableHttpClient(httpService.getClientFactory().create(configSupplier.get())));
	}

	/**
	 * Matching is by prefix, so a config named "api" also removes "api2".
	 */
	public synchronized void disposeClient(String configName) {
		// Dispose all clients whose key starts with the given config name
		clients.entrySet().removeIf(entry -> entry.getKey().startsWith(configName));
	}
}
