// Stand-in for the app's API server, which can't be had: answers the three requests of
// Workers.Network on loopback at the port of CONFIG.json's api_server. Run: java stubs/ApiServer.java
// shops: the shops of stubs/shops.tsv within RADIUS_KM of lat/lon, nearest first, with their distance.
// A row of shops.tsv that is cut short leaves its last fields out of the answer.
// callme, statistics: printed with their fields; 400 when the offer id (or callme's phone) is missing.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    static final double RADIUS_KM = 50;
    static final Path STUBS = Path.of(System.getProperty("user.dir"), "stubs");

    public static void main(String[] args) throws IOException {
        String config = Files.readString(STUBS.resolveSibling("src/main/assets/CONFIG.json"));
        Matcher port = Pattern.compile("\"api_server\"\\s*:\\s*\"[^\"]*:(\\d+)").matcher(config);
        port.find();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1))), 0);
        server.createContext("/shops", ex -> answer(ex, 200, shops(form(ex))));
        server.createContext("/callme", ex -> record(ex, "callme", "offerId", "idbf", "phone"));
        server.createContext("/statistics", ex -> record(ex, "statistics", "offerId", "idbf"));
        server.start();
        System.out.println("ApiServer listening on " + server.getAddress());
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static void record(HttpExchange ex, String name, String... fields) throws IOException {
        Map<String, String> form = form(ex);
        StringBuilder line = new StringBuilder(name);
        boolean complete = true;
        for (String field : fields) {
            String value = form.getOrDefault(field, "");
            line.append(' ').append(field).append('=').append(value);
            if (value.isEmpty() && !field.equals("idbf")) complete = false;
        }
        System.out.println(line);
        answer(ex, complete ? 200 : 400, complete ? "[]" : "{\"error\":\"missing field\"}");
    }

    static String shops(Map<String, String> form) throws IOException {
        double lat = Double.parseDouble(form.get("lat")), lon = Double.parseDouble(form.get("lon"));
        List<String> lines = Files.readAllLines(STUBS.resolve("shops.tsv"));
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> near = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> shop = new HashMap<>();
            String[] values = line.split("\t");
            for (int i = 0; i < values.length; i++) shop.put(header[i], values[i]);
            double km = distanceKm(lat, lon, Double.parseDouble(shop.get("lat")), Double.parseDouble(shop.get("lon")));
            if (km > RADIUS_KM) continue;
            shop.put("distance", String.format(java.util.Locale.ROOT, "%.1f", km));
            near.add(shop);
        }
        near.sort((a, b) -> Double.compare(Double.parseDouble(a.get("distance")), Double.parseDouble(b.get("distance"))));
        List<String> json = new ArrayList<>();
        for (Map<String, String> shop : near) {
            List<String> fields = new ArrayList<>();
            shop.forEach((k, v) -> fields.add("\"" + k + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
            json.add("{" + String.join(",", fields) + "}");
        }
        return "[" + String.join(",", json) + "]";
    }

    /** Great-circle distance (haversine) on a sphere of the Earth's mean radius. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.flush();
    }
}
