/*
 * Immutable pair of the Keycloak authentication filter and the adapter deployment context, created
 * by AuthenticationConfig during initialisation.
 */
package cz.evtelor.mule.security.internal.config;

import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;

/**
 * This is a holder of Keycloak security configuration objects.
 */
public class KeycloakSecurityHolder {

	private final KeycloakAuthenticationProcessingFilter keycloakFilter;
	private final AdapterDeploymentContext deploymentContext;
	
	/**
	 * Package-private, so only classes in this package can create it; no null check is done, and
	 * the fields keep whatever was passed in.
	 */
	KeycloakSecurityHolder(KeycloakAuthenticationProcessingFilter keycloakFilter, AdapterDeploymentContext deploymentContext) {
		this.keycloakFilter = keycloakFilter;
		this.deploymentContext = deploymentContext;
	}

	public KeycloakAuthenticationProcessingFilter getKeycloakFilter() {
		return keycloakFilter;
	}

	public AdapterDeploymentContext getDeploymentContext() {
		return deploymentContext;
	}

}
