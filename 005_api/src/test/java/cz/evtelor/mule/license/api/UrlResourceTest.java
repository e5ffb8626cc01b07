/*
 * Checks that UrlResource, when sent through a configured HTTP proxy, does not answer the remote
 * server's Basic challenge with the proxy's credentials. A loopback HttpServer acts as the proxy;
 * it records each request's Authorization header and always returns 401 with a Basic challenge.
 * The proxy system properties are JVM-wide, so they are set only around the call and cleared in
 * finally along with stopping the server.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class UrlResourceTest {

    @Test
    void proxyCredentialsAreNotHandedToTheRemoteServer() throws Exception {
        // The proxy passes on the remote server's Basic challenge; the proxy's credentials must not answer it.
        final List<String> authorizations = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below; backlog 0 asks for the system
        // default.
        final HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", which the final
            // assertion compares against.
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"licences\"");
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        proxy.start();
        System.setProperty(LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME, "127.0.0.1");
        System.setProperty(LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME, String.valueOf(proxy.getAddress().getPort()));
        System.setProperty(LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME, "proxy-user");
        System.setProperty(LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME, "proxy-secret");
        try {
            // The host is never resolved directly; the request reaches the recording proxy and the
            // 401 surfaces as an IOException.
            assertThrows(IOException.class, () -> new UrlResource("http://licences.test/licences").getInputStream());
            // Exactly one entry, without credentials: a retry carrying the proxy's username and
            // password would add a second entry.
            assertEquals(List.of("null"), authorizations);
        } finally {
            System.clearProperty(LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME);
            System.clearProperty(LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME);
            System.clearProperty(LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME);
            System.clearProperty(LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME);
            // A delay of zero stops the server at once.
            proxy.stop(0);
        }
    }

}
