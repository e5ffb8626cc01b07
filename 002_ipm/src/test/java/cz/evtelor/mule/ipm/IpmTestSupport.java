/*
 * Gives each test a fresh host. A Mockito mock of the licence helper is registered under
 * "ipm.licenseHelper" before the host starts. Helpers build registry objects from name/value
 * pairs, find a free loopback port, and make TLS material. keystore and sslContext share PASSWORD,
 * so a file made by one can be loaded by the other and by the TlsContextFactory builders in the
 * tests.
 */
package cz.evtelor.mule.ipm;

import static org.mockito.Mockito.mock;

import cz.evtelor.mule.ipm.internal.IpmLicenseHelper;
import cz.evtelor.stubs.host.MuleHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A host with the module's registry objects, behind a licence that passes (a mock licence helper:
 * the real delegate counts each call against it).
 */
abstract class IpmTestSupport {

    /**
     * Used as both store and key password when keytool writes the PKCS12 file and again when
     * sslContext loads it; the two uses must stay equal or loading fails.
     */
    static final String PASSWORD = "changeit";

    protected MuleHost host;
    protected IpmLicenseHelper licenseHelper;

    @BeforeEach
    void startHost() {
        host = new MuleHost("ipm-test");
        // The mock is registered before start() so it is already in the registry when the host
        // starts.
        licenseHelper = mock(IpmLicenseHelper.class);
        host.register("ipm.licenseHelper", licenseHelper);
        host.start();
    }

    @AfterEach
    void closeHost() {
        // Closing after every test means no host, and nothing registered in it, leaks into the
        // next test.
        host.close();
    }

    <T> T create(Class<T> type, Object... nameValues) {
        Map<String, Object> parameters = new java.util.HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put((String) nameValues[i], nameValues[i + 1]);
        }
        return host.create(type, parameters);
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick any free port on the loopback address; the socket is closed on
        // return, so the caller binds the port itself afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A PKCS12 keystore with one key pair for 127.0.0.1, made by keytool now. */
    static File keystore(Path dir) throws Exception {
        // The name is fixed, so a second call with the same directory returns the file made by the
        // first instead of running keytool again.
        File file = dir.resolve("ipm-test.p12").toFile();
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "ipm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            // A nonzero exit code or an absent file both end the test setup with
            // IllegalStateException.
            if (keytool.waitFor() != 0 || !Files.exists(file.toPath())) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return file;
    }

    /** A TLS context with the keystore's key pair, trusting its certificate. */
    static SSLContext sslContext(final File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        // One store serves as both key and trust material, so two peers built from this context
        // trust each other's self-signed certificate.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
