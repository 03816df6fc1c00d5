// Stand-in for the contest's server, which is not part of this code and can't be had here: a small
// HTTP server on this machine that takes the app's POSTs (scope init, user and score), keeps what
// they carried for its caller to read, and answers as the contest's protocol says.
package contest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContestServer {

    private static final List<String> SCOPES = Arrays.asList("init", "user", "score");

    private final HttpServer server;
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private volatile String refusal;

    public ContestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * From now on every request is refused with this message.
     */
    public void refuse(String message) {
        refusal = message;
    }

    /**
     * The fields of each request of this scope, in the order they came. A photo is kept as its
     * decoded byte count, under imageBytes.
     */
    public List<Map<String, String>> received(String scope) {
        List<Map<String, String>> requests = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> fields : received) {
                if (scope.equals(fields.get("scope"))) {
                    requests.add(fields);
                }
            }
        }
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String image = fields.remove("image");
        if (image != null) {
            fields.put("imageBytes", String.valueOf(Base64.getDecoder().decode(image).length));
        }

        int status = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !SCOPES.contains(fields.get("scope"))) {
            status = 400;
            answer = "bad request";
        } else {
            received.add(fields);
            String message = refusal;
            answer = message == null ? "{\"result\":\"ok\"}"
                    : "{\"result\":\"error\",\"message\":" + JSONObject.quote(message) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
