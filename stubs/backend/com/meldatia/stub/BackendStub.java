// Stand-in for the Meldatia backend and reward service, used by the tests and the README start (not the real server).
package com.meldatia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend: {@code GET /api?action=...}, plugin files under {@code /files/<name>},
 * reward service under {@code /reward/}. Data files are re-read on every request.
 */
public final class BackendStub {
    private static final String[] PLUGIN_FIELDS = {"id", "slug", "name", "description", "package_name", "version",
            "version_code", "release_version", "icon_url", "source", "updated_at"};

    private final Path dataDir;
    private final Path filesDir;
    private final List<String> devices = new ArrayList<>();
    private final Map<String, JSONObject> rewards = new LinkedHashMap<>(); // trans_id -> record
    private HttpServer server;
    private ExecutorService executor;

    /** A failed request: HTTP status, error code (reward service; null for /api, which has no code) and message. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    public BackendStub(Path dataDir, Path filesDir) {
        this.dataDir = dataDir;
        this.filesDir = filesDir;
    }

    public BackendStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/api", guarded(this::api));
        server.createContext("/files/", guarded(this::file));
        server.createContext("/reward/", guarded(this::reward));
        server.createContext("/", guarded(ex -> { throw new Fail(404, "not_found", "接口不存在"); }));
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized List<String> startedDevices() {
        return List.copyOf(devices);
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BackendStub dataDir filesDir [port]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        BackendStub stub = new BackendStub(Path.of(args[0]), Path.of(args[1])).start(port);
        System.out.println(stub.baseUrl());
    }

    // ---- backend: GET /api?action=... ----

    private void api(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String action = q.getOrDefault("action", "");
        JSONObject data = switch (action) {
            case "app_start" -> appStart(q);
            case "plugins" -> new JSONObject().put("list", plugins());
            case "app_update" -> appUpdate(q);
            case "plugin_download" -> pluginDownload(q);
            case "bootstrap" -> readJson("bootstrap.json");
            default -> throw new Fail(400, null, "未知的操作：" + action);
        };
        send(ex, 200, new JSONObject().put("success", true).put("message", "").put("data", data));
    }

    private JSONObject appStart(Map<String, String> q) {
        String device = q.getOrDefault("device_id", "").trim();
        if (device.isEmpty()) throw new Fail(200, null, "缺少设备标识");
        synchronized (this) {
            devices.add(device);
        }
        return new JSONObject();
    }

    private JSONArray plugins() throws Exception {
        JSONArray catalog = readJson("plugins.json").optJSONArray("list");
        JSONArray out = new JSONArray();
        for (int i = 0; catalog != null && i < catalog.length(); i++) {
            JSONObject entry = catalog.getJSONObject(i);
            JSONObject p = copy(entry, new JSONObject(), PLUGIN_FIELDS);
            Path file = pluginFile(entry);
            p.put("file_size", file != null ? Files.size(file) : entry.optLong("file_size", 0));
            out.put(p);
        }
        return out;
    }

    private JSONObject appUpdate(Map<String, String> q) throws Exception {
        long given;
        try {
            given = Long.parseLong(q.getOrDefault("version_code", "").trim());
        } catch (NumberFormatException e) {
            throw new Fail(200, null, "版本号无效");
        }
        JSONObject u = readJson("app_update.json");
        return copy(u, new JSONObject(), "version", "version_code", "update_content", "download_url", "force_update")
                .put("has_update", u.optLong("version_code", 0) > given);
    }

    private JSONObject pluginDownload(Map<String, String> q) throws Exception {
        String slug = q.getOrDefault("slug", "");
        JSONArray catalog = readJson("plugins.json").optJSONArray("list");
        JSONObject entry = null;
        for (int i = 0; catalog != null && i < catalog.length() && entry == null; i++) {
            if (slug.equals(catalog.getJSONObject(i).optString("slug"))) entry = catalog.getJSONObject(i);
        }
        if (entry == null) throw new Fail(200, null, "插件不存在");
        Path file = pluginFile(entry);
        if (file == null) throw new Fail(200, null, "插件文件不存在");
        String hash = entry.has("file_hash") ? entry.getString("file_hash")
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        return copy(entry, new JSONObject(), "slug", "name", "source", "version", "version_code", "release_version")
                .put("url", baseUrl() + "/files/" + file.getFileName())
                .put("file_size", Files.size(file)).put("file_hash", hash);
    }

    /** The catalog entry's file in filesDir, or null when it is not there. */
    private Path pluginFile(JSONObject entry) {
        Path file = safeFile(entry.optString("file", ""));
        return file != null && Files.isRegularFile(file) ? file : null;
    }

