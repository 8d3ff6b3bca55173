/*
 * Stand-in for the SDK's backend server, which cannot be had here. Written from the SDK's calls
 * alone, it serves the areas of a JSON data file and keeps users and logs in memory:
 *
 *   GET  /u_geofences.json?namespace=&udid=&lat=&lng=  the namespace's geofences within the
 *                                                      search radius of lat/lng
 *   GET  /u_beacons.json?namespace=&udid=&lat=&lng=    the namespace's beacon regions
 *   POST /u_app_users/find_or_create_by_udid           {udid, namespace} -> {id}
 *   POST /u_applications/<namespace>/log               {namespace, logs} -> {received}
 *   GET  /notify/<namespace>/<area id>                 the data file's decision for the area,
 *                                                      {"decision": "enable"} when it has none
 *
 * The data file: {"radius_km": 100, "namespaces": {"<namespace>": {"u_geofences": [...],
 * "u_beacons": [...], "notify": {"<area id>": {"decision": ..., ...}}}}}, areas in the shape of
 * com.elderex.sdk.dto, where "{server}" stands for this server's address. It prints one line
 * for each request it serves.
 *
 * Run: java server.StubServer PORT DATA_FILE (see README).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Each request runs on a pooled thread through handle, which picks a route from the method and
 * path, turns any RuntimeException from a missing parameter or malformed JSON into a 400 with an
 * error object, answers 404 for other paths, and records the request line only after the body is
 * written. User ids count up from 1 in the order each udid/namespace pair is first seen, and log
 * items are appended to one array per namespace; both maps are guarded by this object's lock,
 * which users() and logs() also take before copying. On every request the area lists are reparsed
 * with the placeholder swapped for the live port. Only geofences are filtered by haversine
 * distance, while beacons come back whole, and each area answer carries a valid_until one day
 * ahead in UTC.
 */
public class StubServer {

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Map<String, Integer> mUsers = new LinkedHashMap<String, Integer>();
    private final Map<String, JsonArray> mLogs = new HashMap<String, JsonArray>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port, JsonObject data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Serves the data file on the loopback port (0 picks a free one).
     */
    public static StubServer start(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new StubServer(port, JsonParser.parseString(text).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** @return each request served, as "METHOD path?query" */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /** @return the registered users, "udid/namespace" to id */
    public synchronized Map<String, Integer> users() {
        return new LinkedHashMap<String, Integer>(mUsers);
    }

    /** @return the log items posted for the namespace */
    public synchronized JsonArray logs(String namespace) {
        JsonArray logs = mLogs.get(namespace);
        return logs == null ? new JsonArray() : logs.deepCopy();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        JsonObject answer;
        try {
            Map<String, String> params = parseQuery(query);
            String[] parts = path.split("/");
            if (method.equals("GET") && path.equals("/u_geofences.json")) {
                answer = areas(params, "u_geofences", true);
            } else if (method.equals("GET") && path.equals("/u_beacons.json")) {
                answer = areas(params, "u_beacons", false);
            } else if (method.equals("POST") && path.equals("/u_app_users/find_or_create_by_udid")) {
                answer = findOrCreateUser(readBody(exchange));
            } else if (method.equals("POST") && parts.length == 4 && parts[1].equals("u_applications") && parts[3].equals("log")) {
                answer = keepLogs(parts[2], readBody(exchange));
            } else if (method.equals("GET") && parts.length == 4 && parts[1].equals("notify")) {
                answer = decision(parts[2], parts[3]);
            } else {
                status = 404;
                answer = error("not found");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        String line = method + " " + path + (query == null ? "" : "?" + query);
        mRequests.add(line);
        System.out.println("StubServer: " + line + " -> " + status);
    }

    private JsonObject namespace(String name) {
        JsonObject namespaces = mData.getAsJsonObject("namespaces");
        JsonElement data = namespaces == null ? null : namespaces.get(name);
        return data == null ? new JsonObject() : data.getAsJsonObject();
    }

    private JsonObject areas(Map<String, String> params, String key, boolean withinRadius) {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        double radiusKm = mData.has("radius_km") ? mData.get("radius_km").getAsDouble() : 100.0;
        JsonArray found = new JsonArray();
        JsonArray all = namespace(String.valueOf(params.get("namespace"))).getAsJsonArray(key);
        for (JsonElement area : all == null ? new JsonArray() : all) {
            // "{server}" in an area's URLs stands for this server's own address.
            JsonObject a = JsonParser.parseString(area.toString().replace("{server}", "http://127.0.0.1:" + port())).getAsJsonObject();
            if (!withinRadius || distanceKm(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()) <= radiusKm) {
                found.add(a);
            }
        }
        JsonObject queryParams = new JsonObject();
        queryParams.addProperty("lat", lat);
        queryParams.addProperty("lng", lng);
        queryParams.addProperty("radius", radiusKm);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject answer = new JsonObject();
        answer.addProperty("valid_until", iso.format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
        answer.add("query_params", queryParams);
        answer.add(key, found);
        return answer;
    }

    private synchronized JsonObject findOrCreateUser(JsonObject body) {
        String key = body.get("udid").getAsString() + "/" + body.get("namespace").getAsString();
        Integer id = mUsers.get(key);
        if (id == null) {
            id = mUsers.size() + 1;
            mUsers.put(key, id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    private synchronized JsonObject keepLogs(String namespace, JsonObject body) {
        JsonArray items = body.getAsJsonArray("logs");
        JsonArray logs = mLogs.get(namespace);
        if (logs == null) {
            logs = new JsonArray();
            mLogs.put(namespace, logs);
        }
        logs.addAll(items);
        JsonObject answer = new JsonObject();
        answer.addProperty("received", items.size());
        return answer;
    }

    private JsonObject decision(String namespace, String areaId) {
        JsonObject decisions = namespace(namespace).getAsJsonObject("notify");
        JsonElement decision = decisions == null ? null : decisions.get(areaId);
        if (decision != null) {
            return decision.getAsJsonObject();
        }
        JsonObject enable = new JsonObject();
        enable.addProperty("decision", "enable");
        return enable;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Great-circle distance (haversine) in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
