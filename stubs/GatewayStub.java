// GatewayStub: a stand-in for the organisation's gateway (API v1) and cloud (API v2) servers,
// for LOCAL RUNS ONLY. It is not those servers and not a production server: all state is kept in
// memory and lost on exit, and it listens on 127.0.0.1 only. Every answer is built from the data
// file (stubs/data.json) and from what clients posted; see stubs/run for how to start it.
//
//   java -cp <gson.jar> stubs/GatewayStub.java <port> <keystore.p12> <keystore-password> <data.json>
//
// v1: Authorization: Bearer <token from data.v1.devices>.
// v2: X-TSD-Mobile = data.v2.protocol_key, X-TSD-Device-Key, and per organisation
//     X-TSD-Inn, X-TSD-Kpp, X-TSD-Pin, X-TSD-Installation. Errors answer {"code": "..."}.
import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Pattern;
import java.util.zip.*;
import javax.net.ssl.*;

public class GatewayStub {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Pattern UUID_RE = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    static final Pattern QUANTITY = Pattern.compile("[0-9]{1,18}(\\.[0-9]{1,6})?");
    static final Pattern DEVICE_KEY = Pattern.compile("[A-Za-z0-9_-]{43,128}");
    static final Pattern HOST = Pattern.compile("[A-Za-z0-9.-]+(:[0-9]{1,5})?");

    /** An error answer: HTTP status plus the {"code"} the clients read. */
    static class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    static Fail fail(int status, String code, String message) { return new Fail(status, code, message); }

