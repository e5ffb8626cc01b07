/*
 * Drives DefaultLicenseManager against a PKCS12 keystore that holds only a certificate copied from
 * the JDK's trust store and is written into the test classes folder so the class loader finds it.
 * Before each test a folder is filled with two .lic files that cannot pass and one file of another
 * name. Loading it yields no licences, so borrowing is refused, while every pool MBean and the
 * manager MBean are still registered. A second manager in the same JVM is refused. MBeans live in
 * the JVM-wide platform server, so they are unregistered after each test to let the next one
 * register afresh.
 */
package cz.evtelor.mule.license.manager.internal;

import static cz.evtelor.mule.license.api.Constants.MBEAN_DEMO_POOL;
import static cz.evtelor.mule.license.api.Constants.MBEAN_MANAGER_NAME;
import static cz.evtelor.mule.license.api.Constants.MBEAN_OFFLINE_POOL;
import static cz.evtelor.mule.license.api.Constants.MBEAN_ONLINE_POOL;
import static cz.evtelor.mule.license.api.Constants.MBEAN_STARTUP_POOL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;

import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;

/**
 * The manager reads a keystore from the classpath. No key is made for it: the test keystore holds only a root
 * certificate taken from the JDK's cacerts, whose private key nobody here holds, so no licence file can pass.
 */
class DefaultLicenseManagerTest {

    /**
     * Classpath name the manager is given; it matches the file written in the setup.
     */
    private static final String KEYSTORE = "cacerts-certificate-only.p12";
    private static final String ALIAS = "cacerts-root";
    /**
     * Every name the manager registers, so unregisterMBeans can clear them all.
     */
    private static final String[] MBEANS = { MBEAN_DEMO_POOL, MBEAN_STARTUP_POOL, MBEAN_OFFLINE_POOL, MBEAN_ONLINE_POOL,
        MBEAN_MANAGER_NAME };
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    /**
     * Set in the setup and used again at the end to delete the file.
     */
    private static Path keystore;

    @TempDir
    Path folder;

    @BeforeAll
    static void certificateOnlyKeystoreOnTheClasspath() throws Exception {
        final KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store that entries can be added to.
        store.load(null, null);
        // Takes whichever certificate comes first in the trust store; only its public key can be
        // used, since no private key is stored.
        store.setCertificateEntry(ALIAS, cacerts.getCertificate(cacerts.aliases().nextElement()));
        // The code source location is the root of the test classes folder, which is on the
        // classpath.
        keystore = Paths.get(DefaultLicenseManagerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(KEYSTORE);
        try (OutputStream out = Files.newOutputStream(keystore)) {
            // The store password written here is the one manager() passes.
            store.store(out, "changeit".toCharArray());
        }
    }

    @AfterAll
    static void removeKeystore() throws Exception {
        // Removes the keystore so it is not left in the build output.
        Files.deleteIfExists(keystore);
    }

    @BeforeEach
    void folderWithoutValidLicence() throws Exception {
        // Six parts but a signature that cannot verify; three parts, so the structure is wrong;
        // and a file whose name does not match the licence file pattern.
        Files.writeString(folder.resolve("integrationeye_unsigned.lic"), "Version:1|a|b|c|TElDRU5DRQ==|U0lHTkFUVVJF");
        Files.writeString(folder.resolve("integrationeye_short.lic"), "Version:1|a|b");
        Files.writeString(folder.resolve("readme.txt"), "not a licence");
    }

    @AfterEach
    void unregisterMBeans() throws Exception {
        // Only registered names are unregistered, since unregistering an absent MBean throws.
        for (String name : MBEANS) {
            if (SERVER.isRegistered(new ObjectName(name))) {
                SERVER.unregisterMBean(new ObjectName(name));
            }
        }
    }

    private static DefaultLicenseManager manager() throws Exception {
        // The secret and salt are never used: no licence passes the signature check.
        return new DefaultLicenseManager(KEYSTORE, "changeit", ALIAS, "", "", "");
    }

    @Test
    void folderWithoutValidLicenceLoadsNothingAndBorrowIsRefused() throws Exception {
        final DefaultLicenseManager manager = manager();
        // Every file is refused, so the returned collection of loaded licences is empty.
        assertTrue(manager.loadLicenses(new FileSystemResource(folder.toFile())).isEmpty());

        assertThrows(NoLicenseAvailableException.class, () -> manager.borrow("ILM", "1.0", "app"));
        // Registration does not depend on licences being found.
        for (String name : MBEANS) {
            assertTrue(SERVER.isRegistered(new ObjectName(name)), name);
        }
        // The demo pool starts enabled but has no copies to lend.
        assertEquals(true, SERVER.getAttribute(new ObjectName(MBEAN_DEMO_POOL), "Enabled"));
        assertEquals(0, SERVER.invoke(new ObjectName(MBEAN_DEMO_POOL), "remaining", null, null));
    }

    @Test
    void secondManagerInTheJvmIsRefused() throws Exception {
        // Loading a single file registers the first manager's MBeans.
        assertTrue(manager().loadLicenses(new FileSystemResource(folder.resolve("integrationeye_unsigned.lic"))).isEmpty());

        // The second manager fails on registration, before it reads the folder.
        final LicenseManagementException e = assertThrows(LicenseManagementException.class,
                () -> manager().loadLicenses(new FileSystemResource(folder.toFile())));
        assertTrue(e.getMessage().contains("more than one license manager"), e.getMessage());
    }

}
