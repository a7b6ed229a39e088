// A plain stand-in for the SDK's ad server, on this machine only; it is not the real ad service.
// It serves the settings and ads of a data file (stubs/ads.txt), the placeholder icon and app file
// beside it, and takes the stats and activation reports, printing each request and report.
// Run from the project's root: java stubs/AdServer.java [port [data file]]   (8765, stubs/ads.txt)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private static final Path STUBS = Paths.get("stubs");
    private static String base;
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/ads.txt");
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("stand-in ad server at " + base + " serving " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (path.startsWith("/icons/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(STUBS.resolve("icon.png")));
                return;
            }
            if (path.startsWith("/apps/")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(STUBS.resolve("app.apk")));
                return;
            }
            byte[] file = Files.readAllBytes(data);
            Map<String, String> settings = new HashMap<>();
            List<String[]> ads = new ArrayList<>();
            for (String line : new String(file, StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("#") || line.isBlank()) {
                    continue;
                }
                if (line.contains("|")) {
                    ads.add(line.split("\\|", -1));
                } else {
                    settings.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
            Map<String, String> params = params(query);
            String appId = settings.get("appid");
            if (!appId.equals(params.get("appid")) || !md5((appId + settings.get("secret")).getBytes(StandardCharsets.UTF_8)).equals(params.get("sign"))) {
                System.out.println("  refused: wrong appid or sign");
                send(exchange, 403, "text/plain", "wrong sign".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = md5(file);
            switch (path) {
                case "/config":
                    send(exchange, 200, "application/json", config(settings, ads, token).getBytes(StandardCharsets.UTF_8));
                    break;
                case "/version":
                    send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
                    break;
                case "/stats":
                    // Rows "id,show,click,down,type" joined by "|".
                    String stats = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println("  stats uploaded: " + stats);
                    send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/active":
                    System.out.println("  activation reported: ad " + params.get("id") + ", type " + params.get("type"));
                    send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String config(Map<String, String> settings, List<String[]> ads, String token) {
        StringBuilder json = new StringBuilder("{");
        json.append("\"open\":").append(Boolean.parseBoolean(settings.get("open")));
        json.append(",\"adtype\":").append(quote(settings.get("adtype")));
        json.append(",\"frequency\":").append(Integer.parseInt(settings.get("frequency")));
        json.append(",\"token\":").append(quote(token));
        json.append(",\"size\":").append(quote(settings.get("size")));
        json.append(",\"ads\":[");
        for (int i = 0; i < ads.size(); i++) {
            String[] ad = ads.get(i);
            json.append(i == 0 ? "{" : ",{");
            json.append("\"id\":").append(quote(ad[0]));
            json.append(",\"name\":").append(quote(ad[1]));
            json.append(",\"package\":").append(quote(ad[2]));
            json.append(",\"intro\":").append(quote(ad[3]));
            json.append(",\"icon\":").append(quote(base + ad[4]));
            json.append(",\"appurl\":").append(quote(base + ad[5]));
            json.append(",\"bigpic\":\"\"");
            json.append(",\"islock\":").append(quote(ad[6]));
            json.append("}");
        }
        return json.append("]}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
