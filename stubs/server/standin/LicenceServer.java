/*
 * STAND-IN: the bundled SDK's registration ("VOC") server checks a licence key and cannot be had
 * here. This stand-in ALWAYS refuses registration: POST /register answers 403 with
 * {"error": "..."}, which the SDK reports through VocAysncResponseHandler.onFailure. It never
 * issues a voc id, and no key, setting or request makes it accept one. The SDK's other calls
 * (signout, unregister, status, register/sync, register/update, ssl, segments, purge, analytics)
 * get 200 with an empty JSON object, which changes nothing on the device; any other path gets 404.
 * Plain JDK HttpServer on 127.0.0.1. Point the SDK at it with
 * new VocConfigBuilder(ctx).serverIpAddress(server.baseUrl()) while the SDK is not registered.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer {

    /** The message the SDK hands to onFailure for every registration. */
    public static final String REFUSAL = "Licence refused: this licence server stand-in accepts no licence key";

    private static final List<String> OTHER_PATHS = Arrays.asList("/signout", "/unregister", "/status",
            "/register/sync", "/register/update", "/ssl", "/segments", "/purge", "/analytics");

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on any free port. */
    public static LicenceServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given port (0 = any free port). */
    public static LicenceServer start(int port) throws IOException {
        return new LicenceServer(port);
    }

    private LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for VocConfigBuilder.serverIpAddress: "http://127.0.0.1:port". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** "METHOD /path" of every request received, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves until killed. Argument: [port]. */
    public static void main(String[] args) throws IOException {
        LicenceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in (refuses every registration) at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream body = ex.getRequestBody()) {
            while (body.read() != -1) {
                // the request body is not needed
            }
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("POST only"));
            } else if (path.equals("/register")) {
                send(ex, 403, error(REFUSAL));
            } else if (OTHER_PATHS.contains(path)) {
                send(ex, 200, "{}");
            } else {
                send(ex, 404, error("no such endpoint " + path));
            }
        } finally {
            ex.close();
        }
    }

    private static String error(String message) {
        return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
