/*
 * Builds a TLS server socket factory from a PKCS12 certificate bundle and its passphrase. The
 * static factories read the .p12 bytes from a byte array, stream, file or HTTP GET. They reject
 * null or empty data, then wrap the bytes in a CertificateIdentity. The no-argument
 * newSSLSocketFactory loads the keystore, builds key managers with the same passphrase, and hands
 * both to the two-argument overload. That overload also uses the keystore as its trust source.
 */
package text2barcode.network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.io.IOUtils;

public class CertificateIdentity {
    /**
     * The first keystore load reads this stream, and nothing here resets or closes it.
     */
    public final InputStream p12;
    public final char[] passphrase;

    public CertificateIdentity(InputStream p12, char[] passphrase) {
        this.p12 = p12;
        this.passphrase = passphrase;
    }

    public KeyStore loadKeyStore() throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        /* Load the PKCS12 keystore */
        KeyStore store = KeyStore.getInstance("PKCS12");
        try {
            // The passphrase is used to check the store's integrity, so a wrong one shows up as an
            // IOException, which is rewrapped with a clearer message.
            store.load(p12, passphrase);
        } catch (IOException e) {
            throw new IOException(
                    "Failed to load PKCS12 keystore — wrong passphrase or corrupted .p12 file. " + e.getMessage(), e);
        } catch (CertificateException e) {
            throw new CertificateException("Certificate in .p12 file could not be loaded: " + e.getMessage(), e);
        }
        return store;
    }

    public SSLServerSocketFactory newSSLSocketFactory(KeyStore loadedKeyStore, KeyManager[] keyManagers) throws IOException {
        try {
            /* Initialize the trust managers */
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The keystore that holds the server's own identity also serves as the trust store, so
            // peer certificates are checked against its entries instead of the platform defaults.
            trustManagerFactory.init(loadedKeyStore);

            /* Create and initialize the TLS SSLContext */
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context pick its default randomness source.
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

            /* Create server socket factory */
            return sslContext.getServerSocketFactory();
        } catch (Exception e) {
            // Every failure, checked or runtime, is turned into an IOException with the cause
            // kept.
            throw new IOException("Failed to create SSL server socket factory: " + e.getMessage(), e);
        }
    }

    public SSLServerSocketFactory newSSLSocketFactory() throws IOException {
        try {
            KeyStore loadedKeyStore = loadKeyStore();

            /* Initialize the key managers */
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store passphrase also unlocks the private keys, so a bundle whose key password
            // differs from the store password fails here.
            keyManagerFactory.init(loadedKeyStore, passphrase);

            return newSSLSocketFactory(loadedKeyStore, keyManagerFactory.getKeyManagers());
        } catch (IOException e) {
            // IOExceptions from loadKeyStore or the overload pass through unchanged, so their
            // messages are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to initialize SSL context from certificate: " + e.getMessage(), e);
        }
    }

    public static byte[] readBytesFromURL(URL url) throws Exception {
        final HttpRequest request = new HttpRequest("GET", url.toString());
        // The response is closed even when readBytes throws.
        try(HttpResponse responseBody = request.send()) {
            return responseBody.readBytes();
        }
    }

    public static CertificateIdentity fromP12Data(byte[] p12Data, String passphrase) throws Exception {
        if (p12Data == null) {
            throw new IllegalArgumentException("HTTPS certificate data is null — the .p12 file was not found or could not be read");
        }
        if (p12Data.length == 0) {
            throw new IllegalArgumentException("HTTPS certificate data is empty — the .p12 file exists but has no content");
        }
        // A null passphrase throws NullPointerException here, after the data checks have passed.
        return new CertificateIdentity(new ByteArrayInputStream(p12Data), passphrase.toCharArray());
    }

    public static CertificateIdentity fromP12InputStream(InputStream p12Stream, String passphrase) throws Exception {
        if (p12Stream == null) {
            throw new IllegalArgumentException("HTTPS certificate stream is null — was not found in the classpath. Verify the resource is included in the application JAR");
        }
        // The caller's stream is closed once it has been read, including on failure.
        try(InputStream in = p12Stream) {
            return fromP12Data(IOUtils.readByteArray(in), passphrase);
        }
    }

    public static CertificateIdentity fromP12File(File p12File, String passphrase) throws Exception {
        if (p12File == null) {
            throw new IllegalArgumentException("HTTPS certificate file reference is null");
        }
        // These checks run before opening the file so the caller gets a specific message instead
        // of a bare FileNotFoundException.
        if (!p12File.exists()) {
            throw new IllegalArgumentException("HTTPS certificate file not found: " + p12File.getAbsolutePath());
        }
        if (!p12File.canRead()) {
            throw new IllegalArgumentException("HTTPS certificate file exists but cannot be read (check permissions): " + p12File.getAbsolutePath());
        }
        try(FileInputStream in = new FileInputStream(p12File)) {
            return fromP12Data(IOUtils.readByteArray(in), passphrase);
        }
    }

    public static CertificateIdentity fromP12URL(URL p12URL, String passphrase) throws Exception {
        if (p12URL == null) {
            throw new IllegalArgumentException("HTTPS certificate URL is null");
        }
        byte[] p12Data;
        try {
            p12Data = readBytesFromURL(p12URL);
        } catch (Exception e) {
            // Any download failure, runtime ones included, becomes an IOException naming the URL.
            // A null or empty body still reaches fromP12Data, which throws
            // IllegalArgumentException.
            throw new IOException("Failed to download HTTPS certificate from " + p12URL + ": " + e.getMessage(), e);
        }
        return fromP12Data(p12Data, passphrase);
    }
}
