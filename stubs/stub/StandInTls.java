package stub;

/*
 * Not a host itself: the TLS side of the loopback stand-ins (PcdReceiver, FhirServer), which stand
 * in for HTTPS hosts with a CA-signed certificate for "localhost".
 * The stores come from tools/make-keystores.sh: stubs/keys/server.p12 (server key and chain,
 * password hahserver) and stubs/keys/truststore.p12 (the test CA, password hahtrust).
 *
 * How a test host makes the app trust the stand-ins: call trustStandIns() before the upload runs.
 * The app builds its SSL contexts with the JVM default trust (SocketFactoryProvider(false), used
 * by SamlTokenStore and FhirUploader), which reads the javax.net.ssl.trustStore properties set
 * here; connections made without a factory use the default HttpsURLConnection factory, also set
 * here. Nothing in the app changes.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTls {

    /** stubs/keys under the Maven base directory (surefire sets "basedir"), else under the working directory. */
    public static final File KEYS = new File(System.getProperty("basedir", "."), "stubs/keys");
    public static final File SERVER_STORE = new File(KEYS, "server.p12");
    public static final File TRUST_STORE = new File(KEYS, "truststore.p12");
    static final String SERVER_PASSWORD = "hahserver";
    static final String TRUST_PASSWORD = "hahtrust";

    private StandInTls() {
    }

    private static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /** The servers' context: the localhost key from server.p12. */
    static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(SERVER_STORE, SERVER_PASSWORD), SERVER_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("server key store " + SERVER_STORE + ": " + e.getMessage(), e);
        }
    }

    /** Makes this JVM trust the stand-ins' CA (and only it): default trust store and default HTTPS factory. */
    public static void trustStandIns() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(TRUST_STORE, TRUST_PASSWORD));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException("trust store " + TRUST_STORE + ": " + e.getMessage(), e);
        }
    }
}
