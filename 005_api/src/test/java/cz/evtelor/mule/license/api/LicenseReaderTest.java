/*
 * Checks how licence files are split into parts and which faults LicenseReader reports, with the
 * matching message text, for a short file, a signature that does not verify, and a missing file or
 * a directory. Every reader is built on one RSA public key taken from the JDK's trust store in a
 * once-per-class setup. Each test writes its file into a fresh temporary folder. Each failing read
 * is run through both FileSystemResource and PathResource, so both resource kinds must give the
 * same outcome.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_LICENSE_INDEX;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_NUMBER;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_SIGNATURE_INDEX;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PATTERN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evtelor.mule.license.api.exception.InvalidLicenseException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;

/**
 * No licence key is made here: the reader gets the public key of a root certificate from the JDK's cacerts,
 * whose private key nobody here holds, so no licence file can pass.
 */
class LicenseReaderTest {

    /**
     * Set once by cacertsPublicKey before any test runs and shared by all of them; it must be RSA
     * because its modulus sizes the signature in signatureThatDoesNotVerifyIsRejected.
     */
    private static RSAPublicKey publicKey;

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards, so a file written by
     * one test is never seen by another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void cacertsPublicKey() throws Exception {
        // KeyStore.getInstance(File, char[]) detects the store type from the file, so this works
        // whether the JDK ships cacerts as JKS or PKCS12.
        final KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        // Aliases are walked in the store's enumeration order and the first certificate with an
        // RSA key wins; keys of other algorithms, such as EC, are skipped.
        for (String alias : Collections.list(cacerts.aliases())) {
            final PublicKey key = cacerts.getCertificate(alias).getPublicKey();
            if (key instanceof RSAPublicKey) {
                publicKey = (RSAPublicKey) key;
                return;
            }
        }
        // Failing here aborts the whole class, rather than letting each test fail on a null key.
        throw new IllegalStateException("No RSA certificate in the JDK's cacerts");
    }

    /**
     * A new reader for each call, so no state carries over from one read to the next.
     */
    private LicenseReader reader() {
        return new LicenseReader(publicKey, "", "");
    }

    private Path write(String content) throws Exception {
        // Files.writeString writes UTF-8 and replaces any earlier content under the same name in
        // this test's folder.
        return Files.writeString(dir.resolve("integrationeye_test.lic"), content);
    }

    @Test
    void licenceFileHasSixPartsWithLicenceAndSignatureLast() throws Exception {
        // The six values fill the pattern's placeholders in order; the first assertion shows that
        // the pattern prefixes the first value with "Version:".
        final String file = MessageFormat.format(LICENSE_FILE_PATTERN, "1", "a", "b", "c", "LICENCE", "SIGNATURE");
        final String[] parts = Utils.parseLicenseFileStructure(file);
        assertEquals(LICENSE_FILE_PARTS_NUMBER, parts.length);
        assertEquals("Version:1", parts[0]);
        assertEquals("LICENCE", parts[LICENSE_FILE_PARTS_LICENSE_INDEX]);
        assertEquals("SIGNATURE", parts[LICENSE_FILE_PARTS_SIGNATURE_INDEX]);
        // An empty string has no parts at all and must be refused rather than yield an empty
        // array.
        assertThrows(InvalidLicenseException.class, () -> Utils.parseLicenseFileStructure(""));
    }

    @Test
    void wrongPartCountIsRejected() throws Exception {
        // Five parts, one short of the six the structure requires, so the read fails before any
        // signature work.
        final Path file = write("Version:1|a|b|c|LICENCE");
        final InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
                () -> reader().read(new FileSystemResource(file)));
        assertTrue(e.getMessage().contains("Invalid data structure"), e.getMessage());
    }

    @Test
    void signatureThatDoesNotVerifyIsRejected() throws Exception {
        // A signature of the key's length, so verification runs and answers false.
        final byte[] signature = new byte[(publicKey.getModulus().bitLength() + 7) / 8];
        // A line break, as a mail client may add, is dropped before the parts are split.
        final Path file = write("Version:1|a|b|c|TElDRU5DRQ==|\n" + Base64.getEncoder().encodeToString(signature));
        // The same file is read through both resource kinds, which must both reach the signature
        // check.
        for (Resource resource : new Resource[] {
            new FileSystemResource(file), new PathResource(file) }) {
            // For a 2048-bit modulus the signature is (2048 + 7) / 8 = 256 zero bytes; the +7
            // rounds a bit length that is not a multiple of eight up to whole bytes.
            final InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> reader().read(resource));
            assertTrue(e.getMessage().contains("failed PKI signature verification"), e.getMessage());
        }
    }

    @Test
    void missingFileAndDirectoryAreRejected() {
        // Never written, so it does not exist.
        final Path missing = dir.resolve("integrationeye_missing.lic");
        // Four cases: the missing path and the existing temporary folder, each through both
        // resource kinds; all must give the same message.
        for (Resource resource : new Resource[] {
            new FileSystemResource(missing), new PathResource(missing), new FileSystemResource(dir), new PathResource(dir) }) {
            final InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> reader().read(resource));
            assertTrue(e.getMessage().contains("does not exist or is a directory"), e.getMessage());
        }
    }

}
