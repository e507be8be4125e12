// Part of the stand-in servers (stands for nothing itself): the HTTPS setup they share, serving
// the self-signed localhost certificate of stubs/tls, and their once-per-JVM start.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class LocalServers {
    static final String KEYSTORE = "stubs/tls/localhost.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    private LocalServers() {
    }

    /** An HTTPS server on localhost:port with the stand-ins' certificate; not started yet. */
    static HttpsServer httpsServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https-" + port);
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    /** Runs start once per JVM for the given name (remembered in a System property). */
    static synchronized void once(String name, int port, StartAction start) {
        String key = "standin." + name + ".port";
        if (System.getProperty(key) != null) {
            return;
        }
        try {
            start.run(port);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the " + name + " stand-in on port " + port, e);
        }
        System.setProperty(key, String.valueOf(port));
    }

    interface StartAction {
        void run(int port) throws Exception;
    }
}
