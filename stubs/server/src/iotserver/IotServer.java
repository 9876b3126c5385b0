/*
 * Replacement for the IoT servers the app talks to (stubs/server, see README). It runs in-process on
 * 127.0.0.1 with free ports: the REST calls under /api, the service actions at /AQI/ServiceAction
 * and the telemetry WebSocket, working on its own data, loaded from seed.json beside it. track()
 * and setActive() stand in for the tracker device.
 */
package iotserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IotServer {

    private static final String[] TELEMETRY_KEYS = {"lt", "lg", "pw", "sp", "bt"};
    private static final byte[] SID_KEY = "GTracker".getBytes(StandardCharsets.UTF_8);
    private static final int LATEST_SAMPLES = 10;

    private final JSONObject tenant;
    private final Map<String, JSONObject> customers = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();          // e-mail -> password
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();   // id -> device
    private final Map<String, JSONObject> attributes = new HashMap<>();      // device id -> key -> value
    private final Map<String, String> sharePasswords = new HashMap<>();      // SID -> share password
    private final Map<String, List<JSONObject>> samples = new HashMap<>();   // device id -> samples, oldest first
    private final Map<String, List<String>> commands = new HashMap<>();      // device id -> RPC bodies taken
    private final Map<String, String> tokens = new HashMap<>();              // token -> e-mail
    private final List<Object[]> subscriptions = new ArrayList<>();          // {WebSocket, device id, cmdId}

    private HttpServer http;
    private ExecutorService httpThreads;
    private Telemetry ws;

    private IotServer(JSONObject seed) throws JSONException {
        tenant = seed.getJSONObject("tenant");
        passwords.put(tenant.getString("email").toLowerCase(), tenant.getString("password"));
        JSONArray list = seed.getJSONArray("customers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            JSONObject customer = entity(c.getString("id"), "CUSTOMER")
                    .put("title", c.getString("title")).put("name", c.getString("title"))
                    .put("email", c.getString("email"));
            if (c.has("additionalInfo"))
                customer.put("additionalInfo", c.get("additionalInfo"));
            customers.put(c.getString("id"), customer);
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            users.put(u.getString("id"), entity(u.getString("id"), "USER")
                    .put("customerId", ref(u.getString("customerId"), "CUSTOMER"))
                    .put("email", u.getString("email")).put("name", u.getString("email"))
                    .put("authority", "CUSTOMER_USER"));
            passwords.put(u.getString("email").toLowerCase(), u.getString("password"));
        }
        list = seed.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            String id = d.getString("id");
            devices.put(id, entity(id, "DEVICE").put("name", d.getString("name")).put("type", d.getString("type"))
                    .put("customerId", ref(d.getString("customerId"), "CUSTOMER")));
            attributes.put(id, d.getJSONObject("attributes"));
            if (d.has("sharePassword"))
                sharePasswords.put(d.getString("name"), d.getString("sharePassword"));
        }
        JSONObject telemetry = seed.getJSONObject("telemetry");
        for (Iterator<String> it = telemetry.keys(); it.hasNext(); ) {
            String sid = it.next();
            JSONArray rows = telemetry.getJSONArray(sid);
            for (int i = 0; i < rows.length(); i++)
                store(deviceIdOf(sid), rows.getJSONObject(i));
        }
    }

    /** Loads seed.json and starts the REST and WebSocket servers on 127.0.0.1 with free ports. */
    public static IotServer start() throws Exception {
        JSONObject seed;
        try (InputStream in = IotServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        IotServer server = new IotServer(seed);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::handle);
        server.httpThreads = Executors.newCachedThreadPool();
        server.http.setExecutor(server.httpThreads);
        server.http.start();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.ws = server.new Telemetry(port);
        server.ws.start();
        if (!server.ws.started.await(10, TimeUnit.SECONDS))
            throw new IOException("telemetry WebSocket did not start");
        return server;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        httpThreads.shutdownNow();
        ws.stop(1000);
    }

    /** Base address of the REST calls and of /AQI/ServiceAction. */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    // ---- the tracker: what the device itself would send ----

    /** The tracker reports one sample; subscribers of the device get it at once. */
    public synchronized void track(String sid, long ts, double lt, double lg, int pw, double sp, int bt) throws JSONException {
        String deviceId = deviceIdOf(sid);
        JSONObject sample = new JSONObject().put("ts", ts).put("lt", lt).put("lg", lg).put("pw", pw).put("sp", sp).put("bt", bt);
        store(deviceId, sample);
        for (Object[] sub : subscriptions) {
            if (sub[1].equals(deviceId)) {
                JSONObject data = new JSONObject();
                for (String key : TELEMETRY_KEYS)
                    data.put(key, new JSONArray().put(new JSONArray().put(ts).put(String.valueOf(sample.get(key)))));
                ((WebSocket) sub[0]).send(new JSONObject().put("subscriptionId", sub[2]).put("data", data).toString());
            }
        }
    }

    /** The tracker goes on or off line. */
    public synchronized void setActive(String sid, boolean active) throws JSONException {
        attributes.get(deviceIdOf(sid)).put("active", active);
    }

    // ---- what a run reads back ----

    public synchronized String deviceType(String sid) throws JSONException {
        return devices.get(deviceIdOf(sid)).getString("type");
    }

    public synchronized String sharePassword(String sid) {
        return sharePasswords.get(sid);
    }

    public synchronized List<String> commands(String sid) throws JSONException {
        List<String> taken = commands.get(deviceIdOf(sid));
        return taken == null ? Collections.<String>emptyList() : new ArrayList<>(taken);
    }

    /** The encoding of encode_simcardid, for a run that builds what a friend's QR code holds. */
    public static String encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            out.append(String.format("%02X", (bytes[i] ^ SID_KEY[i % SID_KEY.length]) & 0xff));
        return out.toString();
    }

    static String decode(String text) {
        if (!text.matches("([0-9A-Fa-f]{2})*"))
            return "";
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16) ^ SID_KEY[i % SID_KEY.length]);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                Object[] answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body,
                        exchange.getRequestHeaders().getFirst("X-Authorization"));
                status = (Integer) answer[0];
                reply = answer[1].toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = error(400, e.toString())[1].toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0)
            exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object[] route(String method, String path, Map<String, List<String>> query, String body, String auth) throws JSONException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("/AQI/ServiceAction"))
            return serviceAction(new JSONObject(body));
        if (post && path.equals("/api/auth/login")) {
            JSONObject login = new JSONObject(body);
            String email = login.optString("username").toLowerCase();
            if (!login.optString("password").equals(passwords.get(email)))
                return error(401, "Invalid username or password");
            // Only a token comes back here, while the real login reply also carries a
            // refreshToken.
            return ok(new JSONObject().put("token", issueToken(email)));
        }
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        // A token stays valid until the server stops and never needs refreshing, whereas the real
        // server's tokens expire.
        if (token == null || !tokens.containsKey(token))
            return error(401, "Authentication failed");
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit").get(0)) : Integer.MAX_VALUE;
        String[] m;
        if (get && path.equals("/api/customers"))
            return ok(page(customers.values(), null, limit));
        if (get && (m = match("/api/customer/([^/]+)", path)) != null)
            return customers.containsKey(m[0]) ? ok(customers.get(m[0])) : error(404, "Customer not found");
        if (get && (m = match("/api/customer/([^/]+)/users", path)) != null)
            return ok(page(users.values(), m[0], limit));
        if (get && (m = match("/api/customer/([^/]+)/devices", path)) != null)
            return ok(page(devices.values(), m[0], limit));
        if (get && path.equals("/api/tenant/devices"))
            return ok(page(devices.values(), null, limit));
        if (get && path.equals("/api/devices")) {
            JSONArray found = new JSONArray();
            for (String id : first(query, "deviceIds").split(","))
                if (devices.containsKey(id))
                    found.put(devices.get(id));
            return ok(found);
        }
        if (get && (m = match("/api/device/([^/]+)", path)) != null)
            return devices.containsKey(m[0]) ? ok(devices.get(m[0])) : error(404, "Device not found");
        if (post && path.equals("/api/device")) {
            JSONObject device = new JSONObject(body);
            String id = device.has("id") ? device.getJSONObject("id").getString("id") : UUID.randomUUID().toString();
            // The device is kept as posted with only its id filled in, whereas the real server
            // also sets fields such as tenantId and createdTime before returning it.
            device.put("id", new JSONObject().put("entityType", "DEVICE").put("id", id));
            devices.put(id, device);
            attributes.putIfAbsent(id, new JSONObject());
            return ok(device);
        }
        if (get && (m = match("/api/plugins/telemetry/DEVICE/([^/]+)/values/attributes", path)) != null)
            return ok(attributes(m[0], first(query, "keys")));
        if (get && (m = match("/api/plugins/telemetry/DEVICE/([^/]+)/keys/timeseries", path)) != null) {
            JSONArray keys = new JSONArray();
            if (samples.containsKey(m[0]))
                for (String key : TELEMETRY_KEYS)
                    keys.put(key);
            return ok(keys);
        }
        if (get && (m = match("/api/plugins/telemetry/DEVICE/([^/]+)/values/timeseries", path)) != null) {
            List<String> keys = new ArrayList<>();
            for (String keyList : query.getOrDefault("keys", Collections.<String>emptyList()))
                Collections.addAll(keys, keyList.split(","));
            return ok(timeseries(m[0], keys, Long.parseLong(first(query, "startTs")),
                    Long.parseLong(first(query, "endTs")), limit));
        }
        if (post && (m = match("/api/plugins/rpc/oneway/([^/]+)", path)) != null) {
            JSONObject attrs = attributes.get(m[0]);
            if (attrs == null || !attrs.optBoolean("active"))
                return error(409, "Device is offline");
            commands.computeIfAbsent(m[0], k -> new ArrayList<>()).add(body);
            return new Object[]{200, ""};
        }
        return error(404, "No such call: " + method + " " + path);
    }

    private Object[] serviceAction(JSONObject request) throws JSONException {
        if (!request.optString("user").equalsIgnoreCase(tenant.getString("email"))
                || !request.optString("pwd").equals(tenant.getString("password")))
            return ok(new JSONObject().put("result", "Authentication failed"));
        String sid = request.optString("SID");
        switch (request.optString("method")) {
            case "get_access_token":
                return ok(new JSONObject().put("token", issueToken(tenant.getString("email").toLowerCase())));
            case "encode_simcardid":
                return ok(new JSONObject().put("SID", encode(sid)));
            case "decode_simcardid":
                return ok(new JSONObject().put("SID", decode(sid)));
            case "update_share_password":
                if (deviceIdOf(sid) == null)
                    return ok(new JSONObject().put("result", "SID not found"));
                sharePasswords.put(sid, decode(request.optString("access_key")));
                return ok(new JSONObject().put("result", "Success!"));
            case "verify_share_password":
                String stored = sharePasswords.get(sid);
                boolean same = stored != null && stored.equals(decode(request.optString("access_key")));
                return ok(new JSONObject().put("result", same ? "Success!" : "Password error"));
            case "get_device_telemetry":
                return ok(timeseries(request.optString("device_id"), new ArrayList<String>(), 0, Long.MAX_VALUE, LATEST_SAMPLES));
            default:
                return ok(new JSONObject().put("result", "Unknown method"));
        }
    }

    // ---- data ----

    private String issueToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    private String deviceIdOf(String sid) throws JSONException {
        for (JSONObject device : devices.values())
            if (device.getString("name").equalsIgnoreCase(sid))
                return device.getJSONObject("id").getString("id");
        return null;
    }

    private void store(String deviceId, JSONObject sample) throws JSONException {
        List<JSONObject> rows = samples.computeIfAbsent(deviceId, k -> new ArrayList<>());
        int at = rows.size();
        while (at > 0 && rows.get(at - 1).getLong("ts") > sample.getLong("ts"))
            at--;
        rows.add(at, sample);
    }

    /** Each key's samples in [startTs, endTs], newest first, at most limit each; no keys means all. */
    private JSONObject timeseries(String deviceId, List<String> keys, long startTs, long endTs, int limit) throws JSONException {
        JSONObject out = new JSONObject();
        List<JSONObject> rows = samples.getOrDefault(deviceId, Collections.<JSONObject>emptyList());
        for (String key : keys.isEmpty() ? java.util.Arrays.asList(TELEMETRY_KEYS) : keys) {
            JSONArray values = new JSONArray();
            for (int i = rows.size() - 1; i >= 0 && values.length() < limit; i--) {
                JSONObject row = rows.get(i);
                long ts = row.getLong("ts");
                if (row.has(key) && ts >= startTs && ts <= endTs)
                    values.put(new JSONObject().put("ts", ts).put("value", String.valueOf(row.get(key))));
            }
            if (values.length() > 0)
                out.put(key, values);
        }
        return out;
    }

    private JSONArray attributes(String deviceId, String keys) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject attrs = attributes.get(deviceId);
        for (String key : keys.split(","))
            if (attrs != null && attrs.has(key))
                out.put(new JSONObject().put("key", key).put("value", attrs.get(key)));
        return out;
    }

    /** A page of entities, those of one customer when customerId is given. */
    private static JSONObject page(Iterable<JSONObject> entities, String customerId, int limit) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject entity : entities)
            if (data.length() < limit && (customerId == null || customerId.equals(entity.getJSONObject("customerId").getString("id"))))
                data.put(entity);
        // The page holds only data, whereas a real page reply also has paging fields such as
        // hasNext.
        return new JSONObject().put("data", data);
    }

    private JSONObject entity(String id, String type) throws JSONException {
        return new JSONObject().put("id", ref(id, type)).put("tenantId", ref(tenant.getString("id"), "TENANT"));
    }

    private static JSONObject ref(String id, String type) throws JSONException {
        return new JSONObject().put("entityType", type).put("id", id);
    }

    private static Object[] ok(Object json) {
        return new Object[]{200, json};
    }

    private static Object[] error(int status, String message) {
        try {
            // Errors carry only status and message, whereas the real server also adds errorCode
            // and timestamp.
            return new Object[]{status, new JSONObject().put("status", status).put("message", message)};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        if (!m.matches())
            return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = m.group(i + 1);
        return groups;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? "" : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            query.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    // ---- WebSocket ----

    /** /api/ws/plugins/telemetry?token=...: tsSubCmds subscriptions get the latest values, then each new sample. */
    private class Telemetry extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);

        Telemetry(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            Map<String, List<String>> query = parseQuery(resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : null);
            synchronized (IotServer.this) {
                if (!resource.startsWith("/api/ws/plugins/telemetry") || !tokens.containsKey(first(query, "token")))
                    conn.close(1008, "Authentication failed");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (IotServer.this) {
                try {
                    // Every tsSubCmds entry is taken as a new subscription, even one with
                    // unsubscribe set, which on the real server ends a subscription; attrSubCmds
                    // and historyCmds get no answer here.
                    JSONArray cmds = new JSONObject(message).optJSONArray("tsSubCmds");
                    for (int i = 0; cmds != null && i < cmds.length(); i++) {
                        JSONObject cmd = cmds.getJSONObject(i);
                        String deviceId = cmd.getString("entityId");
                        subscriptions.add(new Object[]{conn, deviceId, cmd.getInt("cmdId")});
                        JSONObject data = new JSONObject();
                        JSONObject latest = timeseries(deviceId, new ArrayList<String>(), 0, Long.MAX_VALUE, 1);
                        for (Iterator<String> it = latest.keys(); it.hasNext(); ) {
                            String key = it.next();
                            JSONObject value = latest.getJSONArray(key).getJSONObject(0);
                            data.put(key, new JSONArray().put(new JSONArray().put(value.getLong("ts")).put(value.getString("value"))));
                        }
                        // The update lacks the errorCode, errorMsg and latestValues fields that
                        // the real server sends with each update, and the same holds for the
                        // updates that track() sends.
                        conn.send(new JSONObject().put("subscriptionId", cmd.getInt("cmdId")).put("data", data).toString());
                    }
                } catch (JSONException e) {
                    conn.send("{\"errorCode\":2,\"errorMsg\":\"" + e.getMessage().replace("\"", "'") + "\"}");
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (IotServer.this) {
                subscriptions.removeIf(sub -> sub[0] == conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }
}
