/*
 * Static helpers for the license crypto: loading keys from a java.security KeyStore, signing text
 * with SHA256withRSA, and encrypting or decrypting a License as JSON. Encryption and decryption
 * each derive the AES key from password and salt with PBKDF2, using the shared iteration count and
 * key length. Both also build the CBC IV the same way, so output of encryptLicense decrypts only
 * with the identical password and salt. sign yields the Base64 signature that LicenseReader checks
 * with the matching public key. License objects pass through the java.time-aware ObjectMapper from
 * Utils.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.PKI_ENC_ALG;
import static cz.evtelor.mule.license.api.Constants.PKI_ENC_CIPHER;
import static cz.evtelor.mule.license.api.Constants.PKI_ENC_KEY_SPEC;
import static cz.evtelor.mule.license.api.Constants.PKI_SIGN_ALG;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.evtelor.mule.license.api.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.KeySpec;
import java.text.MessageFormat;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents service handling all the security related tasks.
 *
 */
public final class SecurityService {

    /**
     * PBKDF2 iteration count; encryptLicense and decryptLicense must use the same value or the
     * derived keys differ.
     */
    private static final int ITERATION_COUNT = 65536;
    /**
     * Derived key size in bits, giving a 32-byte AES key.
     */
    private static final int KEY_LENGTH = 256;
    /**
     * IV size in bytes, matching the 16-byte AES block that CBC mode requires.
     */
    private static final int IV_LENGTH = 16;

    private SecurityService() {
        // Private constructor
    }

    public static KeyPair loadKeyPair(Path keystorePath, String keystoreType, String keystorePassword,
                                      String keyPassword, String alias) throws GeneralSecurityException, IOException {
        if (Files.exists(keystorePath) && !Files.isDirectory(keystorePath)) {
            final KeyStore keyStore = KeyStore.getInstance(keystoreType);
            // try-with-resources closes the file stream whether loading succeeds or throws.
            try (final InputStream keyStoreData = Files.newInputStream(keystorePath);) {
                keyStore.load(keyStoreData, keystorePassword.toCharArray());
                // An unknown alias yields a null entry and fails two lines later with
                // NullPointerException; a non-private-key entry fails this cast.
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
                // The public key comes from the certificate stored under the same alias.
                PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
                PrivateKey privateKey = entry.getPrivateKey();
                return new KeyPair(publicKey, privateKey);
            }
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Unable to file certificate file {0}!", keystorePath));
        }
        // TODO: Rework this to support other certificate formats.
    }

    /**
     * Same steps as the path overload, but on a stream the caller owns; it is not closed here.
     */
    public static KeyPair loadKeyPair(InputStream keystoreData, String keystoreType, String keystorePassword,
                                      String keyPassword, String alias) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(keystoreType);
        keyStore.load(keystoreData, keystorePassword.toCharArray());
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
        PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
        PrivateKey privateKey = entry.getPrivateKey();
        return new KeyPair(publicKey, privateKey);
        // TODO: Rework this to support other certificate formats.
    }

    public static PublicKey loadPublicKey(Path keystorePath, String keystoreType, String keystorePassword,
                                          String keyPassword, String alias) throws GeneralSecurityException, IOException {
        if (Files.exists(keystorePath) && !Files.isDirectory(keystorePath)) {
            return loadPublicKey(Files.newInputStream(keystorePath), keystoreType, keystorePassword, keyPassword, alias);
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Unable to file certificate file {0}!", keystorePath));
        }
    }

    public static PublicKey loadPublicKey(InputStream keystoreData, String keystoreType, String keystorePassword,
                                          String keyPassword, String alias) throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(keystoreType);
        keyStore.load(keystoreData, keystorePassword.toCharArray());

        final Certificate certificate = keyStore.getCertificate(alias);

        // An alias with no certificate is reported with an explicit message instead of returning
        // null.
        if (certificate == null) {
            throw new IllegalStateException(MessageFormat.format("Could not find public key under alias {0} in the keystore!", alias));
        }

        return certificate.getPublicKey();
        // TODO: Rework this to support other certificate formats.
    }

    /**
     * Signs the UTF-8 bytes of the text and Base64-encodes the raw signature, which is the form
     * LicenseReader decodes before verifying.
     */
    public static String sign(String dataToSign, PrivateKey pk) throws GeneralSecurityException, UnsupportedEncodingException {
        final Signature sign = Signature.getInstance(PKI_SIGN_ALG);
        sign.initSign(pk);
        sign.update(dataToSign.getBytes("UTF-8"));
        byte[] signature = sign.sign();

        return Base64.getEncoder().encodeToString(signature);
    }

    public static String encryptLicense(License licence, String password, String salt) throws GeneralSecurityException, JsonProcessingException {
        // The IV is neither stored nor sent with the ciphertext; decryptLicense builds it
        // identically, so the two must stay in step.
        byte[] iv = new byte[IV_LENGTH];
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        final SecretKeyFactory factory = SecretKeyFactory.getInstance(PKI_ENC_ALG);
        // salt.getBytes uses the platform default charset, so a non-ASCII salt must run under the
        // same charset at both ends.
        final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), ITERATION_COUNT, KEY_LENGTH);

        final SecretKey secretKey = factory.generateSecret(spec);
        // PBKDF2 returns a generic key; rewrapping its encoded bytes as an AES SecretKeySpec lets
        // the AES cipher accept it.
        final SecretKey secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), PKI_ENC_KEY_SPEC);

        final Cipher cipher = Cipher.getInstance(PKI_ENC_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

        final ObjectMapper om = Utils.getObjectMapper();

        // The License becomes JSON bytes, is encrypted with PKCS5 padding, then Base64-encoded so
        // it can sit as text between separators of the license file.
        return Base64.getEncoder().encodeToString(cipher.doFinal(om.writeValueAsBytes(licence)));
    }

    public static License decryptLicense(String encryptedLicense, String password, String salt, Class<? extends License> type)
            throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        final SecretKeyFactory factory = SecretKeyFactory.getInstance(PKI_ENC_ALG);
        final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), ITERATION_COUNT, KEY_LENGTH);

        final SecretKey secretKey = factory.generateSecret(spec);
        final SecretKey secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), PKI_ENC_KEY_SPEC);

        final Cipher cipher = Cipher.getInstance(PKI_ENC_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

        // Reverses encryptLicense's last step: Base64 text back to ciphertext bytes.
        final byte[] decoded = Base64.getDecoder().decode(encryptedLicense);

        final ObjectMapper om = Utils.getObjectMapper();

        // The decrypted JSON is mapped onto the given type; LicenseReader passes AbstractLicense.
        // A wrong password or salt typically throws, either from doFinal or from the JSON read.
        return om.readValue(cipher.doFinal(decoded), type);
    }

}
