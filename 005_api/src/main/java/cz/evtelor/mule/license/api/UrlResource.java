package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_NON_PROXY_HOSTS_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

/**
 * This class represents extension of UrlResource to support proxy settings and URLs with basic authentication.
 *
 */
public class UrlResource extends org.springframework.core.io.UrlResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(UrlResource.class);

    // Default timeout to connect.
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    // Default timeout to read.
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    public UrlResource(URL url) {
        super(url);
    }

    public UrlResource(URI uri) throws MalformedURLException {
        super(uri);
    }

    public UrlResource(String path) throws MalformedURLException {
        super(path);
    }

    public UrlResource(String protocol, String location) throws MalformedURLException {
        this(protocol, location, null);
    }

    public UrlResource(String protocol, String location, @Nullable String fragment) throws MalformedURLException {
        super(protocol, location, fragment);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        URLConnection con = null;
        final URL u = getURL();
        boolean requiresAuthentication = false;

        // Check if URL should be proxied.
        if (isProxied(u)) {
            final String host = System.getProperty(LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME);
            final int port = Integer.parseInt(System.getProperty(LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME, "80"));
            final String username = System.getProperty(LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME);
            final String password = System.getProperty(LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME);

            final Proxy passThrough = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));

            LOGGER.info("Using HTTP passthrough proxy: {}", passThrough);

            if (u.getProtocol().equalsIgnoreCase("HTTP")) {
                LOGGER.warn("Using HTTP passthrough with HTTP protocol is not allowed by default in Java.");
            }

            con = u.openConnection(passThrough);

            if (username != null) {
                Authenticator.setDefault(new Authenticator() {

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Proxy credentials are handed to the proxy alone, never to the remote server.
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
                    }

                });

                requiresAuthentication = true;
            }
        } else {
            con = u.openConnection();
        }

        // Check for basic authentication
        if (u.getUserInfo() != null) {
            // TODO: add support for usernames with ':' in the username.
            final String[] authParts = u.getUserInfo().split(":", 2);

            if (authParts.length > 0) {
                final String username = URLDecoder.decode(authParts[0], "UTF-8");
                String password = null;

                if (authParts.length == 2) {
                    password = URLDecoder.decode(authParts[1], "UTF-8");
                }

                // Authorization header name is not available as a constant.
                con.setRequestProperty("Authorization", Utils.getBasicHeader(username, password));
            }
        }

        try {
            if (isHttpConnection(con)) {
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                con.setReadTimeout(READ_TIMEOUT_MILLIS);

                final HttpURLConnection httpCon = (HttpURLConnection) con;
                httpCon.connect();

                // TODO: add proper handling of all the HTTP response codes.
                LOGGER.debug("HTTP response code: {}, message: {}", httpCon.getResponseCode(), httpCon.getResponseMessage());

                return httpCon.getInputStream();
            } else {
                return con.getInputStream();
            }
        } catch (IOException ioe) {
            if (isHttpConnection(con)) {
                final HttpURLConnection httpCon = (HttpURLConnection) con;
                try {
                    LOGGER.debug("HTTP response code: {}, message: {}", httpCon.getResponseCode(), httpCon.getResponseMessage());
                } catch (IOException responseError) {
                    ioe.addSuppressed(responseError);
                }
                // Disconnect from HTTP server in case of any problem to finish the connection
                httpCon.disconnect();
            }
            throw ioe;
        } finally {
            if (requiresAuthentication) {
                // Reset default authenticator in case of proxy used.
                Authenticator.setDefault(null);
            }
        }
    }

    /**
     * Method for checking whether the URL should be proxied using pass-through HTTP proxy or not.
     *
     * @param url URL to check.
     * @return {@code true} in case the URL should be proxied.
     */
    private boolean isProxied(URL url) {
        // Return false in case URL is not provided for any reason.
        if (url == null) {
            return false;
        }

        // Check if host is provided for proxy
        final String proxyHost = System.getProperty(LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME);

        if (proxyHost == null || proxyHost.isEmpty()) {
            return false;
        }

        // Check if non-proxy list is provided.
        final String nonProxyHosts = System.getProperty(LICENSE_RESOURCE_PROXY_NON_PROXY_HOSTS_SYSTEM_PROPERTY_NAME, "");

        return !Arrays.stream(nonProxyHosts.split(",")).anyMatch(p -> url.getHost().equalsIgnoreCase(p.trim()));
    }

    private boolean isHttpConnection(URLConnection urlConnection) {
        return urlConnection instanceof HttpURLConnection;
    }

}
