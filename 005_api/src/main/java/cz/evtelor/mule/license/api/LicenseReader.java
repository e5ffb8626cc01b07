/*
 * Reads a license resource, verifies its SHA256withRSA signature with the public key and decrypts
 * the license part with the password and salt. For file-backed resources, read first checks that
 * the file exists and is not a directory. It then loads the whole text, removes line feeds and
 * splits it into six parts. It verifies the signature, and only then passes the license part to
 * SecurityService.decryptLicense. Failures in the reading and verifying steps come back as
 * InvalidLicenseException.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_DATA_SEPARATOR;
import static cz.evtelor.mule.license.api.Constants.LICENSE_DATA_VERSION_PREFIX;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_LICENSE_INDEX;
import static cz.evtelor.mule.license.api.Constants.LICENSE_FILE_PARTS_SIGNATURE_INDEX;
import static cz.evtelor.mule.license.api.Constants.PKI_SIGN_ALG;

import cz.evtelor.mule.license.api.exception.InvalidLicenseException;
import cz.evtelor.mule.license.api.license.AbstractLicense;
import cz.evtelor.mule.license.api.license.License;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.MessageFormat;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;

/**
 * Reader of the encrypted license files.
 *
 */
public class LicenseReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseReader.class);

    private PublicKey publicKey;
    /**
     * Together with salt, feeds the PBKDF2 key derivation that decrypts the license part.
     */
    private String password;
    private String salt;

    public LicenseReader(PublicKey publicKey, String password, String salt) {
        super();
        this.publicKey = publicKey;
        this.password = password;
        this.salt = salt;
    }

    public License read(Resource licenseResource) throws InvalidLicenseException, GeneralSecurityException {

        // These checks run outside the try block, so a missing file keeps its own message instead
        // of the generic read error.
        if (licenseResource instanceof FileSystemResource) {
            final Path path = ((FileSystemResource) licenseResource).getFile().toPath();

            checkFile(path);
        }

        // An IOException from getFile becomes IllegalStateException here, not
        // InvalidLicenseException.
        if (licenseResource instanceof PathResource) {
            final PathResource pr = (PathResource) licenseResource;
            Path path = null;

            try {
                path = pr.getFile().toPath();
            } catch (IOException e) {
                throw new IllegalStateException("Failed to get license file!", e);
            }

            checkFile(path);
        }

        LOGGER.info("Reading license {}", licenseResource);
        // Read license file as String and clean all the new lines in case of provided value.
        try {
            // Only line feeds are stripped; the bytes are decoded with the platform default
            // charset.
            final String license = new String(IOUtils.toByteArray(licenseResource.getInputStream())).replaceAll("[\\n]", "");
            final String[] parts = Utils.parseLicenseFileStructure(license);

            // Strips the prefix from parts[0]; the version is only logged.
            final String version = parts[0].replace(LICENSE_DATA_VERSION_PREFIX, "");
            LOGGER.info("License version: {}", version);

            // The signed text runs up to and including the last separator: for
            // 'Version:1|a|b|c|L|S' it is 'Version:1|a|b|c|L|'.
            final String dataToVerify = license.substring(0, license.lastIndexOf(LICENSE_DATA_SEPARATOR) + 1);
            final Signature sig = Signature.getInstance(PKI_SIGN_ALG);
            sig.initVerify(publicKey);
            sig.update(dataToVerify.getBytes("UTF-8"));

            // The signature part is Base64; malformed text throws IllegalArgumentException, which
            // the catch below also wraps.
            if (!sig.verify(Base64.getDecoder().decode(parts[LICENSE_FILE_PARTS_SIGNATURE_INDEX]))) {
                throw new InvalidLicenseException(MessageFormat.format("Provided license failed PKI signature verification! Resource: {0}",
                        licenseResource));
            }

            return SecurityService.decryptLicense(parts[LICENSE_FILE_PARTS_LICENSE_INDEX], password, salt, AbstractLicense.class);
        } catch (Exception e) {
            // This also catches the signature failure thrown above, so its message ends up nested
            // in this one.
            throw new InvalidLicenseException(MessageFormat.format("Could not read license data from {0}! {1}",
                    licenseResource, e.getLocalizedMessage()), e);
        }
    }

    private void checkFile(Path licenseFilePath) throws InvalidLicenseException {
        if (Files.exists(licenseFilePath) && !Files.isDirectory(licenseFilePath)) {
            return;
        }

        throw new InvalidLicenseException(MessageFormat.format("Provided license file {0} does not exist or is a directory!",
                licenseFilePath));
    }

}
