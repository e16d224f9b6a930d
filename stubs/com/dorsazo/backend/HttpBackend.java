/* Stand-in for the HTTP backend (the cloud that commands the screens): node lookup, client
 * register/restore/sign-in and the signage JSON APIs, on 127.0.0.1, answering from the request
 * and the data files in <stubs.data>/backend. */
package com.dorsazo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Data files: settings.json (lookup groups, token and verify-code lifetimes), clients.json
 * (devices registered before, with the session token they hold if signed in), screens.json
 * (screen ids and their bind state) and launch/&lt;screen_id&gt;.json (the launch data
 * get_app_list_v2 answers).
 */
public class HttpBackend {
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer mServer;
    private final File mDir;
    private final JSONObject mSettings;
    /** client_id to {user_id, api_key, mac_addr}. */
    private final Map<String, JSONObject> mClients = new HashMap<>();
    /** auth_token to {client_id, auth_timeout}. */
    private final Map<String, JSONObject> mTokens = new HashMap<>();

    /** Port from the system property backend.port, data folder from stubs.data. */
    public static HttpBackend start() throws IOException, JSONException {
        return new HttpBackend(Integer.getInteger("backend.port", DEFAULT_PORT),
                new File(System.getProperty("stubs.data", "stubs/data")));
    }

