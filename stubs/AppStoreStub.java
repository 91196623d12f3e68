/*
 * Stand-in for the app store, which cannot be had here: it is not part of the tool.
 * Run: java -cp "target/dependency/*" stubs/AppStoreStub.java PORT STORE_DIR
 *
 * It answers a POST whose JSON body names isv, type, version and file with the bytes of
 * STORE_DIR/<isv>/<type>/<version>/<file> and 200. Without a version, the newest version folder
 * by name is used. A file that is not there gives 404.
 */

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class AppStoreStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File store = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            File app = new File(new File(store, text(body, "isv")), text(body, "type"));
            String version = text(body, "version");
            if (version.isEmpty()) {
                String[] versions = app.list();
                if (versions != null && versions.length > 0) {
                    Arrays.sort(versions);
                    version = versions[versions.length - 1];
                }
            }
            File file = new File(new File(app, version), text(body, "file"));
            System.out.println("POST " + body + " -> " + file);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        System.out.println("app store stub on 127.0.0.1:" + port + " serving " + store.getAbsolutePath());
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }
}
