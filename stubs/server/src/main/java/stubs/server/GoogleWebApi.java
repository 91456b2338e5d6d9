// Stand-in for Google's Places nearby-search and Directions web services (maps.googleapis.com):
// answers ParserTask's place search and the route request from its own small place list.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleWebApi {
    /**
     * Google's Places search returns up to 20 results per page; this server pages by 5.
     */
    static final int page_size = 5;

    // place_id, name, vicinity, latitude, longitude, types
    static final Object[][] places = {
        {"kyiv-01", "АЗС Хрещатик", "вул. Хрещатик, 22", 50.4470, 30.5220, "gas_station"},
        {"kyiv-02", "Автомийка Поділ", "вул. Сагайдачного, 10", 50.4620, 30.5180, "car_wash"},
        {"kyiv-03", "СТО Лук'янівка", "вул. Мельникова, 5", 50.4610, 30.4850, "car_repair"},
        {"kyiv-04", "АЗС Печерськ", "вул. Лесі Українки, 8", 50.4290, 30.5400, "gas_station|car_wash"},
        {"kyiv-05", "Шиномонтаж Деміївка", "просп. Голосіївський, 50", 50.4050, 30.5160, "car_repair"},
        {"kyiv-06", "АЗС Лівобережна", "просп. Бажана, 1", 50.4520, 30.5960, "gas_station"},
        {"kyiv-07", "Мийка Оболонь", "просп. Оболонський, 16", 50.5010, 30.4980, "car_wash"},
        {"kyiv-08", "СТО Виноградар", "просп. Правди, 44", 50.5050, 30.4300, "car_repair|car_wash"},
        {"kyiv-09", "АЗС Севастопольська", "пл. Севастопольська, 3", 50.4270, 30.4700, "gas_station"},
        {"kyiv-10", "Автосервіс Дарниця", "вул. Харківське шосе, 19", 50.4300, 30.6400, "car_repair"},
        {"kyiv-11", "Кафе Центр", "вул. Велика Васильківська, 5", 50.4400, 30.5200, "cafe"},
        {"kyiv-12", "АЗС Бровари", "вул. Київська, 200", 50.5100, 30.7900, "gas_station|car_repair"},
    };

    private final HttpServer server;

    private GoogleWebApi(HttpServer server) {
        this.server = server;
    }

    public static GoogleWebApi start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No key parameter is checked here, unlike Google's web services, which refuse a request
        // without a valid key.
        server.createContext("/maps/api/place/search/json", ex -> answer(ex, search(query(ex))));
        server.createContext("/maps/api/directions/json", ex -> answer(ex, directions(query(ex))));
        server.start();
        return new GoogleWebApi(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static double[] point(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Nearby search; a page token carries "location;radius;types;offset" of the first request. */
    static String search(Map<String, String> q) {
        String location = q.get("location"), radius = q.get("radius"), types = q.get("types");
        int offset = 0;
        if (q.containsKey("pagetoken")) {
            try {
                String[] t = new String(Base64.getUrlDecoder().decode(q.get("pagetoken")), StandardCharsets.UTF_8).split(";", -1);
                location = t[0];
                radius = t[1];
                types = t[2];
                offset = Integer.parseInt(t[3]);
            } catch (RuntimeException e) {
                return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
            }
        }
        double[] at = (location == null) ? null : point(location);
        double r;
        try {
            r = Math.min(Double.parseDouble(radius), 50000);
        } catch (RuntimeException e) {
            at = null;
            r = 0;
        }
        if (at == null) return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";

        List<String> wanted = (types == null || types.isEmpty()) ? null : Arrays.asList(types.split("\\|"));
        List<Object[]> found = new ArrayList<>();
        for (Object[] p : places) {
            String[] p_types = ((String) p[5]).split("\\|");
            boolean type_ok = wanted == null;
            for (String t : p_types) if (!type_ok && wanted.contains(t)) type_ok = true;
            if (type_ok && Codec.distance(at[0], at[1], (Double) p[3], (Double) p[4]) <= r) found.add(p);
        }
        if (found.isEmpty() || offset >= found.size()) return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";

        StringBuilder sb = new StringBuilder("{\"html_attributions\":[],\"results\":[");
        int end = Math.min(offset + page_size, found.size());
        for (int i = offset; i < end; i++) {
            Object[] p = found.get(i);
            // Results hold only place_id, name, vicinity, location and types, fewer fields than
            // Google's Places results give.
            sb.append(i > offset ? "," : "")
                    .append("{\"place_id\":\"").append(p[0]).append("\",\"name\":\"").append(p[1])
                    .append("\",\"vicinity\":\"").append(p[2])
                    .append("\",\"geometry\":{\"location\":{\"lat\":").append(p[3]).append(",\"lng\":").append(p[4])
                    .append("}},\"types\":[\"").append(((String) p[5]).replace("|", "\",\"")).append("\"]}");
        }
        sb.append("],\"status\":\"OK\"");
        // Google's next_page_token only becomes usable a short while after it is issued; this one
        // works at once.
        if (end < found.size()) {
            String token = location + ";" + radius + ";" + (types == null ? "" : types) + ";" + end;
            sb.append(",\"next_page_token\":\"")
                    .append(Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8))).append('"');
        }
        return sb.append('}').toString();
    }

    /** A straight-line route from origin to destination. */
    static String directions(Map<String, String> q) {
        double[] from = (q.get("origin") == null) ? null : point(q.get("origin"));
        double[] to = (q.get("destination") == null) ? null : point(q.get("destination"));
        if (from == null || to == null) return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        String points = encode(new double[][]{from, to}).replace("\\", "\\\\");
        // Google's Directions response also carries legs, bounds and other fields per route; here
        // only the overview polyline and an empty summary are sent.
        return "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + points + "\"},\"summary\":\"\"}],\"status\":\"OK\"}";
    }

    /** Google's encoded polyline format. */
    static String encode(double[][] path) {
        StringBuilder sb = new StringBuilder();
        long last_lat = 0, last_lng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - last_lat, sb);
            encodeValue(lng - last_lng, sb);
            last_lat = lat;
            last_lng = lng;
        }
        return sb.toString();
    }

    static void encodeValue(long v, StringBuilder sb) {
        v = (v < 0) ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
