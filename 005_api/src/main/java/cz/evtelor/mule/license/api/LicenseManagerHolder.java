package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.DEFAULT_LICENSE_MANAGER_PROVIDER_CLASS_NAME;

/**
 *
 * This class represents holder of the license manager instance.
 *
 */
public final class LicenseManagerHolder {

    static {
        try {
            // Initiate the default instance to be used if licenses were not provided in another way.
            Class.forName(DEFAULT_LICENSE_MANAGER_PROVIDER_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static LicenseManager licenseManager;

    private LicenseManagerHolder() {
        super();
    }

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public static void setLicenseManager(LicenseManager licenseManager) {
        LicenseManagerHolder.licenseManager = licenseManager;
    }

}
