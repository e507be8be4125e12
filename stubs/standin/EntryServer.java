// Stand-in for the game's entry server (GameInfo.enterUrl in the config asset): over HTTPS it
// answers POST /entry/check_version.do and serves GET /game/<file>, the files of the sample game
// in stubs/standin/game as the launcher fetches them: the main file index.html with its
// "<script>//path,md5;..." line, index.html_ob (a zip of the game), index.html_ver
// ("salt,path,md5(md5(file)+salt)") and each game file.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EntryServer {
    public static final int PORT = 47301;
    public static final String GAME_DIR = "stubs/standin/game";
    public static final String MAIN = "index.html";
    public static final long APP_ID = 1001;
    public static final int[] VERSION = {1, 0, 2};
    /** retcodes of check_version.do besides 0. */
    public static final int BAD_REQUEST = 1, UNKNOWN_APP = 2, MAINTENANCE = 3;

    /** While set, check_version.do answers MAINTENANCE. */
    public static volatile boolean maintenance;
    /** While set, every request gets 503 Service Unavailable. */
    public static volatile boolean unavailable;
    /** While set, check_version.do answers it as download_url: a plain URL, say, with no splash or mainmd5. */
    public static volatile String downloadUrl;

    /** Starts the server on PORT once per JVM. */
    public static void startOnce() {
        LocalServers.once("entry", PORT, EntryServer::start);
    }

    public static HttpsServer start(int port) throws Exception {
        Map<String, byte[]> files = publish(Paths.get(GAME_DIR));
        String mainMd5 = UpdateServer.md5Hex(files.get(MAIN));
        String patcherUrl = "https://localhost:" + port + "/game/" + MAIN;

        HttpsServer server = LocalServers.httpsServer(port);
        server.createContext("/entry/check_version.do", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("retcode", checkVersion(read(exchange.getRequestBody()), mainMd5, patcherUrl, reply));
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/game/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/game/".length());
            byte[] file = files.get(name);
            send(exchange, file == null ? 404 : 200, file);
        });
        server.start();
        return server;
    }

    private static int checkVersion(String request, String mainMd5, String patcherUrl, JsonObject reply) {
        JsonObject req;
        try {
            req = JsonParser.parseString(request).getAsJsonObject();
            if (!req.get("auth_key").getAsString().matches("A[0-9A-Fa-f]{32}")
                    || !req.get("device_info").isJsonObject()) {
                return BAD_REQUEST;
            }
            if (req.getAsJsonObject("version_info").get("app_id").getAsLong() != APP_ID) {
                return UNKNOWN_APP;
            }
        } catch (RuntimeException e) {
            return BAD_REQUEST;
        }
        if (maintenance) {
            return MAINTENANCE;
        }
        JsonObject download = new JsonObject();
        download.addProperty("splash", 1);
        download.addProperty("mainmd5", mainMd5);
        JsonObject body = new JsonObject();
        body.addProperty("download_url", downloadUrl != null ? downloadUrl : download.toString());
        body.addProperty("big_patcher_url", patcherUrl);
        body.addProperty("major_version", VERSION[0]);
        body.addProperty("minor_version", VERSION[1]);
        body.addProperty("revision_version", VERSION[2]);
        body.addProperty("channel", req.getAsJsonObject("version_info").get("channel").getAsString());
        reply.add("body", body);
        return 0;
    }

    /**
     * The files as served: the main file gets the "path,md5" list of the other files on its
     * "<script>//" line; then the zip of all of them and the _ver line.
     */
    static Map<String, byte[]> publish(Path dir) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        StringBuilder sums = new StringBuilder();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (!f.getKey().equals(MAIN)) {
                sums.append(sums.length() == 0 ? "" : ";").append(f.getKey()).append(',').append(UpdateServer.md5Hex(f.getValue()));
            }
        }
        String main = new String(files.get(MAIN), StandardCharsets.UTF_8).replace("<script>//\n", "<script>//" + sums + "\n");
        files.put(MAIN, main.getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                out.write(f.getValue());
                out.closeEntry();
            }
        }
        String salt = "" + VERSION[0] + VERSION[1] + VERSION[2];
        String checked = "js/main.js";
        String ver = salt + "," + checked + "," + UpdateServer.md5(UpdateServer.md5Hex(files.get(checked)) + salt);
        files.put(MAIN + "_ob", zip.toByteArray());
        files.put(MAIN + "_ver", ver.getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (unavailable) {
            status = 503;
            body = null;
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (body != null) {
                os.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("entry-server stand-in on https://localhost:" + PORT + " (game " + GAME_DIR + ")");
        Thread.currentThread().join();
    }
}
