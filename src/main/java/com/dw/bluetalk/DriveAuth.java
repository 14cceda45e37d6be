package com.dw.bluetalk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imperative shell around the pure {@link DrivePlan} (which owns the PKCE + token-request
 * logic). This class only does the I/O: open the device browser, catch the redirect, and
 * call Google's token endpoint.
 *
 *   begin()              open Google sign-in in the device's browser
 *   (redirect returns -> awaitCode() -> exchange())
 *   accessToken()        current token, transparently refreshed
 *   disconnect()         forget the account on this device
 */
public final class DriveAuth {

    private DriveAuth() { }

    /**
     * Main-thread handler; every Listener callback is posted through it, so listeners may touch
     * views even though sign-in and exchange run on worker threads.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Loopback socket of the sign-in now waiting for its redirect; volatile because a begin worker
     * thread sets it while a later begin on another thread closes it through cancel.
     */
    private static volatile ServerSocket server;

    /** Result of the interactive sign-in, delivered on the main thread. */
    public interface Listener {
        /** Browser is about to be opened for sign-in. */
        void onOpening();
        /** The code was received but the exchange failed; it is kept for resumePending. */
        void onWaitingForeground();
        /**
         * Receives the email fetched during the latest successful exchange, or "" when that lookup
         * failed.
         */
        void onConnected(String email);
        /**
         * Receives a ready-to-show message describing why sign-in stopped.
         */
        void onFailed(String reason);
    }

    // --- Inquiring -------------------------------------------------------------------------

    public static boolean connected(Prefs p) {
        if (p == null) return false;
        // A stored refresh token counts as connected even after the access token lapses, because
        // accessToken can get a new one; without it only an unexpired access token qualifies.
        if (!p.driveRefresh().isEmpty()) return true;
        final String tok = p.driveAccess();
        return !tok.isEmpty() && !DrivePlan.expired(p.driveExpiresAt(), System.currentTimeMillis());
    }

    public static String email(Prefs p) {
        return p == null ? "" : p.driveEmail();
    }

    /**
     * Null prefs is ignored rather than treated as an error, like the other entry points.
     */
    public static void disconnect(Prefs p) {
        if (p != null) p.clearDrive();
    }

    // --- Signing in ------------------------------------------------------------------------

    /** Open the system browser to sign in. Starts the loopback listener on a background thread,
     *  sends the user out, waits for the redirect and exchanges the code. */
    public static void begin(final Activity activity, final Prefs p, final Listener done) {
        if (activity == null || p == null) return;
        // Closes a listener left by an earlier begin; its blocked accept then throws, so that
        // attempt reports the cancelled/timed-out failure to its own listener and frees its port.
        cancel();

        // PKCE pair + state, generated here and remembered — the exchange needs the SAME ones.
        final String verifier = DrivePlan.newVerifier();
        final String state = DrivePlan.newState();
        p.setDriveVerifier(verifier);
        p.setDriveState(state);
        p.setDrivePendingCode("");          // an older unfinished attempt is superseded

        new Thread(new Runnable() { public void run() {
            ServerSocket ss = null;
            try {
                try {
                    ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                } catch (Exception e) { post(done, false, "로그인 준비에 실패했습니다 — 다시 시도해 주세요.", false); return; }
                ss.setSoTimeout(300000);            // 5분: the page must be finished within that
                // Published so cancel, called by a later begin, can close this socket.
                server = ss;
                // Stored because the token exchange, including a later resumePending, must send
                // exactly the redirect URI that appeared in the sign-in URL.
                final String redirect = DrivePlan.loopbackRedirect(ss.getLocalPort());
                p.setDriveRedirect(redirect);

                final String url = DrivePlan.authUrl(redirect, state, DrivePlan.challenge(verifier));
                // The browser is started from the main thread through the activity, with onOpening
                // delivered just before it.
                UI.post(new Runnable() { public void run() {
                    if (done != null) done.onOpening();
                    openBrowser(activity, url);
                }});

                // Wait for Google to redirect the browser back to this port.
                String code = awaitCode(ss, state);
                if (code.isEmpty()) {
                    // No code: cancelled, denied, state mismatch or timed out.
                    post(done, false, "로그인이 취소되었거나 시간이 지났습니다.", false);
                    return;
                }
                String err = exchange(p, code, verifier, redirect);
                if (err.isEmpty()) {
                    post(done, true, "", false);
                } else {
                    // Keep the code so resumePending can retry the exchange.
                    p.setDrivePendingCode(code);
                    // pending=true makes the listener receive onWaitingForeground instead of
                    // onFailed, so err itself is not delivered here.
                    post(done, false, err, true);
                }
            } catch (Exception e) {
                // Catches failures after the socket was created, such as setting its timeout, with
                // the same message as a failed bind.
                post(done, false, "로그인 준비에 실패했습니다 — 다시 시도해 주세요.", false);
            } finally {
                // Runs on every path; closeServer clears the shared field only if it still refers
                // to this socket, so a newer begin's listener is left alone.
                closeServer(ss);
            }
        }}, "dwbt-drive-auth").start();
    }