    private Path safeFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) return null;
        return filesDir.resolve(name);
    }

    // ---- GET /files/<name> ----

    private void file(HttpExchange ex) throws Exception {
        Path file = safeFile(ex.getRequestURI().getPath().substring("/files/".length()));
        if (file == null || !Files.isRegularFile(file)) throw new Fail(404, "not_found", "文件不存在");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        long size = Files.size(file);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size); // -1 means "no body"; 0 would mean chunked
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    // ---- reward service: /reward/... ----

    private void reward(HttpExchange ex) throws Exception {
        JSONObject cfg = readJson("reward.json");
        String key = ex.getRequestHeaders().getFirst("X-App-Key");
        if (key == null || !key.equals(cfg.optString("app_key"))) throw new Fail(401, "unauthorized", "应用密钥无效");
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        JSONObject data = switch (route) {
            case "POST /reward/report" -> report(cfg, body(ex));
            case "GET /reward/status" -> status(q.getOrDefault("device_id", ""), q.getOrDefault("trans_id", ""));
            case "GET /reward/recent" -> recent(q.getOrDefault("device_id", ""), q.getOrDefault("from_ms", "0"));
            default -> throw new Fail(404, "not_found", "接口不存在");
        };
        send(ex, 200, new JSONObject().put("success", true).put("data", data));
    }

    private synchronized JSONObject report(JSONObject cfg, JSONObject r) throws Exception {
        String trans = r.optString("trans_id", "").trim();
        String device = r.optString("device_id", "").trim();
        if (trans.isEmpty() || device.isEmpty()) throw new Fail(400, "invalid_request", "缺少交易号或设备标识");
        String placement = r.optString("placement_id", "");
        JSONArray placements = cfg.optJSONArray("placements");
        boolean configured = false;
        for (int i = 0; placements != null && i < placements.length(); i++) {
            configured |= placement.equals(placements.optString(i));
        }
        if (!configured) throw new Fail(400, "placement_not_configured", "广告位未配置：" + placement);
        JSONObject record = rewards.get(trans);
        if (record != null && !record.optString("device_id").equals(device)) {
            throw new Fail(409, "transaction_identity_mismatch", "交易号已属于其他设备");
        }
        if (record == null) {
            record = new JSONObject().put("trans_id", trans).put("device_id", device)
                    .put("provider", r.optString("provider", "")).put("placement_id", placement)
                    .put("reward_name", r.optString("reward_name", "")).put("reward_amount", r.optInt("reward_amount", 0))
                    .put("created_at_ms", r.optLong("created_at_ms", 0)).put("purpose", cfg.optString("purpose", ""))
                    .put("callback_at_ms", System.currentTimeMillis());
            rewards.put(trans, record);
        }
        return result(record);
    }

    private synchronized JSONObject status(String device, String trans) throws Exception {
        JSONObject record = rewards.get(trans);
        if (record != null && record.optString("device_id").equals(device)) return result(record);
        return new JSONObject().put("status", "pending").put("is_reward", false).put("reward_name", "")
                .put("reward_amount", 0).put("trans_id", trans).put("purpose", "");
    }

    private synchronized JSONObject recent(String device, String fromMs) throws Exception {
        long from;
        try {
            from = Long.parseLong(fromMs.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_request", "from_ms 无效");
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : rewards.values()) {
            if (r.optString("device_id").equals(device) && r.optLong("callback_at_ms") >= from) mine.add(r);
        }
        mine.sort(Comparator.comparingLong(r -> r.optLong("callback_at_ms")));
        JSONArray list = new JSONArray();
        for (JSONObject r : mine) {
            list.put(copy(r, new JSONObject(), "trans_id", "placement_id", "reward_name", "reward_amount", "purpose",
                    "callback_at_ms"));
        }
        return new JSONObject().put("list", list);
    }

    private static JSONObject result(JSONObject record) throws Exception {
        return copy(record, new JSONObject().put("status", "granted").put("is_reward", true),
                "reward_name", "reward_amount", "trans_id", "purpose");
    }

    // ---- helpers ----

    /** Copies the given fields (those present) from one object to another; returns the target. */
    private static JSONObject copy(JSONObject from, JSONObject to, String... fields) throws Exception {
        for (String field : fields) to.put(field, from.opt(field));
        return to;
    }

    /** Runs a handler; a {@link Fail} or any other error becomes a JSON error answer (code omitted when null). */
    private static HttpHandler guarded(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Fail f) {
                sendError(ex, f.status, f.code, f.getMessage());
            } catch (Exception e) {
                sendError(ex, 500, "internal_error", "服务器内部错误：" + e);
            } finally {
                ex.close();
            }
        };
    }

    private static void sendError(HttpExchange ex, int status, String code, String message) {
        try {
            send(ex, status, new JSONObject().put("success", false).put("code", code).put("message", message));
        } catch (Exception ignored) {
            // response already started; nothing more to tell the client
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject readJson(String name) throws Exception {
        return new JSONObject(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "invalid_request", "请求体不是有效的 JSON");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
