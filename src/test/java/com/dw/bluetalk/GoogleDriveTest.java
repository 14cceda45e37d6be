package com.dw.bluetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import google.GoogleStandIn;
import relay.RelayServer;

/** Google Drive: sign-in from settings, token refresh, big files from a room (stubs/google, stubs/relay). */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String EMAIL = "tester@example.com";
    private final GoogleStandIn google = new GoogleStandIn(EMAIL);
    private RelayServer relay;

    @Before public void up() throws Exception { google.start(); }

    @After public void down() {
        google.stop();
        // Null in the tests that never join a room.
        if (relay != null) relay.stop();
    }

    // ---------------- jobs ----------------

    @Test public void connectsInSettingsAndForgetsTheAccount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View s = settings(a);
        String auth = clickConnect(a, s);
        assertTrue(auth.startsWith(DrivePlan.AUTH + "?"));
        browse(consent(auth));
        Screen.until("연결됨", () -> Screen.shows(s, "연결됨 · " + EMAIL));
        Screen.click(exact(s, "연결 해제"));
        assertTrue(Screen.shows(s, "연결 안 됨"));
        assertFalse(DriveAuth.connected(new Prefs(a)));
    }

    @Test public void anExpiredTokenIsRefreshed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(a);
        Prefs p = new Prefs(a);
        String old = p.driveAccess();
        // Keeps the access token but sets its expiry to 0, so accessToken must treat it as expired
        // and fetch a new one, which must differ, be stored, and expire in the future.
        p.setDriveToken(old, "", 0, null);
        String fresh = DriveAuth.accessToken(p);
        assertTrue(fresh.length() > 0);
        assertNotEquals(old, fresh);
        assertEquals(fresh, p.driveAccess());
        assertFalse(DrivePlan.expired(p.driveExpiresAt(), System.currentTimeMillis()));
    }

    @Test public void aBigFileGoesToDriveAndItsLinkOpens() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(a);
        ChatActivity room = joinRoom(a);
        View decor = room.getWindow().getDecorView();
        // One full chunk plus 1,000,000 bytes, so the upload takes two chunks, and the fixed seed
        // gives the same bytes on every run.
        byte[] data = new byte[DrivePlan.CHUNK + 1_000_000];
        new Random(8).nextBytes(data);
        pick(room, data);
        Screen.until("upload", () -> Screen.shows(decor, "드라이브에 올리는 중"));
        final List<String> notes = new ArrayList<>();
        // Attached only after the first progress text shows, so it records the later updates:
        // after the first 8,388,608-byte chunk of 9,388,608 bytes the text reads 89%, then 100%.
        Screen.text(decor, "드라이브에 올리는 중").addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a1, int b, int c) {}
            public void onTextChanged(CharSequence s, int a1, int b, int c) {}
            public void afterTextChanged(Editable s) { notes.add(s.toString()); }
        });
        // The finished bubble's caption is the size text followed by the Drive label, and the
        // progress text must be gone.
        String size = BtFile.sizeText(data.length) + " · 구글 드라이브";
        Screen.until("drive message", () -> Screen.shows(decor, size) && !Screen.shows(decor, "드라이브에 올리는 중"));
        assertEquals(List.of("드라이브에 올리는 중 89%", "드라이브에 올리는 중 100%"), notes);
        Screen.click(Screen.text(decor, "☁ big.bin"));
        Intent view = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://drive.google.com/file/d/"));
        // Drive kept the bytes, readable by anyone with the link.
        String id = view.getData().getPathSegments().get(2);
        try (InputStream in = open(DrivePlan.downloadUrl(id)).getInputStream()) { assertArrayEquals(data, in.readAllBytes()); }
    }

    // ---------------- branches and errors ----------------

    @Test public void signInEndsOnWrongStateDenialAndRetriesAFailedExchange() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View s = settings(a);
        Uri auth = Uri.parse(clickConnect(a, s));
        // A state that doesn't match the one sent must end sign-in, whatever the code.
        browse(auth.getQueryParameter("redirect_uri") + "?state=wrong&code=4%2Fx");
        toast("로그인이 취소되었거나 시간이 지났습니다.");
        auth = Uri.parse(clickConnect(a, s));
        // Here the state matches, but the redirect carries an error instead of a code.
        browse(auth.getQueryParameter("redirect_uri") + "?error=access_denied&state=" + auth.getQueryParameter("state"));
        toast("로그인이 취소되었거나 시간이 지났습니다.");

        String back = consent(clickConnect(a, s));
        google.stop();
        browse(back);
        toast("로그인은 끝났습니다. 앱으로 돌아오면 마무리됩니다.");
        Prefs p = new Prefs(a);
        assertFalse(DriveAuth.connected(p));
        google.start();
        // Pausing and resuming the activity is what retries the pending exchange.
        c.pause().resume();
        Screen.until("resumePending", () -> DriveAuth.connected(p));
        assertEquals(EMAIL, p.driveEmail());
    }

    @Test public void aBigFileWithoutDriveAsksToConnectAndAFailedUploadSaysWhy() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatActivity room = joinRoom(a);
        View decor = room.getWindow().getDecorView();
        // 1,500,000 bytes is over the 1 MB relay limit and Drive isn't connected, so the app must
        // ask to connect and show no bubble.
        byte[] data = new byte[1_500_000];
        pick(room, data);
        Screen.until("ask", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("구글 드라이브 연결이 필요합니다", ask.getTitle().toString());
        assertTrue(ask.getMessage().toString().contains("설정 › 구글 드라이브 › [연결]"));
        assertFalse(Screen.shows(decor, "big.bin"));

        // A token Google no longer accepts.
        new Prefs(room).setDriveToken("ya29.revoked", "", System.currentTimeMillis() + 3600_000L, "");
        pick(room, data);
        Screen.until("failure", () -> Screen.shows(decor, "보내지 못했습니다"));
        assertEquals("드라이브에 올리지 못했습니다: 드라이브에 올릴 자리를 만들지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------- rules ----------------

    @Test public void pkceChallengeIsRfc7636S256() {
        // A known verifier and its S256 challenge: the unpadded base64url SHA-256 of the verifier.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                DrivePlan.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // A fresh verifier must be 43 to 128 characters drawn from letters, digits and "_~.-".
        assertTrue(DrivePlan.newVerifier().matches("[A-Za-z0-9_~.-]{43,128}"));
    }

    @Test public void chunksAndWhatDriveAcknowledges() {
        // 20,000,000 bytes split into 0–8388607, 8388608–16777215 and 16777216–19999999, the last
        // end clipped to total − 1.
        long total = 20_000_000L;
        assertEquals(8388607L, DrivePlan.chunkEnd(0, total));
        assertEquals(total - 1, DrivePlan.chunkEnd(16777216L, total));
        assertEquals("bytes 8388608-16777215/20000000", DrivePlan.contentRange(8388608L, DrivePlan.chunkEnd(8388608L, total), total));
        // The acknowledged range's end is inclusive, so bytes=0-8388607 means 8,388,608 bytes
        // kept, and a reply with no range gives -1.
        assertEquals(8388608L, DriveUpload.ackBytes("{\"range\":\"bytes=0-8388607\"}"));
        assertEquals(-1L, DriveUpload.ackBytes("{}"));
    }

    /** Drive may keep only part of a chunk (308 with the range it kept); the rest is sent again. */
    @Test public void theUnkeptPartOfAChunkIsSentAgain() throws Exception {
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "part.bin");
        Files.write(f.toPath(), data);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        HttpServer drive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        drive.createContext("/upload", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            // The first request is the one that arrives while nothing is kept yet, and only its
            // first 500 bytes are kept.
            boolean first = kept.size() == 0;
            kept.write(body, 0, first ? 500 : body.length);
            byte[] reply = (first ? "{\"range\":\"bytes=0-499\"}" : "{\"id\":\"f1\"}").getBytes();
            x.sendResponseHeaders(first ? 308 : 200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        drive.start();
        try {
            assertNotNull(DriveUpload.sendChunks("http://127.0.0.1:" + drive.getAddress().getPort() + "/upload", "tok", f, data.length, null));
            // Equal only if the second request carried exactly bytes 500–999; resending the whole
            // chunk would leave 1,500 bytes.
            assertArrayEquals(data, kept.toByteArray());
        } finally {
            drive.stop(0);
        }
    }

    // ---------------- helpers ----------------

    private static TextView exact(View root, String text) {
        // Screen.texts matches by substring, so "연결" alone would also find "연결 해제" or "연결됨"; this
        // keeps only an exact match.
        for (TextView t : Screen.texts(root, text)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view shows exactly \"" + text + "\"");
    }

    private static View settings(MainActivity a) {
        Screen.click(exact(a.getWindow().getDecorView(), "⚙"));
        // The settings open as a dialog, so later lookups search that dialog's window, not the
        // activity.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Clicks 연결 and returns the address of the browser it opens. */
    private static String clickConnect(Activity a, View settings) {
        Screen.click(exact(settings, "연결"));
        // A one-slot array lets the lambda keep the intent it found, because a lambda can only
        // capture effectively final locals.
        final Intent[] opened = new Intent[1];
        Screen.until("browser", () -> (opened[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0].getDataString();
    }

    private static void connect(MainActivity a) throws Exception {
        browse(consent(clickConnect(a, settings(a))));
        Screen.until("connected", () -> DriveAuth.connected(new Prefs(a)));
    }

    private static void toast(String text) {
        Screen.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so consent can read the 302's Location itself rather than
        // have the connection fetch the loopback address.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    /** The browser at Google's sign-in page: consent, and the loopback address it sends the browser to. */
    private static String consent(String auth) throws Exception {
        HttpURLConnection c = open(auth);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The browser at the app's loopback address. */
    private static void browse(String url) throws Exception {
        HttpURLConnection c = open(url);
        assertEquals(200, c.getResponseCode());
        // Reading the body to the end finishes the request before the test goes on.
        c.getInputStream().readAllBytes();
    }

    /** Joins a room on a relay that takes files up to 1 MB, from the entry screen. */
    private ChatActivity joinRoom(MainActivity a) throws Exception {
        // Port 0 takes any free port, and the second argument here is 1, against 500 in the other
        // room tests.
        relay = new RelayServer(0, 1);
        relay.start(0, true);
        new Prefs(a).setServer("http://localhost:" + relay.getListeningPort());
        String[][] fields = {{"방 이름", "driveroom"}, {"비밀번호", "pass1234"}, {"대화방에서 보일 이름", "me"}};
        for (String[] f : fields) field(a.getWindow().getDecorView(), f[0]).setText(f[1]);
        Screen.click(exact(a.getWindow().getDecorView(), "대화방 들어가기"));
        // The entry screen only starts an intent, so the room is built from that intent, the way
        // the system would start it.
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // "1명" means only this user is in the room.
        Screen.until("joined", () -> Screen.shows(room.getWindow().getDecorView(), "1명"));
        return room;
    }

    private static EditText field(View v, String hint) {
        // String.valueOf turns a missing hint into "null" instead of throwing, and a hint matches
        // when it starts with the given text.
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint)) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** 📎, and the document picker answers with a file named big.bin. */
    private static void pick(ChatActivity room, byte[] data) throws Exception {
        File f = new File(room.getFilesDir(), "big.bin");
        Files.write(f.toPath(), data);
        Screen.click(exact(room.getWindow().getDecorView(), "📎"));
        Intent asked = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // A single file comes back through setData, not ClipData as in the multi-file picker.
        shadowOf(room).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }
}
