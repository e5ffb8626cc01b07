package cz.evtelor.mule.license.api;

/**
 * Provider of global Mule Integration Eye license manager.
 * 
 *
 */
public interface ManagerProvider {

	LicenseManager getLicenseManager();
	
}
