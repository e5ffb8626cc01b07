/*
 * Command-line check of a signed token. main reads a token and a properties file path, loads the
 * X.509 certificate named by public.certificate, and takes its public key. It then passes that
 * key, realm.url and two check flags to verify. verify builds a Keycloak RSATokenVerifier and
 * prints whether the token passed. Apart from the argument-count check, every outcome is reported
 * only as console output and nothing is thrown back.
 */
package cz.evtelor.mule.security.api;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.keycloak.RSATokenVerifier;
import org.keycloak.common.VerificationException;

public class TokenVerifier {

    public static void main(String[] args) {
        // Exactly two arguments are accepted, the token string and then the properties path. Any
        // other count fails before any file is opened, and outside the try below, so it propagates
        // to the caller.
        if (args.length != 2) {
            throw new IllegalArgumentException("Wrong number of arguments.\n\t" +
                    "Usage TokenVerifier tokenstring path/to/properties/file");
        }
        try {
            String token = args[0];
            String propertiesFile = args[1];

            Properties properties = new Properties();
            // The try-with-resources closes the reader once the properties are loaded, even when
            // load throws.
            try (Reader reader = new FileReader(propertiesFile);) {
                properties.load(reader);
            }

            // If public.certificate is absent, getProperty returns null and Paths.get throws
            // NullPointerException, which the outer catch prints.
            Path path = Paths.get(properties.getProperty("public.certificate"));
            // The X.509 factory parses the file contents; the cast relies on that factory
            // producing X509Certificate instances.
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new FileInputStream(path.toFile()));
            PublicKey publicKey = x509.getPublicKey();

            String realmUrl = properties.getProperty("realm.url");
            // Both flags default to "true" when their keys are missing. Boolean.valueOf treats
            // anything but a case-insensitive "true" as false, so a value like "yes" turns the
            // check off.
            boolean checkActive = Boolean.valueOf(properties.getProperty("check.active", "true"));
            boolean checkTokenType = Boolean.valueOf(properties.getProperty("check.type", "true"));
            new TokenVerifier().verify(token, publicKey, realmUrl, checkActive, checkTokenType);
        } catch (Exception e) {
            System.out.println("Error while verifying token. " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Verify JWT token.
     * 
     * @param token JWT token
     * @param publicKey public key used to verify token
     * @param realmUrl expected realm URL of the token
     * @param checkActive whether to check that the token is active
     * @param checkTokenType whether to check the token type
     */
    public void verify(String token, PublicKey publicKey, String realmUrl, boolean checkActive, boolean checkTokenType) {
        // The builder only records settings; no check runs until verify() is called below.
        RSATokenVerifier verifier = RSATokenVerifier.create(token)
                .publicKey(publicKey)
                .realmUrl(realmUrl)
                .checkActive(checkActive)
                .checkTokenType(checkTokenType);

        try {
            verifier.verify();
            System.out.println("Token is valid.");
        } catch (VerificationException e) {
            System.out.println("Token is invalid: " + e.getLocalizedMessage());
        } catch (Exception e) {
            System.out.println("Error while verifying token. " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
