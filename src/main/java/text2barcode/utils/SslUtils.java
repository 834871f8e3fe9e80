/*
 * Builds one TLS context that trusts the JDK's cacerts file plus each certificate entry of the
 * configured extra store. It then makes that context the process-wide default for both SSLContext
 * and HttpsURLConnection.
 */
package text2barcode.utils;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {
    /**
     * Makes the JVM trust the JDK's own CAs plus the certificates of the store named by
     * -Djavax.net.ssl.trustStore (which on its own would replace the JDK's CAs).
     */
    public static void installMergedTrustManager() throws Exception {
        // A null password opens cacerts without checking its integrity. The merged store lives
        // only in memory and is never written back, so the file on disk is left unchanged.
        KeyStore merged = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        String extra = System.getProperty("javax.net.ssl.trustStore");
        if (extra != null) {
            String pass = System.getProperty("javax.net.ssl.trustStorePassword");
            KeyStore store = KeyStore.getInstance(new File(extra), pass == null ? null : pass.toCharArray());
            for (String alias : Collections.list(store.aliases())) {
                if (store.getCertificate(alias) != null) {
                    // The extra- prefix keeps an added alias from replacing a cacerts entry of the
                    // same name; the null check above skips entries that hold no certificate.
                    merged.setCertificateEntry("extra-" + alias, store.getCertificate(alias));
                }
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(merged);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // Only connections created after both defaults are set use the merged trust, so this must
        // run before the first HTTPS call.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
