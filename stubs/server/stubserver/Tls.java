// Stands in for the public TLS certificates of the app's hosts: the stub servers present the self-signed key
// made by keytool at build time (target/stub-tls.jks, alias stub, password stubpass), which the app's JVM trusts
// through -Djavax.net.ssl.trustStore. Another key store can be named with -Dstubserver.keystore=<path>.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    static final String PASSWORD = "stubpass";

    private Tls() {
    }

    static String keyStorePath() {
        return System.getProperty("stubserver.keystore", "target/stub-tls.jks");
    }

    static InputStream openKeyStore() throws IOException {
        return new FileInputStream(keyStorePath());
    }

    static SSLContext serverContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = openKeyStore()) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Makes the JDK's TLS classes initialise now, with the JDK's own providers: Robolectric later puts
        // Conscrypt first in the JVM-wide provider list, and their static set-up fails with it.
        context.createSSLEngine();
        return context;
    }
}
