package cz.evtelor.examples;

import static cz.evtelor.mule.license.api.Constants.LICENSE_FOLDER_SYSTEM_PROPERTY_NAME;

import cz.evtelor.mule.license.api.LicenseManager;
import cz.evtelor.mule.license.api.LicenseManagerHolder;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;

import java.io.File;

/**
 * The licence library's example: loads the licences of a folder through {@link DefaultLicenseManagerProvider} and
 * {@link LicenseManagerHolder}, then tries to borrow a licence for a component. The vendor's keystore is not
 * shipped, so no manager is made and the borrow is refused.
 * <p>
 * Arguments: {@code <licence folder> [component]}.
 */
public final class LicenseExample {

    private static final String COMPONENT_VERSION = "1.0.0";
    private static final String APPLICATION_NAME = "examples";

    private LicenseExample() {
        super();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: LicenseExample <licence folder> [component]");
            return;
        }
        final String component = args.length > 1 ? args[1] : "ILM";
        System.setProperty(LICENSE_FOLDER_SYSTEM_PROPERTY_NAME, new File(args[0]).getAbsolutePath());

        // The holder loads the provider, which builds the manager from the keystore and the folder.
        final LicenseManager manager = LicenseManagerHolder.getLicenseManager();
        if (manager == null) {
            System.out.println("Refused: no licence manager was made (keystore " + DefaultLicenseManagerProvider.KEYSTORE_RESOURCE
                    + "); the log above says why.");
            return;
        }
        try {
            final License licence = manager.borrow(component, COMPONENT_VERSION, APPLICATION_NAME);
            System.out.println("Borrowed for " + component + ":" + licence.printLicense(null));
            manager.release(licence, component, COMPONENT_VERSION, APPLICATION_NAME);
        } catch (NoLicenseAvailableException | LicenseManagementException e) {
            System.out.println("Refused for " + component + ": " + e.getMessage());
        }
    }

}
