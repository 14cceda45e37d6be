/*
 * Unlike the real services, every request goes through one synchronized handler for a single fixed
 * account, and codes, tokens, files and upload sessions are held only in this object's maps.
 */
package google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google services dW_Bluetalk calls; Google sign-in is not rebuilt. One https
 * server on 127.0.0.2:443 (stubs/hosts points accounts.google.com, oauth2.googleapis.com,
 * www.googleapis.com, drive.google.com and drive.usercontent.google.com here; certificate from
 * stubs/tls/Https) answers what DriveAuth and DriveUpload ask, for one account:
 *   GET  /o/oauth2/v2/auth        consents at once: redirects to redirect_uri with code and state
 *   POST /token                   authorization_code (PKCE S256 verifier, same redirect_uri) or
 *                                 refresh_token grant: access/refresh token and expires_in
 *   GET  /oauth2/v2/userinfo      the account's email
 *   GET  /drive/v3/files?q=       files by name= and mimeType=;  POST /drive/v3/files creates one
 *   POST /upload/drive/v3/files?uploadType=resumable   opens a session (Location header);
 *   PUT  that Location            Content-Range chunks: 308 {"range":"bytes=0-N"}, 200 with the file
 *   POST /drive/v3/files/ID/permissions                e.g. anyone reader
 *   GET  /uc?id= , /download?id=  the uploaded bytes, for files shared with anyone
 * Everything is kept in memory; Drive calls need a valid Bearer token.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=google.GoogleStandIn -Dexec.args=you@example.com
 */
