/*
 * Checks that, with the vendor keystore absent from the classpath, no licence manager comes into
 * being: LicenseManagerHolder loads the provider without failing, both the holder and the provider
 * return null, and no manager MBean is registered. The licence folder property is set around the
 * test and cleared after it.
 */
package cz.evtelor.mule.license.manager.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_FOLDER_SYSTEM_PROPERTY_NAME;
import static cz.evtelor.mule.license.api.Constants.MBEAN_MANAGER_NAME;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.evtelor.mule.license.api.LicenseManagerHolder;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultLicenseManagerProviderTest {

    @Test
    void withoutTheVendorKeystoreNoManagerIsMade(@TempDir Path folder) throws Exception {
        // A licence location is given, so only the missing keystore can be why no manager is made.
        System.setProperty(LICENSE_FOLDER_SYSTEM_PROPERTY_NAME, folder.toString());
        try {
            // The holder loads the provider, which must not fail the holder's class initialisation.
            assertNull(LicenseManagerHolder.getLicenseManager());
            assertNull(new DefaultLicenseManagerProvider().getLicenseManager());
            assertNull(getClass().getClassLoader().getResource(DefaultLicenseManagerProvider.KEYSTORE_RESOURCE));
            // No manager means no manager MBean in the platform server.
            assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(MBEAN_MANAGER_NAME)));
        } finally {
            System.clearProperty(LICENSE_FOLDER_SYSTEM_PROPERTY_NAME);
        }
    }

}
