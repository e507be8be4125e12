// Stand-in for the update-check server that UpdateChecker asks (UpdateChecker.BASE_URL, set by
// the update.url property): over HTTPS it answers GET /rankings with a JSON document whose hash2
// is the MD5 (lowercase hex) of the app version it publishes.
package standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class UpdateServer {
    public static final int PORT = 47303;
    /** The app version the document publishes; hash2 matches the app only when it is 1.0.2. */
    public static volatile String publishedVersion = "1.0.1";

    /** Starts the server on PORT once per JVM and points UpdateChecker at it (update.url). */
    public static void startOnce() {
        LocalServers.once("update", PORT, UpdateServer::start);
        System.setProperty("update.url", "https://localhost:" + PORT + "/rankings?v=");
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = LocalServers.httpsServer(port);
        server.createContext("/rankings", exchange -> {
            byte[] body;
            int status = 200;
            if ("GET".equals(exchange.getRequestMethod())) {
                body = ("{\"hash2\":\"" + md5(publishedVersion) + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                status = 405;
                body = new byte[0];
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    static String md5(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: UpdateServer [publishedVersion] */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            publishedVersion = args[0];
        }
        start(PORT);
        System.out.println("update-check stand-in on https://localhost:" + PORT + "/rankings (version " + publishedVersion + ")");
        Thread.currentThread().join();
    }
}
