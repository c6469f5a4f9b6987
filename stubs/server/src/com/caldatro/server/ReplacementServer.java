/*
 * Stands in for the app's backend server (the staffing agency's worker API: the OAuth token endpoint
 * "oauth/v2/token", the "api/..." calls of the hand-written HTTP stack and the "api/mobile/..." calls of the
 * Retrofit stack). The real backend can't be had; this small replacement does the work on in-memory state
 * loaded from stubs/server/data/server-data.json. It is not part of the app: tests start it in-process, and
 * it can run standalone (see main). It listens on 127.0.0.1 only.
 */
package com.caldatro.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code ReplacementServer s = ReplacementServer.start(0);} then {@code s.url()} is
 * "http://127.0.0.1:PORT/", {@code s.state()} the live state (same top-level keys as the data file) and
 * {@code s.stop()} ends it. Requests are handled one at a time while holding the state's lock.
 */
public class ReplacementServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String SPACED = "yyyy-MM-dd HH:mm:ss";
    static final String ISO_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final Pattern RELATIVE_DATE =
            Pattern.compile("^\\$([LZ]?)(now|today|month)((?:[+-]\\d+[dhm])*)(?:@(\\d{2}):(\\d{2}))?$");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhm])");

    private final HttpServer http;
    private final JsonObject state;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();

    /** One request: path without the leading '/', parameters from query, form or multipart text parts. */
    static final class Req {
        String method;
        String path;
        Headers headers;
        String body = "";
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonElement json;
        JsonObject user;
        String token;

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String p(String key, String fallback) {
            String value = p(key);
            return value == null ? fallback : value;
        }

        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<>() : values;
        }

        String require(String key) {
            String value = p(key);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError(400, obj("message", "Missing parameter: " + key));
            }
            return value;
        }
    }

    /** A reply: status, body text and content type. */
    static final class Res {
        final int status;
        final String body;
        final String type;

        Res(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** Thrown by handlers to answer with an error status and body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Res handle(Req req) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    private ReplacementServer(int port, JsonObject state) throws IOException {
        this.state = state;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        new AccountHandlers(this).register();
        new ShiftHandlers(this).register();
        new TimesheetHandlers(this).register();
        new JobHandlers(this).register();
        http.createContext("/", this::serve);
        http.setExecutor(null);
        http.start();
    }

    /** Starts on the given port (0 = a free one) with the data file's state. */
    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port, loadState());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The live state. Lock it (synchronized) while changing it from another thread. */
    public JsonObject state() {
        return state;
    }

    public static void main(String[] args) {
        ReplacementServer server = start(Integer.getInteger("server.port", 8080));
        System.out.println("Replacement server listening on " + server.url());
    }

    // region Loading

    /** Reads the data file (system property server.data, else stubs/server/data/server-data.json). */
    static JsonObject loadState() throws IOException {
        Path file = Paths.get(System.getProperty("server.data", "stubs/server/data/server-data.json"));
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        return resolveDates(data, System.currentTimeMillis()).getAsJsonObject();
    }

    /** Replaces each "$..." relative date string (see the data file's _dates_note) by a real date. */
    static JsonElement resolveDates(JsonElement element, long now) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(resolveDates(entry.getValue(), now));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolveDates(array.get(i), now));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(element.getAsString());
            if (m.matches()) {
                return new JsonPrimitive(relativeDate(m, now));
            }
        }
        return element;
    }

    private static String relativeDate(Matcher m, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (!m.group(2).equals("now")) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            if (m.group(2).equals("month")) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
        }
        Matcher offsets = OFFSET.matcher(m.group(3));
        while (offsets.find()) {
            int amount = Integer.parseInt(offsets.group(1));
            String unit = offsets.group(2);
            cal.add(unit.equals("d") ? Calendar.DAY_OF_YEAR : unit.equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, amount);
        }
        if (m.group(4) != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        // A "month" date never falls on today, so month shifts can't overlap the near-now shifts.
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (m.group(2).equals("month") && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        long millis = cal.getTimeInMillis();
        switch (m.group(1)) {
            case "L":
                return local(millis);
            case "Z":
                return isoUtc(millis);
            default:
                return utc(millis);
        }
    }
    // endregion

    // region Routing

    void route(String path, boolean auth, Handler handler) {
        routes.put(path, new Route(auth, handler));
    }

    /** Handles every path that starts with the prefix (for ids in the path). */
    void routePrefix(String prefix, boolean auth, Handler handler) {
        prefixRoutes.put(prefix, new Route(auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = readRequest(exchange);
            Route route = routes.get(req.path);
            if (route == null) {
                for (Map.Entry<String, Route> entry : prefixRoutes.entrySet()) {
                    if (req.path.startsWith(entry.getKey())) {
                        route = entry.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                res = json(404, obj("message", "No such endpoint: " + req.path));
            } else {
                synchronized (state) {
                    if (route.auth) {
                        authenticate(req);
                    }
                    res = route.handler.handle(req);
                }
            }
        } catch (ApiError e) {
            res = json(e.status, e.body);
        } catch (Exception e) {
            res = json(500, obj("message", "Server error: " + e));
        }
        byte[] bytes = res.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", res.type);
        exchange.sendResponseHeaders(res.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    /** Sets req.user from the Bearer token, or answers 401 invalid_grant (what makes the app refresh). */
    private void authenticate(Req req) {
        String header = req.headers.getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        for (JsonElement e : array("tokens")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("access_token").getAsString().equals(token)
                    && t.get("expiresAt").getAsLong() > System.currentTimeMillis()) {
                req.user = findBy("users", "username", t.get("username").getAsString());
                req.token = token;
                if (req.user != null) {
                    return;
                }
            }
        }
        throw new ApiError(401, obj("error", "invalid_grant"));
    }

    /** Issues a fresh token pair for the user and returns the token reply. */
    JsonObject issueTokens(String username) {
        long seconds = settings().has("accessTokenSeconds") ? settings().get("accessTokenSeconds").getAsLong() : 3600;
        JsonObject t = new JsonObject();
        t.addProperty("username", username);
        t.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("expiresAt", System.currentTimeMillis() + seconds * 1000);
        array("tokens").add(t);
        return tokenReply(t);
    }

    static JsonObject tokenReply(JsonObject t) {
        return obj("access_token", str(t, "access_token"), "expires_in",
                Math.max(0, (t.get("expiresAt").getAsLong() - System.currentTimeMillis()) / 1000),
                "token_type", "bearer", "refresh_token", str(t, "refresh_token"));
    }

    private Req readRequest(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getRawPath();
        req.path = path.replaceAll("^/+", "");
        parsePairs(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] raw = readAll(exchange.getRequestBody());
        String type = req.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9), req);
        } else {
            req.body = new String(raw, StandardCharsets.UTF_8).trim();
            // The raw JSON of setAvailability arrives with the form content type; look at the text.
            if (req.body.startsWith("{") || req.body.startsWith("[")) {
                req.json = JsonParser.parseString(req.body);
            } else {
                parsePairs(req.body, req.params);
            }
        }
        return req;
    }

    /** Form or query pairs; "name[]" keys stay as written, so repeated values collect under them. */
    private static void parsePairs(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Req req) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                        .add(new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    // endregion

    // region Helpers shared by the handlers

    JsonArray array(String key) {
        if (!state.has(key) || !state.get(key).isJsonArray()) {
            state.add(key, new JsonArray());
        }
        return state.getAsJsonArray(key);
    }

    JsonObject settings() {
        return state.has("settings") ? state.getAsJsonObject("settings") : new JsonObject();
    }

    /** The first object in the top-level array whose field equals value (compared as text). */
    JsonObject findBy(String arrayKey, String field, String value) {
        for (JsonElement e : array(arrayKey)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The objects of the top-level array that belong to the request's user. */
    List<JsonObject> mine(String arrayKey, Req req) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(arrayKey)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "username").equals(str(req.user, "username"))) {
                list.add(o);
            }
        }
        return list;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) keyValues[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) keyValues[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) keyValues[i], (Boolean) v);
            } else {
                o.addProperty((String) keyValues[i], v == null ? null : v.toString());
            }
        }
        return o;
    }

    /** {"data":{"results": results}}, the envelope of the api/mobile calls. */
    static Res data(JsonElement results) {
        return json(200, obj("data", obj("results", results)));
    }

    static Res json(int status, JsonElement body) {
        return new Res(status, GSON.toJson(body), "application/json; charset=utf-8");
    }

    static Res text(String body) {
        return new Res(200, body, "text/plain; charset=utf-8");
    }

    static ApiError error(int status, String message) {
        return new ApiError(status, obj("message", message));
    }

    static String utc(long millis) {
        return format(SPACED, "UTC", millis);
    }

    static String isoUtc(long millis) {
        return format(ISO_Z, "UTC", millis);
    }

    static String local(long millis) {
        return format(SPACED, null, millis);
    }

    static long parseUtc(String text) {
        return parse(SPACED, "UTC", text);
    }

    static long parseIso(String text) {
        return parse(text.endsWith("Z") ? ISO_Z : "yyyy-MM-dd'T'HH:mm:ss", "UTC", text);
    }

    static long parseLocal(String text) {
        return parse(SPACED, null, text);
    }

    private static String format(String pattern, String zone, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        return f.format(millis);
    }

    static long parse(String pattern, String zone, String text) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        f.setLenient(false);
        try {
            return f.parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            throw error(400, "Bad date: " + text);
        }
    }
    // endregion
}
