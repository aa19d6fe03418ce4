/*
 * Stand-in for the app's servers, all on one port of 127.0.0.1 (res/raw/env_release.json points
 * the app here). It does the real work from the requests and keeps what it received:
 *   /pool/     the balancing server (mibevoServerPoolManagerEndpoint): conference address,
 *              force-disconnect, check_version, link hash <-> conference id;
 *   /mobile/v2 the analytics collector (analyticsReportingEndpoint): gzipped {"events":[...]};
 *   /v2/upload/debug  the call-log upload (callsLogSendingEndpoint): gzipped log + x-rounds-* headers;
 *   /proxy/    the push proxy (ParseProxy): register hands out a token, publish needs it;
 *   /cdn/      the remote config (BackgroundInviteService): config.json from the same folder;
 *   /assets/   the emoticon files (EmoticonsManager): meta.json, emoticons/, thumbs/ from a folder;
 *   /parse/    Parse's REST store (ParsePushManager): classes/_Installation, batch, config, events.
 * Tests start it in-process with start(...); "java StubServer [port [min [recommended [dir]]]]"
 * runs it alone.
 */
package com.elrorel.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class StubServer {

    public static final int DEFAULT_PORT = 8089;
    /** Port handed out as the media server of every conference (the env fallback is 5000). */
    public static final int MEDIA_SERVER_PORT = 5001;
    public static final String MEDIA_SERVER_HOST = "127.0.0.1";

    /** One uploaded call log: its x-rounds-* headers (lower-case names) and the unzipped text. */
    public static class CallLog {
        public final Map<String, String> headers;
        public final String text;

        CallLog(Map<String, String> headers, String text) {
            this.headers = headers;
            this.text = text;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile String minVersion;
    private volatile String recommendedVersion;
    private final File filesDir;

    private final List<String> requests = new ArrayList<>();
    private final List<String> conferenceLookups = new ArrayList<>();
    private final List<String> disconnects = new ArrayList<>();
    private final List<JsonObject> versionChecks = new ArrayList<>();
    private final Map<String, String> links = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<CallLog> logs = new ArrayList<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final Map<String, JsonObject> installations = new LinkedHashMap<>();

    private volatile boolean collectorFailing;
    private volatile boolean filesFailing;
    private volatile boolean logUploadFailing;
    private volatile boolean conferenceLookupFailing;

    private StubServer(int port, String minVersion, String recommendedVersion, File filesDir) throws IOException {
        this.minVersion = minVersion;
        this.recommendedVersion = recommendedVersion;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
    }

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port). check_version answers "required"
     * below minVersion, "recommended" below recommendedVersion, else "skip". Files under
     * /assets/ and /cdn/config.json come from filesDir (stubs/server/files).
     */
    public static StubServer start(int port, String minVersion, String recommendedVersion, File filesDir) throws IOException {
        StubServer stub = new StubServer(port, minVersion, recommendedVersion, filesDir);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Sets the versions check_version compares against (see start). */
    public void setVersions(String minVersion, String recommendedVersion) {
        this.minVersion = minVersion;
        this.recommendedVersion = recommendedVersion;
    }

    public void setCollectorFailing(boolean failing) {
        collectorFailing = failing;
    }

    /** Makes the emoticon files under /assets/ answer 500. */
    public void setFilesFailing(boolean failing) {
        filesFailing = failing;
    }

    public void setLogUploadFailing(boolean failing) {
        logUploadFailing = failing;
    }

    /** Makes GET /pool/conferences/{id} answer 500 (still recorded in conferenceLookups()). */
    public void setConferenceLookupFailing(boolean failing) {
        conferenceLookupFailing = failing;
    }

    /** "METHOD /path" of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Conference ids asked for with GET /pool/conferences/{id}. */
    public synchronized List<String> conferenceLookups() {
        return new ArrayList<>(conferenceLookups);
    }

    /** "conferenceId/participantId" of every DELETE /pool/conferences/{id}/participants/{userId}. */
    public synchronized List<String> disconnects() {
        return new ArrayList<>(disconnects);
    }

    /** Request bodies of POST /pool/check_version. */
    public synchronized List<JsonObject> versionChecks() {
        return new ArrayList<>(versionChecks);
    }

    /** Link hash -> conference id, saved by PUT /pool/conferences/{id}/link/{hash}. */
    public synchronized Map<String, String> savedLinks() {
        return new LinkedHashMap<>(links);
    }

    /** Every event received by the collector (one entry of "events" each). */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    /** The "type.event_name" of every event received by the collector. */
    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : events) {
            JsonObject type = event.has("type") && event.get("type").isJsonObject() ? event.getAsJsonObject("type") : null;
            names.add(type != null && type.has("event_name") ? type.get("event_name").getAsString() : null);
        }
        return names;
    }

    public synchronized List<CallLog> logs() {
        return new ArrayList<>(logs);
    }

    /** Token -> clientId handed out by POST /proxy/register. */
    public synchronized Map<String, String> tokens() {
        return new LinkedHashMap<>(tokens);
    }

    /** Bodies of accepted POST /proxy/publish. */
    public synchronized List<JsonObject> pushes() {
        return new ArrayList<>(pushes);
    }

    /** Parse installations by objectId (fields as stored, "channels" a JSON array). */
    public synchronized Map<String, JsonObject> installations() {
        return new LinkedHashMap<>(installations);
    }

    /** Channels of every installation, by objectId. */
    public synchronized Map<String, List<String>> installationChannels() {
        Map<String, List<String>> res = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : installations.entrySet()) {
            List<String> channels = new ArrayList<>();
            JsonElement c = e.getValue().get("channels");
            if (c != null && c.isJsonArray()) {
                for (JsonElement ch : c.getAsJsonArray()) {
                    channels.add(ch.getAsString());
                }
            }
            res.put(e.getKey(), channels);
        }
        return res;
    }

    /** Forgets everything received (links, tokens and installations too). */
    public synchronized void clear() {
        requests.clear();
        conferenceLookups.clear();
        disconnects.clear();
        versionChecks.clear();
        links.clear();
        events.clear();
        logs.clear();
        tokens.clear();
        pushes.clear();
        installations.clear();
    }

    // ---------------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, String json) {
        return new Reply(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return json(404, "{\"error\":\"not found\"}");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requests.add(method + " " + path);
            }
            byte[] body = readBody(ex.getRequestBody());
            if (path.startsWith("/pool/")) {
                reply = pool(method, path.substring("/pool/".length()), body);
            } else if (path.equals("/mobile/v2") && method.equals("POST")) {
                reply = collector(body);
            } else if (path.equals("/v2/upload/debug") && method.equals("POST")) {
                reply = uploadLog(ex, body);
            } else if (path.startsWith("/proxy/")) {
                reply = proxy(method, path.substring("/proxy/".length()), ex.getRequestHeaders().getFirst("x-booyah-auth"), body);
            } else if (path.equals("/cdn/config.json") && method.equals("GET")) {
                reply = file("config.json");
            } else if (path.startsWith("/assets/") && method.equals("GET")) {
                reply = filesFailing ? json(500, "{}") : file(path.substring("/assets/".length()));
            } else if (path.startsWith("/parse/")) {
                reply = parse(method, path.substring("/parse/".length()), body);
            } else {
                reply = notFound();
            }
        } catch (RuntimeException e) {
            reply = json(400, GSON.toJson(java.util.Collections.singletonMap("error", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        // Gzipped bodies (collector, call logs) are unzipped whatever their headers say.
        if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return gz.readAllBytes();
            }
        }
        return raw;
    }

    private static JsonObject parseObject(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    // balancing server ----------------------------------------------------------------------

    private synchronized Reply pool(String method, String path, byte[] body) {
        String[] p = path.split("/");
        String ok = "{\"success\":true,\"error\":null}";
        if (method.equals("POST") && path.equals("check_version")) {
            JsonObject request = parseObject(body);
            versionChecks.add(request);
            String version = request.has("version") ? request.get("version").getAsString() : "0";
            String upgrade = compareVersions(version, minVersion) < 0 ? "required"
                    : compareVersions(version, recommendedVersion) < 0 ? "recommended" : "skip";
            return json(200, "{\"upgrade\":\"" + upgrade + "\"}");
        }
        if (p.length == 3 && p[0].equals("conferences") && p[1].equals("link") && method.equals("GET")) {
            String conference = links.get(p[2]);
            if (conference == null) {
                return notFound();
            }
            return json(200, "{\"conference\":\"" + conference + "\"}");
        }
        if (p.length == 4 && p[0].equals("conferences") && p[2].equals("link") && method.equals("PUT")) {
            links.put(p[3], p[1]);
            return json(200, ok);
        }
        if (p.length == 4 && p[0].equals("conferences") && p[2].equals("participants") && method.equals("DELETE")) {
            disconnects.add(p[1] + "/" + p[3]);
            return json(200, ok);
        }
        if (p.length == 2 && p[0].equals("conferences") && method.equals("GET")) {
            conferenceLookups.add(p[1]);
            if (conferenceLookupFailing) {
                return json(500, "{\"error\":\"conference lookup set to fail\"}");
            }
            return json(200, "{\"host\":\"" + MEDIA_SERVER_HOST + "\",\"port\":" + MEDIA_SERVER_PORT + "}");
        }
        return notFound();
    }

    /** Compares dotted versions numerically, part by part ("2.10" > "2.9"); a missing part is 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // analytics collector and call logs -----------------------------------------------------

    private Reply collector(byte[] body) {
        if (collectorFailing) {
            return json(500, "{\"errors\":[{\"detail\":\"collector set to fail\"}]}");
        }
        JsonArray list = parseObject(body).getAsJsonArray("events");
        synchronized (this) {
            if (list != null) {
                for (JsonElement event : list) {
                    events.add(event.getAsJsonObject());
                }
            }
        }
        return json(200, "{\"errors\":[]}");
    }

    private Reply uploadLog(HttpExchange ex, byte[] body) {
        if (logUploadFailing) {
            return json(500, "{\"error\":\"log upload set to fail\"}");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-rounds-")) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
        }
        synchronized (this) {
            logs.add(new CallLog(headers, new String(body, StandardCharsets.UTF_8)));
        }
        return new Reply(200, "text/plain", new byte[0]);
    }

    // push proxy ------------------------------------------------------------------------------

    private synchronized Reply proxy(String method, String path, String auth, byte[] body) {
        if (!method.equals("POST")) {
            return notFound();
        }
        if (path.equals("register")) {
            JsonObject request = parseObject(body);
            String token = UUID.randomUUID().toString();
            tokens.put(token, request.has("clientId") ? request.get("clientId").getAsString() : null);
            return json(200, "{\"authtoken\":\"" + token + "\"}");
        }
        if (path.equals("publish")) {
            if (auth == null || !tokens.containsKey(auth)) {
                return json(401, "{\"status\":\"unauthorized\"}");
            }
            pushes.add(parseObject(body));
            return json(200, "{\"status\":\"ok\"}");
        }
        return notFound();
    }

    // emoticon files --------------------------------------------------------------------------

    private Reply file(String path) {
        File file = new File(filesDir, path);
        try {
            if (path.contains("..") || !file.isFile()) {
                return notFound();
            }
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".gif") ? "image/gif"
                    : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            return new Reply(200, type, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return notFound();
        }
    }

    // Parse REST -------------------------------------------------------------------------------

    private synchronized Reply parse(String method, String path, byte[] body) {
        // Parse's REST API rejects a request without a valid application id header as
        // unauthorized, but this handler reads no request headers, so every request under /parse/
        // is served.
        JsonObject request = parseObject(body);
        if (request.has("_method")) {
            method = request.remove("_method").getAsString();
        }
        if (path.equals("batch") && method.equals("POST")) {
            JsonArray results = new JsonArray();
            for (JsonElement r : request.getAsJsonArray("requests")) {
                JsonObject sub = r.getAsJsonObject();
                String subPath = sub.get("path").getAsString().replaceFirst("^/?(1/|parse/)?", "");
                byte[] subBody = sub.has("body") ? sub.get("body").toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
                Reply subReply = parse(sub.get("method").getAsString(), subPath, subBody);
                JsonObject result = new JsonObject();
                result.add(subReply.code < 300 ? "success" : "error",
                        GSON.fromJson(new String(subReply.body, StandardCharsets.UTF_8), JsonElement.class));
                results.add(result);
            }
            return json(200, results.toString());
        }
        String[] p = path.split("/");
        if (p.length >= 2 && p[0].equals("classes") && p[1].equals("_Installation")) {
            return installation(method, p.length > 2 ? p[2] : null, request);
        }
        if (path.equals("config")) {
            // Parse answers a config request with the parameters set for the app, but here any
            // method on config gets an empty params object.
            return json(200, "{\"params\":{}}");
        }
        // events/AppOpened and anything else Parse may ask for get a plain empty answer.
        return json(200, "{}");
    }

    private Reply installation(String method, String objectId, JsonObject request) {
        String now = now();
        if (objectId == null && method.equals("POST")) {
            // Like Parse, a POST with a known installationId updates that installation.
            String installationId = request.has("installationId") ? request.get("installationId").getAsString() : null;
            for (Map.Entry<String, JsonObject> e : installations.entrySet()) {
                JsonElement id = e.getValue().get("installationId");
                if (installationId != null && id != null && installationId.equals(id.getAsString())) {
                    apply(e.getValue(), request, now);
                    return json(200, "{\"objectId\":\"" + e.getKey() + "\",\"updatedAt\":\"" + now + "\"}");
                }
            }
            String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            JsonObject stored = new JsonObject();
            stored.addProperty("createdAt", now);
            apply(stored, request, now);
            stored.addProperty("objectId", newId);
            installations.put(newId, stored);
            // Parse answers a create with 201 and a Location header that names the new object, but
            // this reply has the status and body and no Location header.
            return json(201, "{\"objectId\":\"" + newId + "\",\"createdAt\":\"" + now + "\"}");
        }
        // Parse refuses a find on the installation collection from a client without the master
        // key, but here any GET without an objectId lists every stored installation.
        if (objectId == null && method.equals("GET")) {
            JsonArray results = new JsonArray();
            for (JsonObject o : installations.values()) {
                results.add(o);
            }
            JsonObject res = new JsonObject();
            res.add("results", results);
            return json(200, res.toString());
        }
        JsonObject stored = objectId == null ? null : installations.get(objectId);
        if (stored == null) {
            return json(404, "{\"code\":101,\"error\":\"object not found\"}");
        }
        if (method.equals("GET")) {
            return json(200, stored.toString());
        }
        if (method.equals("PUT")) {
            apply(stored, request, now);
            return json(200, "{\"updatedAt\":\"" + now + "\"}");
        }
        if (method.equals("DELETE")) {
            installations.remove(objectId);
            return json(200, "{}");
        }
        return notFound();
    }

    /** Applies Parse's field operations (AddUnique, Add, Remove, Delete, Increment) or plain sets. */
    private static void apply(JsonObject stored, JsonObject changes, String now) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
                continue;
            }
            JsonObject op = value.isJsonObject() && value.getAsJsonObject().has("__op") ? value.getAsJsonObject() : null;
            if (op == null) {
                stored.add(key, value);
                continue;
            }
            String name = op.get("__op").getAsString();
            JsonArray current = stored.has(key) && stored.get(key).isJsonArray() ? stored.getAsJsonArray(key) : new JsonArray();
            JsonArray objects = op.has("objects") ? op.getAsJsonArray("objects") : new JsonArray();
            switch (name) {
                case "AddUnique":
                    for (JsonElement o : objects) {
                        if (!current.contains(o)) {
                            current.add(o);
                        }
                    }
                    stored.add(key, current);
                    break;
                case "Add":
                    current.addAll(objects);
                    stored.add(key, current);
                    break;
                case "Remove":
                    for (JsonElement o : objects) {
                        while (current.remove(o)) {
                        }
                    }
                    stored.add(key, current);
                    break;
                case "Delete":
                    stored.remove(key);
                    break;
                case "Increment":
                    long base = stored.has(key) ? stored.get(key).getAsLong() : 0;
                    stored.addProperty(key, base + op.get("amount").getAsLong());
                    break;
                default:
                    // An operation Parse knows that this switch lacks, such as AddRelation or
                    // RemoveRelation, is stored as the raw operation object in the field, where
                    // Parse would apply it to the relation.
                    stored.add(key, value);
            }
        }
        stored.addProperty("updatedAt", now);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // -----------------------------------------------------------------------------------------

    /** Arguments: [port [minVersion [recommendedVersion [filesDir]]]]; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String min = args.length > 1 ? args[1] : "2.0.0";
        String recommended = args.length > 2 ? args[2] : "2.2.2";
        File dir = new File(args.length > 3 ? args[3] : "stubs/server/files");
        final StubServer stub = start(port, min, recommended, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("StubServer on " + stub.baseUrl() + " (min " + min + ", recommended " + recommended
                + ", files " + dir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
