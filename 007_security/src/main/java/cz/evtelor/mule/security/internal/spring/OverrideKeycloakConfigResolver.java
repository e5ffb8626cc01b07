package cz.evtelor.mule.security.internal.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;
import org.springframework.core.io.Resource;
import org.springframework.security.access.AccessDeniedException;

/**
 * The Keycloak deployment of a request: the application's adapter file (keycloak.json), or, when
 * the authenticate operation put a realm or client override on the request (the headers
 * HEADER_REALM_OVERRIDE and HEADER_CLIENT_ID_OVERRIDE), the adapter file
 * "/keycloak-&lt;realm&gt;$&lt;client&gt;.json" on the classpath, the part not overridden taken from
 * keycloak.json, as for token-validate. Each deployment is built once. keycloak-security.xml hands
 * it to the adapter deployment context.
 */
public class OverrideKeycloakConfigResolver implements KeycloakConfigResolver {

  private final KeycloakDeployment defaultDeployment;
  private final Map<String, KeycloakDeployment> deployments = new ConcurrentHashMap<>();

  public OverrideKeycloakConfigResolver(Resource keycloakConfigFile) throws IOException {
    try (InputStream config = keycloakConfigFile.getInputStream()) {
      this.defaultDeployment = KeycloakDeploymentBuilder.build(config);
    }
  }

  @Override
  public KeycloakDeployment resolve(HttpFacade.Request request) {
    String realm = request.getHeader("HEADER_REALM_OVERRIDE");
    String client = request.getHeader("HEADER_CLIENT_ID_OVERRIDE");
    if (realm == null && client == null) {
      return defaultDeployment;
    }
    String file = "/keycloak-" + (realm == null ? defaultDeployment.getRealm() : realm) + "$"
        + (client == null ? defaultDeployment.getResourceName() : client) + ".json";
    return deployments.computeIfAbsent(file, name -> {
      InputStream config = getClass().getResourceAsStream(name);
      if (config == null) {
        throw new AccessDeniedException("Not able to find the file " + name);
      }
      return KeycloakDeploymentBuilder.build(config);
    });
  }
}
