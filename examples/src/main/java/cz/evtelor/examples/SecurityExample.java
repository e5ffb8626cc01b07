package cz.evtelor.examples;

import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.operation.AuthenticationOperations;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.stubs.host.AuthenticationHandlerRecorder;
import cz.evtelor.stubs.host.MuleHost;
import cz.evtelor.stubs.keycloak.KeycloakServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;

/**
 * The security module's example: starts the Keycloak stand-in (users of security/users.txt), loads
 * the module as the runtime does (registry bootstrap and the application's import of
 * keycloak-security.xml), builds the authentication config with the parameters given on the
 * command line and authenticates a request with the given Basic credentials. The module's start
 * borrows a licence first; without the vendor's licence it is refused, and the example ends there.
 * <p>
 * Arguments: {@code <user> <password> [parameter=value ...]}, e.g. {@code jdoe secret enable-token-cache=true}.
 */
public final class SecurityExample {

    private SecurityExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: SecurityExample <user> <password> [parameter=value ...]");
            return;
        }
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] nameValue = args[i].split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        Path users = Files.createTempFile("security-users", ".txt");
        try (InputStream in = SecurityExample.class.getResourceAsStream("/security/users.txt")) {
            Files.copy(in, users, StandardCopyOption.REPLACE_EXISTING);
        }
        try (KeycloakServer keycloak = new KeycloakServer(users, 300, 1800)) {
            System.setProperty("keycloak.url", keycloak.getUrl());
            System.out.println("Keycloak stand-in at " + keycloak.getUrl());
            System.setProperty(MuleHost.MODULES, "security");
            try (MuleHost host = new MuleHost("security-example", "classpath:keycloak-security.xml")) {
                host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
                try {
                    host.start();
                } catch (RuntimeException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.out.println("The module's start was refused (licence): " + e.getMessage().split(";")[0] + ": " + cause);
                    return;
                }
                AuthenticationConfig config = host.create(AuthenticationConfig.class, parameters);
                AuthenticationOperations operations = host.create(AuthenticationOperations.class, Map.of());
                MultiMap<String, String> headers = new MultiMap<>();
                headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((args[0] + ":" + args[1]).getBytes()));
                AuthenticationHandlerRecorder handler = new AuthenticationHandlerRecorder(host);
                operations.authenticate(config, host.create(AuthenticationParameters.class, parameters), "security-example", null,
                        new HashMap<>(), new HttpRequestAttributes(headers, "GET", "/api", "/api", "127.0.0.1"), handler, null);
                Authentication authentication = handler.getAuthentication().get();
                System.out.println("Authenticated " + operations.getPrincipal(handler) + ": " + authentication);
                System.out.println("Access token: " + operations.getAccessToken(handler));
            } finally {
                Files.deleteIfExists(users);
            }
        }
    }

}
