/*
 * Stand-in for the store service that asset requests go to (a server that can't be had here). It
 * answers GET /asset?id=<id> from a media folder's <id>.<ext> file, as JSON: a failure type and
 * description for an id with no file, else one asset whose URL serves the file under /media/ (a
 * .m3u8 file is also given as the playlist URL, with its flavor). Run it with
 * `java store.StoreServer <port> <media folder>`, or start it in-process.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StoreServer {

    private final File mediaFolder;
    private final HttpServer server;

    /**
     * @param port the port on 127.0.0.1, or 0 for a free one
     */
    public StoreServer(File mediaFolder, int port) throws IOException {
        this.mediaFolder = mediaFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/asset", this::answerAsset);
        server.createContext("/media/", this::serveMedia);
    }

    public static void main(String[] args) throws IOException {
        StoreServer store = new StoreServer(new File(args[1]), Integer.parseInt(args[0]));
        store.start();
        System.out.println("Store serving " + args[1] + " at " + store.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the primary_store setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private File findMedia(String id) {
        File[] files = mediaFolder.listFiles((dir, name) -> name.startsWith(id + ".") && name.indexOf('.') == id.length());
        return files == null || files.length == 0 ? null : files[0];
    }

    private void answerAsset(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        File media = id.isEmpty() ? null : findMedia(id);
        String body;
        if (media == null) {
            body = "{\"failureType\":\"2024\",\"failureDescription\":\"No asset for id " + id + "\"}";
        } else {
            String url = getBaseUrl() + "/media/" + media.getName();
            body = media.getName().endsWith(".m3u8")
                    ? "{\"assets\":[{\"url\":\"" + url + "\",\"playlistUrl\":\"" + url + "\",\"flavor\":\"HQ\"}]}"
                    : "{\"assets\":[{\"url\":\"" + url + "\",\"downloadFlavor\":\"HQ\"}]}";
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        File media = new File(mediaFolder, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!media.isFile() || !media.getParentFile().equals(mediaFolder)) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(media.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
