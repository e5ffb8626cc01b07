package cz.evtelor.mule.ipm.internal.http.parameter;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A key or trust store file (a path, or 'classpath:' and a resource) and its password; the store
 * is loaded on first use.
 */
public class KeyStoreHolder {

	private static final String CLASSPATH_PREFIX = "classpath:";

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final String path;
	protected final String password;
	protected KeyStore keystore;
	protected boolean initialized;

	public KeyStoreHolder(final String path, final String password) {
		this.path = path;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return the store's file
	 * @throws KeyStoreException if a classpath resource is not found
	 */
	public Path getKeyStorePath() throws KeyStoreException {
		if (!path.startsWith(CLASSPATH_PREFIX)) {
			return Paths.get(path);
		}
		URL resource = getClass().getClassLoader().getResource(path.substring(CLASSPATH_PREFIX.length()));
		try {
			if (resource == null) {
				throw new KeyStoreException("Key store not found: " + path);
			}
			return Paths.get(resource.toURI());
		} catch (URISyntaxException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * @return the loaded store (PKCS12 or JKS)
	 * @throws KeyStoreException if it cannot be read
	 */
	public synchronized KeyStore getKeyStore() throws KeyStoreException {
		if (!initialized) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = Files.newInputStream(getKeyStorePath())) {
				store.load(in, password == null ? null : password.toCharArray());
			} catch (Exception e) {
				throw new KeyStoreException("Cannot read key store " + path + ": " + e.getMessage(), e);
			}
			keystore = store;
			initialized = true;
			logger.debug("Loaded key store {}", path);
		}
		return keystore;
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, password);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		KeyStoreHolder other = (KeyStoreHolder) obj;
		return Objects.equals(path, other.path) && Objects.equals(password, other.password);
	}
}
