package cz.evtelor.mule.license.api;

/**
 *
 * Interface of provider class for license manager to externalize creation.
 *
 */
public interface LicenseManagerProvider {

    /**
     * Get the instance of the license manager.
     *
     * @return Instance of license manager.
     */
    LicenseManager getLicenseManager();

}
