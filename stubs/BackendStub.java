// Stand-in for the SDK's back end, for this machine's loopback only; not the real service.
// Run: java stubs/BackendStub.java [port] [config file]   (defaults: 8080, stubs/config.json)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    static final Pattern REQUEST = Pattern.compile("\"request\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern PAYMENT_MODE = Pattern.compile("\"paymentMode\"\\s*:\\s*\\{");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path config = Path.of(args.length > 1 ? args[1] : "stubs/config.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apis/sdk/v3/event", ex -> {
            String body = read(ex), appId = ex.getRequestHeaders().getFirst("X-APP-ID");
            Matcher m = REQUEST.matcher(body);
            if (appId == null || appId.isBlank() || !m.find()) { answer(ex, 400, "{\"error\":\"missing app id or request\"}"); return; }
            String request = m.group(1).replace("\\/", "/");
            if (!sha256(request + "/apis/sdk/v3/event").equals(ex.getRequestHeaders().getFirst("X-SDK-CHECKSUM"))) {
                answer(ex, 401, "{\"error\":\"checksum mismatch\"}");
                return;
            }
            System.out.println("v3 events from " + appId + ": " + new String(Base64.getDecoder().decode(request), StandardCharsets.UTF_8));
            answer(ex, 200, "{\"success\":true}");
        });
        server.createContext("/apis/sdk/v4/event", ex -> {
            String body = read(ex);
            if (!authorised(ex)) return;
            System.out.println("v4 events: " + body);
            answer(ex, 200, "{\"success\":true}");
        });
        server.createContext("/apis/sdk/v1/config", ex -> {
            read(ex);
            answer(ex, 200, Files.readString(config));
        });
        for (String path : new String[] {"/apis/b2b-pg/checkout", "/apis/b2b-pg/payments", "/v2/sdk/pay"}) {
            server.createContext(path, ex -> {
                String body = read(ex);
                if (!authorised(ex)) return;
                if (!PAYMENT_MODE.matcher(body).find()) { answer(ex, 400, "{\"error\":\"paymentMode must be a JSON object\"}"); return; }
                String orderId = "OMO" + UUID.randomUUID().toString().replace("-", "");
                System.out.println("payment " + orderId + " at " + path + ": " + body);
                answer(ex, 200, "{\"orderId\":\"" + orderId + "\",\"state\":\"PENDING\"}");
            });
        }
        server.start();
        System.out.println("back-end stand-in listening on http://localhost:" + port);
    }

    static boolean authorised(HttpExchange ex) throws java.io.IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !authorization.isBlank()) return true;
        answer(ex, 401, "{\"error\":\"missing Authorization\"}");
        return false;
    }

    static String read(HttpExchange ex) throws java.io.IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