    /** Retry the exchange of a code whose first exchange failed (kept in prefs by begin). */
    public static void resumePending(final Prefs p, final Listener done) {
        if (p == null) return;
        final String code = p.drivePendingCode();
        if (code.isEmpty()) return;
        if (connected(p)) { p.setDrivePendingCode(""); return; }   // already connected
        new Thread(new Runnable() { public void run() {
            // Uses the redirect and verifier that begin stored, since the code can only be
            // exchanged together with those.
            final String redirect = p.driveRedirect();
            String err = "";
            // Up to 5 exchanges 700 ms apart; each exchange's POST itself tries twice with 800 ms
            // between, so at most ten token requests are made.
            for (int i = 0; i < 5; i++) {
                err = exchange(p, code, p.driveVerifier(), redirect);
                if (err.isEmpty()) break;
                try { Thread.sleep(700); } catch (InterruptedException ie) { /* spacing retries */ }
            }
            if (err.isEmpty()) { p.setDrivePendingCode(""); post(done, true, "", false); }
            else post(done, false, err, false);
        }}, "dwbt-drive-resume").start();
    }

    // --- Tokens ----------------------------------------------------------------------------

    /** Current access token, refreshed with the refresh token when expired; "" if unavailable. */
    public static String accessToken(Prefs p) {
        if (p == null) return "";
        String access = p.driveAccess();
        // A present, unexpired access token is returned without any network call.
        if (access.length() > 0 && !DrivePlan.expired(p.driveExpiresAt(), System.currentTimeMillis())) {
            return access;
        }
        String refresh = p.driveRefresh();
        if (refresh.length() == 0) return "";
        // Synchronous network POST, which Android does not allow on the main thread, so callers
        // must run this on a worker thread.
        Map<String, Object> tok = Json.parseObject(post("https://oauth2.googleapis.com/token",
                DrivePlan.refreshBody(refresh), "application/x-www-form-urlencoded"));
        if (tok == null) return "";
        String fresh = Json.str(tok, "access_token", "");
        if (fresh.length() == 0) return "";
        // Expiry is now plus expires_in seconds: 3599 gives now + 3,599,000 ms, and a missing
        // field defaults to 3600 s, one hour.
        p.setDriveToken(fresh, "", System.currentTimeMillis() + Json.lng(tok, "expires_in", 3600L) * 1000L, null);
        return fresh;
    }

    /**
     * Maps the outcome onto one of three callbacks: ok wins, then pending, otherwise msg is
     * delivered through onFailed.
     */
    private static void post(final Listener done, final boolean ok, final String msg, final boolean pending) {
        UI.post(new Runnable() { public void run() {
            if (done == null) return;
            // The email is read when the callback runs, from the value exchange stored just before
            // the success was posted.
            if (ok) done.onConnected(emailOfLast());
            else if (pending) done.onWaitingForeground();
            else done.onFailed(msg);
        }});
    }

