// Stand-in for the servers this machine cannot reach: the dealers' back end (dealer/status, dealer/location,
// dealer/token), the dealer web app (a plain page at /app/) and the Google Directions API (a route computed from
// the request: along the meridian, then along the parallel). One HTTP server on 127.0.0.1; it keeps what it is
// sent in memory and prints each request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request goes through handle, which records and prints it, splits the query and picks a
 * reply by path; any body that is not JSON or lacks a needed field ends in a 400. A user becomes
 * known only once a status has been posted for it, so status reads and location and token posts
 * get 404 before that.
 */
public final class StandInServer {
    public final Map<Integer, String> statuses = new ConcurrentHashMap<>();
    public final Map<Integer, String> tokens = new ConcurrentHashMap<>();
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server on 127.0.0.1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("[stand-in] " + line);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/dealer/status") && exchange.getRequestMethod().equals("GET")) {
                String status = statuses.get(Integer.parseInt(query.getOrDefault("user_id", "0")));
                if (status == null) {
                    reply(exchange, 404, "{\"error\":\"unknown user\"}");
                } else {
                    reply(exchange, 200, new JSONObject().put("status", status).toString());
                }
            } else if (path.equals("/dealer/status")) {
                JSONObject json = new JSONObject(body);
                statuses.put(json.getInt("user_id"), json.getString("status"));
                reply(exchange, 200, "{\"ok\":true}");
            } else if (path.equals("/dealer/location") || path.equals("/dealer/token")) {
                JSONObject json = new JSONObject(body);
                int userId = json.getInt("user_id");
                if (!statuses.containsKey(userId)) {
                    reply(exchange, 404, "{\"error\":\"unknown user\"}");
                } else if (path.equals("/dealer/token")) {
                    tokens.put(userId, json.getString("fcm_token"));
                    reply(exchange, 200, "{\"ok\":true}");
                } else {
                    json.getDouble("lat");
                    json.getDouble("lng");
                    locations.add(json);
                    reply(exchange, 200, "{\"ok\":true}");
                }
            } else if (path.equals("/maps/api/directions/json")) {
                reply(exchange, 200, directions(query).toString());
            } else if (path.startsWith("/app")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply(exchange, 200, WEB_APP);
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /**
     * First along the origin's meridian to the destination's latitude, then along that parallel.
     */
    static JSONObject directions(Map<String, String> query) throws Exception {
        JSONObject reply = new JSONObject().put("routes", new JSONArray());
        // Any non-empty key is accepted here, while the real API checks the key.
        if (query.getOrDefault("key", "").isEmpty()) {
            return reply.put("status", "REQUEST_DENIED").put("error_message", "The provided API key is invalid.");
        }
        if (!query.containsKey("origin") || !query.containsKey("destination")) {
            return reply.put("status", "INVALID_REQUEST");
        }
        double[] from;
        double[] to;
        try {
            // Origin and destination must be "lat,lng" pairs; a place name, which the real API
            // would look up, fails to parse here and gives NOT_FOUND.
            from = point(query.get("origin"));
            to = point(query.get("destination"));
        } catch (RuntimeException e) {
            return reply.put("status", "NOT_FOUND");
        }
        // Fixed speeds in metres per second, one for walking and one for every other mode, give
        // the durations instead of real travel times.
        double speed = "walking".equals(query.get("mode")) ? 1.4 : 10.0;
        double[] corner = {to[0], from[1]};
        boolean north = to[0] >= from[0];
        boolean east = to[1] >= from[1];
        JSONArray steps = new JSONArray();
        // Metres come from degrees at about 111320 m per degree of latitude, with the parallel
        // shrunk by the cosine of the destination's latitude; the real API measures along roads
        // instead.
        double meridian = Math.abs(to[0] - from[0]) * 111320.0;
        double parallel = Math.abs(to[1] - from[1]) * 111320.0 * Math.cos(Math.toRadians(to[0]));
        if (meridian > 0 || parallel == 0) {
            steps.put(step("Head <b>" + (north ? "north" : "south") + "</b>", "", from, corner, meridian, speed));
        }
        if (parallel > 0) {
            boolean right = north == east;
            String turn = meridian > 0 ? (right ? "Turn <b>right</b>" : "Turn <b>left</b>") : "Head <b>" + (east ? "east" : "west") + "</b>";
            steps.put(step(turn, meridian > 0 ? (right ? "turn-right" : "turn-left") : "", corner, to, parallel, speed));
        }
        JSONObject leg = new JSONObject().put("steps", steps)
                .put("distance", new JSONObject().put("value", Math.round(meridian + parallel)))
                .put("duration", new JSONObject().put("value", Math.round((meridian + parallel) / speed)));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(from, corner, to)));
        return reply.put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static JSONObject step(String html, String maneuver, double[] start, double[] end, double meters, double speed) throws Exception {
        return new JSONObject().put("html_instructions", html).put("maneuver", maneuver)
                .put("start_location", new JSONObject().put("lat", start[0]).put("lng", start[1]))
                .put("end_location", new JSONObject().put("lat", end[0]).put("lng", end[1]))
                .put("distance", new JSONObject().put("value", Math.round(meters)).put("text", Math.round(meters) + " m"))
                .put("duration", new JSONObject().put("value", Math.round(meters / speed)));
    }

    /**
     * Google's encoded polyline: each coordinate's delta at 1e5, zigzag signed, in 5-bit chunks plus 63.
     */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static final String WEB_APP = "<!doctype html><html><head><meta charset='utf-8'><title>Selva Ren Dealers</title></head><body>"
            + "<h1>Selva Ren Dealers</h1>"
            + "<p>Usuario <input id='user' value='7'> <button onclick=\"Android.saveSession(+user.value,'2')\">Entrar</button></p>"
            + "<p>Estado <select id='st'><option>1</option><option>2</option><option>4</option><option>0</option></select>"
            + " <button onclick=\"Android.saveSession(+user.value,st.value)\">Cambiar estado</button>"
            + " <button onclick='Android.logout()'>Salir</button></p>"
            + "<p>Foto de entrega <input type='file' accept='image/*' capture='environment'></p>"
            + "<p><button onclick=\"Android.openNavigation('A-100','10.70','-71.62')\">Ruta al cliente</button>"
            + " <button onclick=\"Android.openInAppNavigation('10.70','-71.62','10.69','-71.63')\">Navegar</button></p>"
            + "<p><a href='https://www.google.com/maps/dir/?api=1&destination=10.70,-71.62'>Abrir en Google Maps</a></p>"
            + "</body></html>";
}
