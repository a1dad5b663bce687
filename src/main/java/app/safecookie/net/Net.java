package app.safecookie.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Every request to the vendor's servers (blocklist, downloads, usage ping) goes through here.
 * The environment variable SAFECOOKIE_SERVER (an origin such as http://127.0.0.1:8780) sends
 * every such request to that origin instead, keeping its path and query; the system property
 * safecookie.server, when given, wins over it.
 */
public final class Net {

    private Net() {}

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** The URL as named, or the same path and query on the SAFECOOKIE_SERVER origin. */
    static URI target(String url) {
        URI u = URI.create(url);
        String server = System.getProperty("safecookie.server", System.getenv("SAFECOOKIE_SERVER"));
        if (server == null || server.isBlank()) return u;
        return URI.create(server.trim().replaceAll("/+$", "") + u.getRawPath()
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
    }

    /** GET the body; a failed request, a non-2xx status or a body over maxBytes throws. */
    public static byte[] get(String url, int timeoutSeconds, int maxBytes) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(target(url))
                .timeout(Duration.ofSeconds(timeoutSeconds)).GET().build();
        HttpResponse<InputStream> res = send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = res.body()) {
            if (res.statusCode() / 100 != 2) throw new IOException("HTTP " + res.statusCode() + " from " + req.uri().getHost());
            // One byte over the limit is enough to know the body is too big.
            byte[] body = in.readNBytes(maxBytes + 1);
            if (body.length > maxBytes) throw new IOException("response over " + maxBytes + " bytes");
            return body;
        }
    }

    /** POST a JSON body; a failed request or a non-2xx status throws. */
    public static void post(String url, String json, int timeoutSeconds) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(target(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
        int status = send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
        if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + req.uri().getHost());
    }

    private static <T> HttpResponse<T> send(HttpRequest req, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return CLIENT.send(req, handler);
        } catch (ConnectException e) {
            // The client's own exception carries no message.
            throw new ConnectException("can't connect to " + req.uri().getAuthority());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
    }
}