    private static String emailOfLast() { return lastEmail; }
    /**
     * Set by exchange after each token response that carried an access token.
     */
    private static String lastEmail = "";

    // --- Loopback redirect catcher ---------------------------------------------------------

    private static String awaitCode(ServerSocket ss, String expectedState) {
        try {
            // Only the first connection to the port is read, and whatever it carries decides the
            // result of this sign-in.
            Socket s = ss.accept();
            // 8 s read timeout bounds how long readRequest can block on a slow or silent browser
            // connection.
            s.setSoTimeout(8000);
            String req = readRequest(s);
            String code = param(req, "code");
            String state = param(req, "state");
            String err = param(req, "error");
            // The page shown in the browser uses the same test as the acceptance below, including
            // the state match that ties this redirect to this attempt.
            reply(s, err.isEmpty() && !code.isEmpty() && expectedState.equals(state));
            s.close();
            // For example "?error=access_denied&state=…" or a state differing from expectedState
            // both yield "", which begin reports as cancelled or timed out.
            if (!err.isEmpty() || code.isEmpty() || !expectedState.equals(state)) return "";
            return code;
        } catch (Exception e) {
            return "";          // timeout / closed
        }
    }

    private static String exchange(Prefs p, String code, String verifier, String redirect) {
        String body = post("https://oauth2.googleapis.com/token",
                DrivePlan.tokenBody(code, verifier, redirect), "application/x-www-form-urlencoded");
        // Returns a message instead of throwing; callers treat "" as success, and an empty body
        // here means both POST attempts failed.
        if (body == null || body.length() == 0) return "구글에 연결하지 못했습니다 — 인터넷을 확인해 주세요.";
        Map<String, Object> tok = Json.parseObject(body);
        if (tok == null) return "구글 응답을 알아볼 수 없습니다.";
        // Error responses from the token endpoint arrive through post's error stream, so they are
        // parsed here like successful ones.
        if (tok.get("error") != null) {
            String error = Json.str(tok, "error", "");
            return error.equals("access_denied") ? "로그인을 취소했습니다."
                    : "구글 로그인에 실패했습니다 (" + Json.str(tok, "error_description", error) + ")";
        }
        String access = Json.str(tok, "access_token", "");
        String refresh = Json.str(tok, "refresh_token", "");
        // Only the access token is required; an empty refresh token is still passed on to prefs.
        if (access.length() == 0) return "구글 토큰을 받지 못했습니다.";

        // Same conversion as accessToken: expires_in 3600 gives now + 3,600,000 ms.
        long expires = System.currentTimeMillis() + Json.lng(tok, "expires_in", 3600L) * 1000L;
        // A second network call; if it fails the email is "" but the sign-in still succeeds.
        String mail = fetchEmail(access);
        lastEmail = mail;
        p.setDriveToken(access, refresh, expires, mail);
        return "";
    }

