// A local stand-in for the AnyPass verify-phone API (the sign-in service that
// AuthenticationActivity calls through ApiVerifyPhoneService, which can't be had here).
// Point the `api` argument of the anypass channel's init at baseUrl(): http://127.0.0.1:PORT/
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * Serves one JSON endpoint on the loopback interface. A POST to /verify-phone that carries
 * ap-provider-code and ap-key headers and a body with a phone_number string matching the E.164
 * pattern gets status_code 0 and a random six-digit verification_code. The checks run in order:
 * other paths give 404, then other methods give 405, then missing headers give 401. A body without
 * that string gives 400 with status_code 1, and a non-E.164 number gives HTTP 200 with status_code
 * 2. Each reply is printed to standard output.
 */
public final class VerifyPhoneServer {

    private static final Pattern E164 = Pattern.compile("\\+[1-9]\\d{1,14}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;

    private VerifyPhoneServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the given port (0 for any free port). */
    public static VerifyPhoneServer start(int port) throws IOException {
        return new VerifyPhoneServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give init as `api`, e.g. "http://127.0.0.1:8080/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!"/verify-phone".equals(path)) {
                send(exchange, 404, error(404, "not found"), method + " " + path + " -> 404");
                return;
            }
            if (!"POST".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, error(405, "method not allowed"), "verify-phone " + method + " -> 405");
                return;
            }
            if (exchange.getRequestHeaders().getFirst("ap-provider-code") == null
                    || exchange.getRequestHeaders().getFirst("ap-key") == null) {
                send(exchange, 401, error(401, "missing ap-provider-code or ap-key"), "verify-phone -> 401");
                return;
            }
            String number = phoneNumber(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (number == null) {
                send(exchange, 400, error(1, "body must be JSON with a phone_number"), "verify-phone -> 400");
            } else if (E164.matcher(number).matches()) {
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                JsonObject body = new JsonObject();
                body.addProperty("status_code", 0);
                body.addProperty("verification_code", code);
                send(exchange, 200, body, "verify-phone " + number + " -> 200 code " + code);
            } else {
                send(exchange, 200, error(2, "phone_number is not in E.164 form"),
                        "verify-phone " + number + " -> 200 status_code 2 (not E.164)");
            }
        } finally {
            exchange.close();
        }
    }

    /** The phone_number string of a JSON object body, or null if there isn't one. */
    private static String phoneNumber(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (!json.isJsonObject()) {
                return null;
            }
            JsonElement number = json.getAsJsonObject().get("phone_number");
            return number != null && number.isJsonPrimitive() && number.getAsJsonPrimitive().isString()
                    ? number.getAsString() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject error(int statusCode, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status_code", statusCode);
        body.addProperty("error", message);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body, String logLine) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(logLine);
    }

    public static void main(String[] args) throws IOException {
        VerifyPhoneServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("verify-phone stand-in listening at " + server.baseUrl());
    }
}
