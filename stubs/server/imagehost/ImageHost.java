// Stand-in for the image host that the app uploads its GIFs to (ShibaLayout.UploaderTask posts
// to UPLOAD_URL), which can't be reached here. It keeps the images in memory: a POST of the raw
// bytes to /3/image with an "Authorization: Client-ID ..." header stores them under an id made
// from the bytes and answers with the JSON that the app reads; a GET of the link returns them.
//
//   java stubs/server/imagehost/ImageHost.java 8080
//
// then start the app with -Dupload.url=http://127.0.0.1:8080/3/image
package imagehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageHost {
    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
    public ImageHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String stored = path.replaceAll("^/|\\.gif$", "");
        if (exchange.getRequestMethod().equals("POST") && path.equals("/3/image")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Client-ID ")) {
                answer(exchange, 401, error("Authentication required", 401));
                return;
            }
            byte[] image = exchange.getRequestBody().readAllBytes();
            String id = id(image);
            images.put(id, image);
            String link = "http://127.0.0.1:" + port() + "/" + id + ".gif";
            answer(exchange, 200, ("{\"data\":{\"id\":\"" + id + "\",\"link\":\"" + link + "\",\"gifv\":\""
                    + link + "v\"},\"success\":true,\"status\":200}").getBytes());
        } else if (exchange.getRequestMethod().equals("GET") && images.containsKey(stored)) {
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            answer(exchange, 200, images.get(stored));
        } else {
            answer(exchange, 404, error("Not found", 404));
        }
    }

    private static byte[] error(String message, int status) {
        return ("{\"data\":{\"error\":\"" + message + "\"},\"success\":false,\"status\":" + status + "}").getBytes();
    }

    private static String id(byte[] image) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(image), 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ImageHost host = new ImageHost(Integer.parseInt(args[0]));
        System.out.println("Image host on http://127.0.0.1:" + host.port() + "/3/image");
    }
}
