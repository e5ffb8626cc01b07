package cz.evtelor.mule.license.manager.api;

import static cz.evtelor.mule.license.api.Constants.DEFAULT_LICENSE_LOCATION;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FOLDER_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.LICENSE_RESOURCE_URL_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.MULE_HOME_SYSTEM_PROPERTY_NAME;

import cz.evtelor.mule.license.api.LicenseManager;
import cz.evtelor.mule.license.api.LicenseManagerHolder;
import cz.evtelor.mule.license.api.LicenseManagerProvider;
import cz.evtelor.mule.license.api.UrlResource;
import cz.evtelor.mule.license.manager.internal.DefaultLicenseManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Default {@link LicenseManagerProvider}, loaded by {@link LicenseManagerHolder}. On class load it builds a
 * {@link DefaultLicenseManager} from the vendor's keystore on the classpath, loads the licences and hands the
 * manager to the holder. Any failure is logged and leaves no manager, so every licensed start is refused.
 */
public class DefaultLicenseManagerProvider implements LicenseManagerProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLicenseManagerProvider.class);

    /**
     * Classpath resource of the vendor's PKCS12 keystore holding the licence signing certificate.
     */
    public static final String KEYSTORE_RESOURCE = "integrationeye.p12";

    // The passwords, the alias, the secret and the salt are withheld with the vendor's keystore, which is not shipped.
    private static final String KEYSTORE_PASSWORD = "";
    private static final String KEYSTORE_ALIAS = "";
    private static final String KEY_PASSWORD = "";
    private static final String SECRET = "";
    private static final String SALT = "";

    private static LicenseManager licenseManager;

    static {
        try {
            licenseManager = createLicenseManager();
            if (licenseManager != null) {
                LicenseManagerHolder.setLicenseManager(licenseManager);
            }
        } catch (Exception | LinkageError e) {
            LOGGER.error("Failed to create the license manager, no license will be available: {}", e.toString(), e);
        }
    }

    private static LicenseManager createLicenseManager() throws Exception {
        if (DefaultLicenseManagerProvider.class.getClassLoader().getResource(KEYSTORE_RESOURCE) == null) {
            LOGGER.error("License keystore {} was not found on the classpath, no license manager is created.", KEYSTORE_RESOURCE);
            return null;
        }
        final Resource resource = licenseResource();
        if (resource == null) {
            LOGGER.error("No license location is set: none of the properties {}, {} or {} is given, no license manager is created.",
                    LICENSE_RESOURCE_URL_SYSTEM_PROPERTY_NAME, LICENSE_FOLDER_SYSTEM_PROPERTY_NAME, MULE_HOME_SYSTEM_PROPERTY_NAME);
            return null;
        }
        final DefaultLicenseManager manager = new DefaultLicenseManager(KEYSTORE_RESOURCE, KEYSTORE_PASSWORD, KEYSTORE_ALIAS,
                KEY_PASSWORD, SECRET, SALT);
        manager.loadLicenses(resource);
        return manager;
    }

    private static Resource licenseResource() throws Exception {
        final String url = System.getProperty(LICENSE_RESOURCE_URL_SYSTEM_PROPERTY_NAME);
        if (url != null && !url.trim().isEmpty()) {
            return new UrlResource(url.trim());
        }
        final String folder = System.getProperty(LICENSE_FOLDER_SYSTEM_PROPERTY_NAME);
        if (folder != null && !folder.trim().isEmpty()) {
            return new FileSystemResource(folder.trim());
        }
        final String muleHome = System.getProperty(MULE_HOME_SYSTEM_PROPERTY_NAME);
        if (muleHome != null && !muleHome.trim().isEmpty()) {
            return new FileSystemResource(new File(muleHome.trim(), DEFAULT_LICENSE_LOCATION));
        }
        return null;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

}
