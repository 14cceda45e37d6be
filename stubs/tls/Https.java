package tls;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared by the https stand-ins in stubs/ (Google, update host): an HttpsServer on one loopback
 * address, with the self-signed certificate the build writes to target/stubs.jks (system property
 * stub.store; its SAN names the fixed hosts, which stubs/hosts points at these addresses).
 */
public final class Https {
    private Https() {}

    public static HttpsServer start(String address, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.store", "target/stubs.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(address, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.start();
        return s;
    }
}
