// The TLS of the body-measurement SDK's stand-in servers (ResourceHost, ApiHost): one certificate
// for "localhost", made for the run, which the run's HTTPS clients trust: OkHttp in the SDK through
// the JVM's default trust store, HttpsURLConnection in its profile viewer through the default
// socket factory.
package servers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

final class Https {
    private static HandshakeCertificates certificates;

    /** An HTTPS server on this machine's loopback address, started, that hands every request to handler. */
    static synchronized HttpsServer start(int port, HttpHandler handler) throws IOException {
        if (certificates == null) {
            HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            certificates = new HandshakeCertificates.Builder()
                    .heldCertificate(localhost)
                    .addTrustedCertificate(localhost.certificate())
                    .build();
            trust(localhost);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static void trust(HeldCertificate localhost) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("localhost", localhost.certificate());
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory());
    }

    private Https() {
    }
}
