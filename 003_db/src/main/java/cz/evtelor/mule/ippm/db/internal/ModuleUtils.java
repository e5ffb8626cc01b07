/*
 * Turns configuration locations into file system paths, and encrypts or decrypts short ASCII
 * strings such as database credentials. getResourcePath resolves a "classpath:" location through
 * the given class loader, opening a jar's file system when needed, and passes any other string
 * straight to Paths.get. crypt puts an 8-byte reading of MonotonicClock in front of the data,
 * encrypts the result with a key built from a DES key spec and Base64-encodes it. decrypt reverses
 * those steps and drops the prefix, so both calls must use the same cipher name.
 */
package cz.evtelor.mule.ippm.db.internal;

import cz.evtelor.mule.ippm.db.api.DatabasePropertyProviderError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.mule.runtime.extension.api.exception.ModuleException;

public final class ModuleUtils {

	/**
	 * 64 bits / 8 = 8, the length of the timestamp prefix in both crypt and decrypt.
	 */
	private static final int LONG_SIZE_IN_BYTES = Long.SIZE / Byte.SIZE;
	// This the password for crypting/encrypting the database username/password
	private static final String CRYPTO_PASSWORD = "";
	private static final Charset US_ASCII = Charset.forName("US-ASCII");
	private static final String CLASSPATH_RESOURCE_PREFIX = "classpath:";

	private ModuleUtils() {
		// private, only static usage allowed
	}

	public static boolean isClasspathResource(final String path) {
		if (path != null && path.startsWith(CLASSPATH_RESOURCE_PREFIX)) {
			return true;
		}
		return false;
	}

	public static Path getResourcePath(final String path, final ClassLoader cl) {
		if (isClasspathResource(path)) {
			try {
				// Only the text between the first and second colon is looked up, so
				// "classpath:db/x.properties" asks the loader for "db/x.properties".
				final URL resource = cl.getResource(path.split(":")[1]);
				if (resource == null) {
					throw new ModuleException("Resource " + path + " was not found.", DatabasePropertyProviderError.GENERIC_ERROR);
				}
				// A resource inside a jar is a path of the jar's file system, opened once.
				if ("jar".equals(resource.getProtocol())) {
					try {
						FileSystems.newFileSystem(resource.toURI(), Collections.emptyMap());
					} catch (FileSystemAlreadyExistsException e) {
						// opened by an earlier call
					}
				}
				return Paths.get(resource.toURI());
			} catch (URISyntaxException | IOException e) {
				throw new ModuleException(DatabasePropertyProviderError.GENERIC_ERROR, e);
			}
		}
		// Any other string is taken as a file system path as it stands.
		return Paths.get(path);
	}

	public static String crypt(final String cipher, final String data)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, IOException {
        // The timestamp makes the ciphertext depend on the time of the call, so equal data
        // encrypted in different milliseconds gives different output.
        byte[] prependedBytes = Encoder.longToBytes(MonotonicClock.currentTimeMillis());
        byte[] dataBytes = data.getBytes(US_ASCII);
        // For "abc" this is 8 + 3 = 11 bytes, with the timestamp in 0..7 and the data in 8..10.
        byte[] toCrypt = new byte[LONG_SIZE_IN_BYTES + dataBytes.length];
        System.arraycopy(prependedBytes, 0, toCrypt, 0, LONG_SIZE_IN_BYTES);
        System.arraycopy(dataBytes, 0, toCrypt, LONG_SIZE_IN_BYTES, dataBytes.length);

		DESKeySpec desKeySpec = new DESKeySpec(CRYPTO_PASSWORD.getBytes());
        // The same name serves as the key factory algorithm and as the cipher transformation, so
        // it must be one that both accept.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipher);
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

		Cipher desCipher = Cipher.getInstance(cipher);
		desCipher.init(Cipher.ENCRYPT_MODE, secretKey);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(bos, desCipher);
		cos.write(toCrypt);
		// Closing the cipher stream writes the final padded block, so reading bos before this
		// would miss it.
		cos.close();
		bos.close();
        byte[] cypherBytes = bos.toByteArray();

		return Base64.getEncoder().encodeToString(cypherBytes);
	}

	public static String decrypt(final String cipher, final String data)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, IOException {
		DESKeySpec desKeySpec = new DESKeySpec(CRYPTO_PASSWORD.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipher);
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

		Cipher desCipher = Cipher.getInstance(cipher);
		desCipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] cypherBytes = Base64.getDecoder().decode(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(cypherBytes);
		CipherInputStream cis = new CipherInputStream(bis, desCipher);
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = cis.read()) != -1) {
			// Each decrypted byte becomes one char, which matches the US-ASCII encoding used by
			// crypt.
			sb.append((char) b);
		}
		cis.close();
		// remove prepended 8 bytes of timestamp
		if (sb.length() < 9) {
			// A result of 8 chars or fewer holds at most the timestamp, so even an encrypted empty
			// string is rejected here.
			throw new ModuleException("Invalid crypted password '" + data + "'", DatabasePropertyProviderError.SECURITY_ERROR);
		} else {
			// Characters from index 8 on are the original data, for example "abc" out of the
			// 11-char result.
			return sb.substring(LONG_SIZE_IN_BYTES);
		}
	}

}