    private static String fetchEmail(String access) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection)
                    new URL("https://www.googleapis.com/oauth2/v2/userinfo").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + access);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Integer division accepts any 2xx status, for example 204 / 100 == 2, and rejects
            // others without reading a body.
            if (c.getResponseCode() / 100 != 2) return "";
            InputStream in = c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            Map<String, Object> m = Json.parseObject(new String(b.toByteArray(), Protocol.UTF8));
            return m == null ? "" : Json.str(m, "email", "");
        } catch (Exception e) { return ""; }
        finally { if (c != null) c.disconnect(); }
    }

    /** POST, retried once on failure. */
    private static String post(String url, String body, String contentType) {
        // Only exceptions lead to the second attempt; a non-2xx response with a body is returned
        // at once so exchange can parse its error.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                byte[] data = body.getBytes(Protocol.UTF8);
                // Fixed-length streaming sends a Content-Length header for the exact UTF-8 byte
                // count.
                c.setFixedLengthStreamingMode(data.length);
                OutputStream os = c.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
                // For a status such as 400 the error stream is read, so the caller still receives
                // the JSON error body.
                InputStream in = c.getResponseCode() / 100 == 2 ? c.getInputStream() : c.getErrorStream();
                // A missing error stream returns "" right away, without retrying.
                if (in == null) return "";
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                in.close();
                return new String(b.toByteArray(), Protocol.UTF8);
            } catch (Exception e) {
                try { Thread.sleep(800); } catch (InterruptedException ie) { /* retry */ }
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Both attempts threw; "" is the failure signal the callers test for.
        return "";
    }

    private static String readRequest(Socket s) {
        try {
            InputStreamReader r = new InputStreamReader(s.getInputStream(), Protocol.UTF8);
            StringBuilder b = new StringBuilder();
            int c;
            // Reads until the blank line that ends the HTTP headers; the body is never needed
            // because code and state arrive in the request line's query string.
            while ((c = r.read()) >= 0) {
                b.append((char) c);
                if (b.length() > 4 && b.substring(b.length() - 4).equals("\r\n\r\n")) break;
                // Caps the read at 8192 characters so a request without a header terminator cannot
                // grow the buffer without limit.
                if (b.length() > 8192) break;
            }
            return b.toString();
        } catch (Exception e) { return ""; }
    }

    private static String param(String req, String name) {
        // Finds the first "name=" anywhere in the request text; for "GET /?state=ab&code=4%2Fx
        // HTTP/1.1" and name "code", the value runs from after '=' to the space, giving "4%2Fx".
        int i = req.indexOf(name + "=");
        if (i < 0) i = req.indexOf("&" + name + "=");
        if (i < 0) return "";
        i = req.indexOf('=', i) + 1;
        int e = i;
        while (e < req.length()) {
            char c = req.charAt(e);
            if (c == '&' || c == ' ' || c == '\r' || c == '\n') break;
            e++;
        }
        // Percent-escapes are decoded, so "4%2Fx" becomes "4/x" before comparison or exchange.
        return Uri.decode(req.substring(i, e));
    }

    private static void reply(Socket s, boolean ok) {
        try {
            String page = ok
                    ? "<html><meta charset=utf-8><body style='font-family:sans-serif;text-align:center;padding:48px'>"
                      + "<h2>연결되었습니다</h2><p>dW_Bluetalk 앱으로 돌아가 주세요.</p></body></html>"
                    : "<html><meta charset=utf-8><body style='font-family:sans-serif;text-align:center;padding:48px'>"
                      + "<h2>연결하지 못했습니다</h2><p>앱에서 다시 시도해 주세요.</p></body></html>";
            byte[] bytes = page.getBytes(Protocol.UTF8);
            // Content-Length and Connection: close let the browser finish rendering as soon as the
            // socket is closed.
            String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
            OutputStream o = s.getOutputStream();
            o.write(head.getBytes(Protocol.UTF8));
            o.write(bytes);
            o.flush();
        } catch (Exception e) { /* ignore write failures */ }
    }

    private static void openBrowser(Activity activity, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Opens the browser in its own task so sign-in does not stack on top of the app's
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            // Falls back to a chooser when the direct launch fails; if that also fails nothing is
            // shown and only the 5-minute timeout ends the attempt.
            try { activity.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "브라우저")); }
            catch (Exception ignored) { /* nothing to show it */ }
        }
    }

    private static void cancel() {
        closeServer(server);
        server = null;
    }

    private static void closeServer(ServerSocket ss) {
        if (ss != null) try { ss.close(); } catch (Exception ignored) { }
        // Identity comparison, so closing an older socket never clears the field that now holds a
        // newer one.
        if (ss == server) server = null;
    }
}
