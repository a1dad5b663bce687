/*
 * Stand-in for the vendor's servers (blocklist, update information and download files, usage
 * ping) — not part of the program. A plain HTTP server on 127.0.0.1:PORT: GET /some/path answers
 * with FOLDER/some/path (404 when there is no such file), and every POST is appended to POSTLOG
 * as one line "PATH BODY" and printed. Point the program at it with
 * SAFECOOKIE_SERVER=http://127.0.0.1:PORT.
 *
 *   VendorServer PORT FOLDER POSTLOG      (PORT 0 picks a free port; the port is printed)
 */
package app.safecookie.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class VendorServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("VendorServer on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + Path.of(args[1]).toAbsolutePath() + ", POSTs to " + args[2]);
    }

    public static HttpServer start(int port, Path folder, Path postLog) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                if ("POST".equals(ex.getRequestMethod())) {
                    String line = path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (VendorServer.class) {
                        Files.writeString(postLog, line + "\n", StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    System.out.println("POST " + line);
                    reply(ex, 200, new byte[0]);
                    return;
                }
                Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
                // Only files inside FOLDER are served.
                if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                    System.out.println(ex.getRequestMethod() + " " + path + " -> 404");
                    reply(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                System.out.println("GET " + path + " -> " + Files.size(file) + " bytes");
                reply(ex, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