    public HttpBackend(int port, File dataDir) throws IOException, JSONException {
        mDir = new File(dataDir, "backend");
        mSettings = readJson("settings.json", "{}");
        JSONArray clients = new JSONArray(readText("clients.json", "[]"));
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            mClients.put(client.getString("client_id"), client);
            // A session the client signed in to before (the server app holds its token).
            if (client.has("auth_token")) {
                mTokens.put(client.getString("auth_token"), new JSONObject()
                        .put("client_id", client.getString("client_id")).put("auth_timeout", client.getLong("auth_timeout")));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String body = readBody(exchange.getRequestBody());
        int code = 200;
        JSONObject answer;
        try {
            if (path.equals("/get_system_live_nodes")) {
                answer = lookup(exchange.getRequestHeaders().getFirst("Host"));
            } else if (!exchange.getRequestMethod().equals("POST")) {
                code = 405;
                answer = error(405, "method not allowed");
            } else if (path.startsWith("/travel/api/register_client/") && parts.length == 6) {
                answer = register(parts[4], new JSONObject(body));
            } else if (path.startsWith("/travel/api/restore_client/")) {
                answer = restore(parseForm(body));
            } else if (path.startsWith("/travel/api/signin_client/")) {
                answer = signIn(parseForm(body));
            } else if (path.equals("/geo/api_digital_signage/json")
                    || path.equals("/dsadm/api/json")) {
                answer = api(path, parseForm(body).get("data"));
            } else {
                code = 404;
                answer = error(404, "no such path: " + path);
            }
        } catch (JSONException | RuntimeException e) {
            answer = error(400, "bad request: " + e.getMessage());
        }
        System.out.println("backend: " + exchange.getRequestMethod() + " " + path + " -> " + code
                + " " + answer.optString("rst") + " " + answer.optInt("error_code", 0));
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    /** One node per group of settings.json, each at the address the request came to. */
    private JSONObject lookup(String host) throws JSONException {
        JSONArray groups = mSettings.optJSONArray("lookup_groups");
        JSONObject data = new JSONObject();
        for (int i = 0; groups != null && i < groups.length(); i++) {
            String group = groups.getString(i);
            data.put(group, new JSONArray().put(new JSONObject()
                    .put("name", group)
                    .put("node_id", group.toLowerCase() + "-1")
                    .put("base_url", "http://" + host)));
        }
        JSONObject fsrc = mSettings.optJSONObject("fsrc");
        if (fsrc != null) {
            data.put("FSRC", new JSONArray().put(fsrc));
        }
        return ok().put("data", data);
    }

    private synchronized JSONObject register(String clientId, JSONObject clientInfo)
            throws JSONException {
        if (mClients.containsKey(clientId)) {
            return error(414, "client already registered");
        }
        JSONObject client = new JSONObject()
                .put("client_id", clientId)
                .put("user_id", 100000 + mClients.size() + 1)
                .put("api_key", UUID.randomUUID().toString().replace("-", ""))
                .put("model", clientInfo.getString("model"));
        mClients.put(clientId, client);
        return ok().put("user_id", client.getLong("user_id")).put("api_key", client.getString("api_key"));
    }

    private synchronized JSONObject restore(Map<String, String> form) throws JSONException {
        JSONObject client = mClients.get(form.get("client_id"));
        if (client == null) {
            return error(404, "client not registered");
        }
        String mac = client.optString("mac_addr");
        if (!mac.isEmpty() && !mac.equalsIgnoreCase(form.get("mac_addr"))) {
            return error(403, "mac address does not match");
        }
        return ok().put("user_id", client.getLong("user_id")).put("api_key", client.getString("api_key"));
    }

    private synchronized JSONObject signIn(Map<String, String> form) throws JSONException {
        String clientId = form.get("client_id");
        JSONObject client = mClients.get(clientId);
        if (client == null || !client.getString("api_key").equals(form.get("client_key"))) {
            return error(401, "client id or key invalid");
        }
        // A client has one session: signing in again ends the one before.
        mTokens.values().removeIf(t -> clientId.equals(t.optString("client_id")));
        String token = UUID.randomUUID().toString().replace("-", "");
        long timeout = System.currentTimeMillis() / 1000 + mSettings.optLong("token_ttl_s", 86400);
        mTokens.put(token, new JSONObject().put("client_id", clientId).put("auth_timeout", timeout));
        return ok().put("auth_token", token)
                .put("chat_token", UUID.randomUUID().toString().replace("-", ""))
                .put("auth_timeout", timeout);
    }

    private JSONObject api(String path, String data) throws JSONException, IOException {
        JSONObject request = new JSONObject(data);
        JSONObject auth = request.getJSONObject("auth");
        String clientId = auth.getString("auth_id");
        synchronized (this) {
            JSONObject token = mTokens.get(auth.getString("auth_token"));
            if (token == null || !token.getString("client_id").equals(clientId)
                    || token.getLong("auth_timeout") < System.currentTimeMillis() / 1000) {
                return error(415, "auth token invalid");
            }
        }
        String method = request.getString("method");
        long screenId = request.getJSONArray("params").getJSONObject(0).getLong("screen_id");
        JSONObject screen = screen(screenId);
        if (screen == null) {
            return error(404, "screen " + screenId + " not found");
        }
        if (path.startsWith("/geo/") && method.equals("get_bind_verify_code")) {
            if (screen.optBoolean("bound")) {
                return error(409, "screen " + screenId + " already bound");
            }
            // The code holds for the current window of verify_code_ttl_s seconds.
            long ttl = mSettings.optLong("verify_code_ttl_s", 900);
            long expired = (System.currentTimeMillis() / 1000 / ttl + 1) * ttl;
            int code = Math.floorMod((screenId + ":" + clientId + ":" + expired).hashCode(), 1000000);
            return ok().put("data", new JSONArray().put(new JSONObject()
                    .put("verify_code", String.format("%06d", code))
                    .put("expired_tm", expired)));
        }
        if (path.startsWith("/dsadm/") && method.equals("get_app_list_v2")) {
            if (!screen.optBoolean("bound")) {
                return error(409, "screen " + screenId + " not bound");
            }
            String launch = readText("launch/" + screenId + ".json", null);
            if (launch == null) {
                return error(404, "no launch data for screen " + screenId);
            }
            return ok().put("data", new JSONArray().put(new JSONObject(launch)));
        }
        return error(404, "no such method: " + method);
    }

    private JSONObject screen(long screenId) throws JSONException, IOException {
        JSONArray screens = readJson("screens.json", "{}").optJSONArray("screens");
        for (int i = 0; screens != null && i < screens.length(); i++) {
            if (screens.getJSONObject(i).getLong("screen_id") == screenId) {
                return screens.getJSONObject(i);
            }
        }
        return null;
    }

    /** Values come as the app sends them, not URL-encoded: a JSON value runs to the next key. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&(?=[a-z_]+=)")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("rst", "ok");
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("rst", "error").put("error_code", code).put("error_msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject readJson(String name, String absent) throws IOException, JSONException {
        return new JSONObject(readText(name, absent));
    }

    private String readText(String name, String absent) throws IOException {
        File file = new File(mDir, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : absent;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