public class GoogleStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private static final class Grant {
        String clientId, redirect, challenge;
    }

    private static final class Upload {
        JSONObject meta;
        String mime;
        long total;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
    }

    private final String email;
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Long> access = new HashMap<>();      // token -> expires at (ms)
    private final Map<String, Boolean> refresh = new HashMap<>();
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpsServer server;

    public GoogleStandIn(String email) {
        this.email = email;
    }

    public static void main(String[] args) throws Exception {
        new GoogleStandIn(args.length > 0 ? args[0] : "tester@example.com").start();
        System.out.println("Google stand-in on https://127.0.0.2:443");
    }

    /** Listens on 127.0.0.2:443; what it keeps survives stop() and a new start(). */
    public synchronized void start() throws Exception {
        server = tls.Https.start("127.0.0.2", 443);
        server.createContext("/", this::handle);
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] body(HttpExchange x) throws Exception {
        try (InputStream in = x.getRequestBody()) { return in.readAllBytes(); }
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(data); }
    }

    private static void json(HttpExchange x, int status, JSONObject o) throws Exception {
        send(x, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange x, int status, String error, String why) throws Exception {
        json(x, status, obj("error", error, "error_description", why));
    }

    private synchronized void handle(HttpExchange x) {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.equals("/o/oauth2/v2/auth")) auth(x, q);
            else if (method.equals("POST") && path.equals("/token")) token(x, form(new String(body(x), StandardCharsets.UTF_8)));
            else if (method.equals("GET") && (path.equals("/uc") || path.equals("/download"))) download(x, q.get("id"));
            else if (!signedIn(x)) error(x, 401, "unauthenticated", "Invalid Credentials");
            else if (method.equals("GET") && path.equals("/oauth2/v2/userinfo")) json(x, 200, obj("email", email, "verified_email", true));
            else if (method.equals("GET") && path.equals("/drive/v3/files")) list(x, q.get("q"));
            else if (method.equals("POST") && path.equals("/drive/v3/files")) json(x, 200, create(new JSONObject(new String(body(x), StandardCharsets.UTF_8)), null));
            else if (method.equals("POST") && path.equals("/upload/drive/v3/files") && "resumable".equals(q.get("uploadType"))) session(x);
            else if (method.equals("PUT") && path.equals("/upload/drive/v3/files") && uploads.containsKey(q.get("upload_id"))) chunk(x, q.get("upload_id"));
            else if (method.equals("POST") && path.matches("/drive/v3/files/[^/]+/permissions")) permission(x, path.split("/")[4]);
            else error(x, 404, "notFound", method + " " + path);
        } catch (Exception e) {
            try { error(x, 500, "backendError", String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    // ---------------- sign-in ----------------

    private void auth(HttpExchange x, Map<String, String> q) throws Exception {
        String redirect = q.getOrDefault("redirect_uri", "");
        // Only a redirect_uri with the loopback http prefix and the S256 method pass here; Google
        // also accepts its other registered redirect URIs and the plain method, and it rejects an
        // unknown client_id, which is not checked here.
        if (!redirect.startsWith("http://127.0.0.1:") || !"code".equals(q.get("response_type"))
                || !"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty()) {
            error(x, 400, "invalid_request", "redirect_uri, response_type=code and an S256 code_challenge are needed");
            return;
        }
        Grant g = new Grant();
        g.clientId = q.getOrDefault("client_id", "");
        g.redirect = redirect;
        g.challenge = q.get("code_challenge");
        String code = "4/" + random(24);
        codes.put(code, g);
        x.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "state=" + enc(q.getOrDefault("state", "")) + "&code=" + enc(code));
        send(x, 302, "text/plain", new byte[0]);
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A client_secret, if one is sent, is never read here, while Google checks it.
     */
    private void token(HttpExchange x, Map<String, String> f) throws Exception {
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            Grant g = codes.remove(f.getOrDefault("code", ""));
            if (g == null) { error(x, 400, "invalid_grant", "Bad or used code."); return; }
            String verifier = f.getOrDefault("code_verifier", "");
            String s256 = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (!s256.equals(g.challenge)) { error(x, 400, "invalid_grant", "code_verifier does not match the code_challenge."); return; }
            if (!g.redirect.equals(f.get("redirect_uri")) || !g.clientId.equals(f.get("client_id"))) {
                error(x, 400, "redirect_uri_mismatch", "redirect_uri or client_id differ from the auth request.");
                return;
            }
            String r = "1//" + random(32);
            refresh.put(r, true);
            json(x, 200, newAccess().put("refresh_token", r));
        } else if (grant.equals("refresh_token")) {
            // Any refresh token issued here works for any client and never runs out; Google binds
            // a refresh token to its client and can expire or revoke it.
            if (!refresh.containsKey(f.getOrDefault("refresh_token", ""))) { error(x, 400, "invalid_grant", "Token has been expired or revoked."); return; }
            json(x, 200, newAccess());
        } else {
            error(x, 400, "unsupported_grant_type", grant);
        }
    }

    private JSONObject newAccess() throws Exception {
        String a = "ya29." + random(32);
        access.put(a, System.currentTimeMillis() + 3600_000L);
        return obj("access_token", a, "expires_in", 3599, "token_type", "Bearer", "scope", "https://www.googleapis.com/auth/drive.file email");
    }

    private boolean signedIn(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        Long until = h == null || !h.startsWith("Bearer ") ? null : access.get(h.substring(7));
        return until != null && until > System.currentTimeMillis();
    }

    // ---------------- Drive ----------------

    private JSONObject create(JSONObject meta, byte[] data) throws Exception {
        String id = random(18);
        JSONObject f = obj("id", id, "name", meta.optString("name", "Untitled"),
                "mimeType", meta.optString("mimeType", data == null ? FOLDER_MIME : "application/octet-stream"));
        if (meta.has("parents")) f.put("parents", meta.getJSONArray("parents"));
        if (data != null) {
            f.put("size", String.valueOf(data.length));
            f.put("webViewLink", "https://drive.google.com/file/d/" + id + "/view?usp=drivesdk");
            f.put("webContentLink", "https://drive.google.com/uc?id=" + id + "&export=download");
            blobs.put(id, data);
        }
        files.put(id, f);
        return f;
    }

    /** q as DrivePlan.folderQuery writes it: name='…' and mimeType='…' and trashed=false. */
    private void list(HttpExchange x, String q) throws Exception {
        Map<String, String> want = new HashMap<>();
        // Only key='value' terms are read, and all of them must match exactly, so trashed=false,
        // or, contains and not are ignored; the reply carries only id and name whatever fields
        // asks for, while Drive evaluates its full query language and honours fields.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q == null ? "" : q);
        while (m.find()) want.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        JSONArray out = new JSONArray();
        for (JSONObject f : files.values()) {
            boolean ok = true;
            for (Map.Entry<String, String> w : want.entrySet()) ok &= w.getValue().equals(f.optString(w.getKey(), null));
            if (ok) out.put(obj("id", f.getString("id"), "name", f.getString("name")));
        }
        json(x, 200, obj("files", out));
    }

    private void session(HttpExchange x) throws Exception {
        Upload u = new Upload();
        u.meta = new JSONObject(new String(body(x), StandardCharsets.UTF_8));
        u.mime = x.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String len = x.getRequestHeaders().getFirst("X-Upload-Content-Length");
        u.total = len == null ? -1 : Long.parseLong(len);
        String id = random(24);
        uploads.put(id, u);
        String host = x.getRequestHeaders().getFirst("Host");
        x.getResponseHeaders().set("Location", "https://" + host + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
        send(x, 200, "text/plain", new byte[0]);
    }

    /** Content-Range: bytes a-b/total; a must be where the kept bytes end. */
    private void chunk(HttpExchange x, String id) throws Exception {
        Upload u = uploads.get(id);
        byte[] data = body(x);
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != data.length
                || (u.total >= 0 && u.total != Long.parseLong(m.group(3)))) {
            error(x, 400, "badContentRange", "Content-Range does not fit the body or the announced size");
            return;
        }
        u.total = Long.parseLong(m.group(3));
        if (Long.parseLong(m.group(1)) == u.got.size()) u.got.write(data);
        if (u.got.size() < u.total) {
            String range = "bytes=0-" + (u.got.size() - 1);
            if (u.got.size() > 0) x.getResponseHeaders().set("Range", range);
            json(x, 308, u.got.size() > 0 ? obj("range", range) : new JSONObject());
            return;
        }
        uploads.remove(id);
        if (u.mime != null && !u.meta.has("mimeType")) u.meta.put("mimeType", u.mime);
        json(x, 200, create(u.meta, u.got.toByteArray()));
    }

    private void permission(HttpExchange x, String id) throws Exception {
        JSONObject f = files.get(id);
        if (f == null) { error(x, 404, "notFound", "File not found: " + id); return; }
        JSONObject p = new JSONObject(new String(body(x), StandardCharsets.UTF_8));
        // type and role are stored as sent, without the checks Drive makes on them.
        String pid = p.optString("type").equals("anyone") ? "anyoneWithLink" : random(9);
        p.put("id", pid);
        if (!f.has("permissions")) f.put("permissions", new JSONArray());
        f.getJSONArray("permissions").put(p);
        json(x, 200, obj("kind", "drive#permission", "id", pid, "type", p.optString("type"), "role", p.optString("role")));
    }

    /** The bytes of an uploaded file, to anyone once it is shared with anyone. */
    private void download(HttpExchange x, String id) throws Exception {
        JSONObject f = id == null ? null : files.get(id);
        boolean shared = false;
        JSONArray ps = f == null ? null : f.optJSONArray("permissions");
        for (int i = 0; ps != null && i < ps.length(); i++) shared |= "anyone".equals(ps.getJSONObject(i).optString("type"));
        if (f == null || !blobs.containsKey(id) || !(shared || signedIn(x))) {
            send(x, 404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(x, 200, f.getString("mimeType"), blobs.get(id));
    }
}