    record Claim(String assignmentId, String documentId, String employeeId, String deviceId) {
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("assignment_id", assignmentId); o.addProperty("document_id", documentId);
            o.addProperty("employee_id", employeeId); o.addProperty("device_id", deviceId);
            return o;
        }
    }
    static class Batch {
        String scope, documentId, deviceId, receivedAt, appliedAt; JsonObject payload; int polls;
        JsonObject receipt() {
            JsonObject o = new JsonObject();
            o.addProperty("batch_id", payload.get("batch_id").getAsString()); o.addProperty("document_id", documentId);
            o.addProperty("status", appliedAt == null ? "gateway_received" : "bgu_applied");
            o.addProperty("received_at", receivedAt);
            o.add("applied_at", appliedAt == null ? JsonNull.INSTANCE : new JsonPrimitive(appliedAt));
            return o;
        }
    }
    /** Who is asking and in which scope: "v1" or an organisation "inn:kpp". */
    record Caller(String scope, String deviceId, String employeeId, JsonObject org) {}

    final JsonObject v1, v2;
    final byte[] apk;
    final Map<String, Claim> claims = new HashMap<>();       // scope + "|" + document id
    final Map<String, Batch> batches = new HashMap<>();      // batch id
    final Map<String, String> batchOfDocument = new HashMap<>(); // scope + "|" + document id -> batch id
    final Set<String> registrations = new HashSet<>();       // "inn:kpp|device key|installation"

    GatewayStub(JsonObject data) throws IOException {
        v1 = data.getAsJsonObject("v1"); v2 = data.getAsJsonObject("v2");
        if (!v2.get("apk_name").getAsString().matches("[A-Za-z0-9._-]+\\.apk")) throw new IllegalArgumentException("apk_name");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) { // a ZIP starts with "PK", as an APK does
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Not an application: placeholder served by GatewayStub for version "
                + v2.get("latest_version").getAsString() + ".\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        apk = bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) { System.err.println("usage: GatewayStub <port> <keystore.p12> <password> <data.json>"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        GatewayStub stub = new GatewayStub(JsonParser.parseString(Files.readString(Path.of(args[3]))).getAsJsonObject());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", stub::handle); // default executor: one request at a time
        server.start();
        System.out.println("GatewayStub listening on https://127.0.0.1:" + port + "/ (local stand-in, not a real server)");
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200; JsonElement answer; byte[] raw = null; String type = "application/json; charset=utf-8";
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        try {
            if (ex.getRequestURI().getRawQuery() != null) throw fail(400, "bad_request", "no query expected");
            String[] p = path.split("/", -1); // "", "api", "v1", ...
            if (p.length >= 4 && p[1].equals("api") && p[2].equals("v1")) answer = v1(ex, method, Arrays.copyOfRange(p, 3, p.length));
            else if (p.length >= 4 && p[1].equals("api") && p[2].equals("v2")) answer = v2(ex, method, Arrays.copyOfRange(p, 3, p.length));
            else if (p.length == 6 && path.startsWith("/tsd/api/v2/apk/")) {
                requireMethod(method, "GET"); mobileKey(ex);
                if (!p[5].equals(v2.get("apk_name").getAsString())) throw fail(404, "not_found", "no such file");
                raw = apk; type = "application/vnd.android.package-archive"; answer = null;
            } else throw fail(404, "not_found", "unknown path");
        } catch (Fail f) {
            status = f.status; JsonObject o = new JsonObject(); o.addProperty("code", f.code); o.addProperty("message", f.getMessage()); answer = o;
        } catch (RuntimeException e) { // malformed JSON, wrong field types and the like
            status = 400; JsonObject o = new JsonObject(); o.addProperty("code", "bad_request"); o.addProperty("message", String.valueOf(e.getMessage())); answer = o;
        }
        if (raw == null) raw = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, raw.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(raw); }
        System.out.println(Instant.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " " + path + " -> " + status
            + (status >= 400 && answer != null ? " " + answer.getAsJsonObject().get("code").getAsString() : ""));
    }

    // ---- API v1: the organisation's gateway ----
    JsonElement v1(HttpExchange ex, String method, String[] p) throws IOException {
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        JsonObject device = null;
        for (JsonElement d : v1.getAsJsonArray("devices"))
            if (auth.equals("Bearer " + d.getAsJsonObject().get("token").getAsString())) device = d.getAsJsonObject();
        if (device == null) throw fail(401, "token_invalid", "unknown bearer token");
        Caller caller = new Caller("v1", device.get("device_id").getAsString(), device.get("employee_id").getAsString(), null);
        String route = String.join("/", p);
        if (route.equals("config")) {
            requireMethod(method, "GET");
            JsonObject o = new JsonObject();
            o.addProperty("schema_version", 1); o.addProperty("device_id", caller.deviceId); o.addProperty("employee_id", caller.employeeId);
            o.add("source_id", v1.get("source_id")); o.add("organization_id", v1.get("organization_id"));
            o.add("max_result_bytes", v1.get("max_result_bytes"));
            return o;
        }
        return documentRoutes(ex, method, p, caller, v1.getAsJsonArray("documents"), v1.get("max_result_bytes").getAsInt());
    }

    // ---- API v2: the cloud ----
    JsonElement v2(HttpExchange ex, String method, String[] p) throws IOException {
        mobileKey(ex);
        String deviceKey = ex.getRequestHeaders().getFirst("X-TSD-Device-Key");
        if (deviceKey == null || !DEVICE_KEY.matcher(deviceKey).matches()) throw fail(401, "device_key_invalid", "X-TSD-Device-Key missing or malformed");
        String route = String.join("/", p);
        if (route.equals("check")) { requireMethod(method, "POST"); return check(ex, body(ex, 1 << 20)); }
        Headers h = ex.getRequestHeaders();
        String inn = h.getFirst("X-TSD-Inn"), kpp = Objects.requireNonNullElse(h.getFirst("X-TSD-Kpp"), ""),
            pin = h.getFirst("X-TSD-Pin"), installation = h.getFirst("X-TSD-Installation");
        if (inn == null || !inn.matches("[0-9]{10}|[0-9]{12}") || !kpp.matches("|[0-9]{9}")) throw fail(400, "bad_request", "X-TSD-Inn / X-TSD-Kpp missing or malformed");
        if (pin == null || !pin.matches("[0-9]{4}")) throw fail(400, "bad_request", "X-TSD-Pin missing or malformed");
        if (installation == null || !UUID_RE.matcher(installation).matches()) throw fail(400, "bad_request", "X-TSD-Installation must be a lowercase UUID");
        JsonObject org = organization(inn, kpp);
        if (org == null || !org.get("cloud").getAsBoolean()) throw fail(403, "cloud_unavailable", "cloud exchange is off for this organisation");
        if (!org.get("pin").getAsString().equals(pin)) throw fail(403, "pin_invalid", "wrong PIN");
        String scope = inn + ":" + kpp, registration = scope + "|" + deviceKey + "|" + installation;
        if (route.equals("device/register")) {
            requireMethod(method, "POST"); body(ex, 1 << 16);
            registrations.add(registration);
            JsonObject o = new JsonObject(); o.addProperty("registered", true); return o;
        }
        if (!registrations.contains(registration)) throw fail(403, "device_unregistered", "device not registered for this organisation");
        return documentRoutes(ex, method, p, new Caller(scope, installation, installation, org), org.getAsJsonArray("documents"),
            v2.get("max_result_bytes").getAsInt());
    }

    JsonObject check(HttpExchange ex, JsonObject in) {
        String installation = in.get("installation_id").getAsString();
        if (!UUID_RE.matcher(installation).matches()) throw fail(400, "bad_request", "installation_id must be a lowercase UUID");
        JsonArray asked = in.getAsJsonArray("organizations"), orgs = new JsonArray();
        if (asked.size() > 64) throw fail(400, "bad_request", "at most 64 organisations");
        for (JsonElement e : asked) {
            JsonObject item = e.getAsJsonObject();
            String inn = item.get("inn").getAsString(), kpp = item.get("kpp").getAsString();
            JsonObject org = organization(inn, kpp), o = new JsonObject();
            o.addProperty("inn", inn); o.addProperty("kpp", kpp);
            o.addProperty("cloud_available", org != null && org.get("cloud").getAsBoolean());
            JsonElement pin = item.get("pin");
            if (pin != null && !pin.isJsonNull()) o.addProperty("pin_valid", org != null && org.get("pin").getAsString().equals(pin.getAsString()));
            orgs.add(o);
        }
        System.out.println("  check from installation " + installation + ", app " + in.get("app_version") + " (" + in.get("app_version_code") + "), " + asked.size() + " organisation(s)");
        String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "");
        if (!HOST.matcher(host).matches()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        JsonObject o = new JsonObject();
        o.add("latest_version", v2.get("latest_version")); o.add("latest_version_code", v2.get("latest_version_code"));
        o.addProperty("apk_url", "https://" + host + "/tsd/api/v2/apk/" + v2.get("apk_name").getAsString());
        o.add("organizations", orgs);
        return o;
    }

    JsonObject organization(String inn, String kpp) {
        for (JsonElement e : v2.getAsJsonArray("organizations")) {
            JsonObject org = e.getAsJsonObject();
            if (org.get("inn").getAsString().equals(inn) && org.get("kpp").getAsString().equals(kpp)) return org;
        }
        return null;
    }

    // ---- documents, claims, results and receipts: the same for v1 and v2 ----
    JsonElement documentRoutes(HttpExchange ex, String method, String[] p, Caller caller, JsonArray documents, int maxResultBytes) throws IOException {
        if (p.length == 1 && p[0].equals("documents")) {
            requireMethod(method, "GET");
            JsonArray list = new JsonArray();
            for (JsonElement e : documents) {
                JsonObject d = e.getAsJsonObject(), o = new JsonObject();
                for (String k : List.of("document_id", "document_revision", "snapshot_hash", "number", "date", "title")) o.add(k, d.get(k));
                o.addProperty("line_count", d.getAsJsonArray("lines").size());
                o.addProperty("status", status(caller, d.get("document_id").getAsString()));
                list.add(o);
            }
            JsonObject o = new JsonObject(); o.add("documents", list); return o;
        }
        if (p.length == 2 && p[0].equals("result-batches")) {
            requireMethod(method, "GET");
            Batch b = batches.get(p[1]);
            if (b == null || !b.scope.equals(caller.scope) || !b.deviceId.equals(caller.deviceId)) throw fail(404, "batch_unknown", "no such result batch");
            // Stands in for the accounting system (BGU): the batch counts as applied from the second poll on.
            if (++b.polls >= 2 && b.appliedAt == null) b.appliedAt = now();
            return b.receipt();
        }
        if (p.length < 2 || p.length > 3 || !p[0].equals("documents")) throw fail(404, "not_found", "unknown path");
        JsonObject doc = null;
        for (JsonElement e : documents) if (e.getAsJsonObject().get("document_id").getAsString().equals(p[1])) doc = e.getAsJsonObject();
        if (doc == null) throw fail(404, "document_unknown", "no such document");
        String key = caller.scope + "|" + p[1];
        Claim claim = claims.get(key);
        if (p.length == 3 && p[2].equals("claim")) {
            requireMethod(method, "POST");
            JsonElement device = body(ex, 1 << 16).get("device_id");
            if (device == null || !device.isJsonPrimitive() || !device.getAsString().equals(caller.deviceId)) throw fail(403, "device_mismatch", "device_id is not this caller's device");
            if (claim != null && !claim.deviceId.equals(caller.deviceId)) throw fail(409, "claimed_elsewhere", "claimed by another device");
            if (claim == null) claims.put(key, claim = new Claim(UUID.randomUUID().toString(), p[1], caller.employeeId, caller.deviceId));
            return claim.json();
        }
        if (claim == null || !claim.deviceId.equals(caller.deviceId)) throw fail(409, "not_claimed", "document not claimed by this device");
        if (p.length == 2) {
            requireMethod(method, "GET");
            JsonObject o = new JsonObject(); o.add("assignment", claim.json()); o.add("document", served(doc, caller)); return o;
        }
        if (!p[2].equals("results")) throw fail(404, "not_found", "unknown path");
        requireMethod(method, "POST");
        return results(body(ex, maxResultBytes), caller, doc, claim, key);
    }

    String status(Caller caller, String documentId) {
        Claim claim = claims.get(caller.scope + "|" + documentId);
        if (claim == null) return "available";
        if (!claim.deviceId.equals(caller.deviceId)) return "claimed_elsewhere";
        Batch b = batches.get(batchOfDocument.get(caller.scope + "|" + documentId));
        return b == null ? "claimed" : b.receipt().get("status").getAsString();
    }

    /** The document as Wire.document reads it: schema 1 for v1, schema 2 with the organisation for v2. */
    JsonObject served(JsonObject doc, Caller caller) {
        JsonObject o = doc.deepCopy();
        if (caller.org == null) {
            o.addProperty("schema_version", 1); o.add("source_id", v1.get("source_id")); o.add("organization_id", v1.get("organization_id"));
        } else {
            o.addProperty("schema_version", 2); o.addProperty("source_id", "fresh"); o.addProperty("organization_id", caller.scope);
            o.add("organization_inn", caller.org.get("inn")); o.add("organization_kpp", caller.org.get("kpp"));
        }
        return o;
    }

    JsonObject results(JsonObject in, Caller caller, JsonObject doc, Claim claim, String key) {
        if (in.get("schema_version").getAsInt() != 1) throw fail(400, "schema_unsupported", "schema_version must be 1");
        String batchId = text(in, "batch_id");
        if (!UUID_RE.matcher(batchId).matches()) throw fail(400, "bad_request", "batch_id must be a lowercase UUID");
        if (!text(in, "assignment_id").equals(claim.assignmentId)) throw fail(409, "assignment_mismatch", "assignment_id differs from the claim");
        for (String k : List.of("document_id", "document_revision", "snapshot_hash"))
            if (!text(in, k).equals(doc.get(k).getAsString())) throw fail(409, "snapshot_mismatch", k + " differs from the claimed document");
        Set<String> expected = new HashSet<>(), seen = new HashSet<>();
        for (JsonElement e : doc.getAsJsonArray("lines")) expected.add(e.getAsJsonObject().get("line_id").getAsString());
        for (JsonElement e : in.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            String id = text(line, "line_id");
            if (!expected.contains(id)) throw fail(400, "line_unknown", "unknown line_id " + id);
            if (!seen.add(id)) throw fail(400, "line_repeated", "line_id " + id + " given twice");
            boolean found = line.get("found").getAsJsonPrimitive().isBoolean() && line.get("found").getAsBoolean();
            if (!line.get("found").getAsJsonPrimitive().isBoolean() || !QUANTITY.matcher(text(line, "actual_quantity")).matches()) throw fail(400, "bad_request", "line " + id + ": found / actual_quantity");
            JsonElement confirmed = line.get("confirmed_at");
            if (found) Instant.parse(text(line, "confirmed_at"));
            else if (confirmed != null && !confirmed.isJsonNull() || new java.math.BigDecimal(text(line, "actual_quantity")).signum() != 0)
                throw fail(400, "bad_request", "line " + id + ": not found but confirmed or counted");
            if (!line.get("comment").getAsJsonPrimitive().isString()) throw fail(400, "bad_request", "line " + id + ": comment");
        }
        if (!seen.equals(expected)) throw fail(400, "line_missing", "lines missing: " + (expected.size() - seen.size()));
        Set<String> extras = new HashSet<>();
        for (JsonElement e : in.getAsJsonArray("extras")) {
            JsonObject extra = e.getAsJsonObject();
            String code = text(extra, "barcode");
            if (!code.equals(code.trim()) || !extras.add(code)) throw fail(400, "bad_request", "extra barcode untrimmed or repeated");
            Instant.parse(text(extra, "first_seen_at"));
            if (!extra.get("comment").getAsJsonPrimitive().isString()) throw fail(400, "bad_request", "extra comment");
        }
        Batch held = batches.get(batchId);
        if (held != null) { // a repeated post of the same batch answers the same receipt
            if (!held.scope.equals(caller.scope) || !held.payload.equals(in)) throw fail(409, "batch_conflict", "batch_id already used for other content");
            return held.receipt();
        }
        if (batchOfDocument.containsKey(key)) throw fail(409, "batch_conflict", "this document already has another result batch");
        Batch b = new Batch();
        b.scope = caller.scope; b.documentId = claim.documentId; b.deviceId = caller.deviceId; b.payload = in; b.receivedAt = now();
        batches.put(batchId, b); batchOfDocument.put(key, batchId);
        return b.receipt();
    }

    // ---- small helpers ----
    void mobileKey(HttpExchange ex) {
        if (!v2.get("protocol_key").getAsString().equals(ex.getRequestHeaders().getFirst("X-TSD-Mobile")))
            throw fail(401, "mobile_key_invalid", "X-TSD-Mobile missing or wrong");
    }
    static void requireMethod(String method, String wanted) {
        if (!method.equals(wanted)) throw fail(405, "method_not_allowed", wanted + " expected");
    }
    static JsonObject body(HttpExchange ex, int max) throws IOException {
        byte[] bytes = ex.getRequestBody().readNBytes(max + 1);
        if (bytes.length > max) throw fail(413, "too_large", "body over " + max + " bytes");
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }
    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().isBlank()) throw fail(400, "bad_request", key + " must be a non-blank string");
        return e.getAsString();
    }
    static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }
}
