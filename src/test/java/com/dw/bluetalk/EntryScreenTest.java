/*
 * Exercises MainActivity, the entry screen, under Robolectric with native graphics, so bitmaps
 * really encode and decode. Each test seeds state through Prefs or RoomPrefs, starts the activity,
 * and drives it by clicking text found with Screen and by acting on the latest AlertDialog. It
 * then checks the stored preferences, started intents and toasts. Some tests bring up a
 * RelayServer or an HTTPS server for the server check and the periodic update check. Share tests
 * build ACTION_SEND intents over files written to the external cache.
 */
package com.dw.bluetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import relay.RelayServer;

/** The entry screen's jobs (issue 3): recent rooms, profile, dark mode, servers, update interval, shares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Read after each action to see what the screen stored.
     */
    private final Prefs prefs = new Prefs(ctx);

    private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    private static View screen(Activity a) { return a.getWindow().getDecorView(); }
    /**
     * Helpers always act on the newest dialog, so each step depends on which dialog opened last.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    private static View body(AlertDialog d) { return d.getWindow().getDecorView(); }
    /**
     * Idles after the click so work posted by the button runs before the next assertion.
     */
    private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); Screen.idle(); }
    private static void pick(int item) { shadowOf(dialog()).clickOnItem(item); Screen.idle(); }
    /**
     * Narrows Screen.texts to an exact text match and clicks the first one; fails if there is
     * none.
     */
    private static void tap(View root, String exact) {
        for (TextView t : Screen.texts(root, exact)) if (t.getText().toString().equals(exact)) { Screen.click(t); return; }
        throw new AssertionError("no \"" + exact + "\"");
    }
    /**
     * Counts only non-editable text with the exact name, so the profile card matches and the
     * nickname field does not.
     */
    private static boolean cardShows(Activity a, String name) {
        return Screen.texts(screen(a), name).stream().anyMatch(t -> !(t instanceof EditText) && t.getText().toString().equals(name));
    }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Like ChatRoomTest.field, but a null hint takes the first EditText, for dialogs with a single
     * unlabelled input.
     */
    private static EditText field(View v, String hint) {
        if (v instanceof EditText && (hint == null || hint.equals(String.valueOf(((EditText) v).getHint())))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Writes the bytes into the external cache so tests can hand out file Uris.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = new File(ctx.getExternalCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /**
     * Climbs parents until a view takes long presses, because the matched label itself may not.
     */
    private static void longPress(View text) {
        View v = text;
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        Screen.idle();
    }

    /**
     * long-room has no saved password, so tapping it fills the room field and asks for the
     * password without starting anything. abc has password 12, so tapping it opens the chat with
     * the saved room, password and nickname. A long press and confirm forgets one room, leaving a
     * count of one. The neutral button then clears the rest after a second confirm.
     */
    @Test public void recentRoomsEnterFillForgetAndClear() {
        RoomPrefs.remember(ctx, "long-room", "지수", "");
        RoomPrefs.remember(ctx, "abc", "민수", "12");
        MainActivity a = start();
        Screen.click(Screen.text(screen(a), "최근 방  (2개)"));
        Screen.click(Screen.text(body(dialog()), "long-room"));
        assertEquals("long-room", field(screen(a), "방 이름 (최소 4자)").getText().toString());
        assertEquals("비밀번호를 적고 들어가 주세요.", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        Screen.click(Screen.text(body(dialog()), "abc"));
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Arrays.asList("abc", "12", "민수"),
                Arrays.asList(chat.getStringExtra("room"), chat.getStringExtra("pass"), chat.getStringExtra("nick")));

        longPress(Screen.text(body(dialog()), "long-room"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.shows(screen(a), "최근 방  (1개)"));
        Screen.click(Screen.text(screen(a), "최근 방"));
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.shows(screen(a), "최근 방  (없음)"));
    }

    /**
     * A saved room shorter than four characters is still refused when typed by hand; the toast
     * points to the recent-rooms list instead.
     */
    @Test public void shortRoomTypedByHandIsRefusedEvenWhenSaved() {
        RoomPrefs.remember(ctx, "abc", "민수", "12");
        MainActivity a = start();
        field(screen(a), "방 이름 (최소 4자)").setText("abc");
        field(screen(a), "비밀번호 (최소 4자)").setText("12");
        field(screen(a), "대화방에서 보일 이름").setText("민수");
        Screen.click(Screen.text(screen(a), "대화방 들어가기"));
        assertTrue(toast().contains("[최근 방]에서 들어갈 수 있습니다"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * A 300x200 PNG picked from the gallery is stored as profile/me.jpg at 192x192, and the photo
     * flag is set. Picking the preset labelled 3 stores avatar c2 and clears the flag. A nickname
     * set in the dialog reaches both the form and the card.
     */
    @Test public void profilePhotoColourAndNickname() throws Exception {
        MainActivity a = start();
        Screen.click(Screen.text(screen(a), "바꾸기"));
        Screen.click(Screen.text(body(dialog()), "갤러리에서 사진 고르기"));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.fromFile(file("p.png", png.toByteArray()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Screen.idle();
        Bitmap saved = BitmapFactory.decodeFile(new File(ctx.getFilesDir(), "profile/me.jpg").getPath());
        assertEquals(Arrays.asList(192, 192), Arrays.asList(saved.getWidth(), saved.getHeight()));
        assertTrue(prefs.usesPhoto());
        assertTrue(Screen.shows(screen(a), "프로필 사진 · 방에 들어가면"));

        Screen.click(Screen.text(body(dialog()), "기본 3"));
        assertFalse(prefs.usesPhoto());
        assertEquals("c2", prefs.myAvatar());
        assertTrue(Screen.shows(screen(a), "기본 배경색 3번"));
        field(body(dialog()), "내 닉네임").setText("하늘");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("하늘", field(screen(a), "대화방에서 보일 이름").getText().toString());
        assertTrue(cardShows(a, "하늘"));

        // Focus enters and then leaves the form field before prefs are read, and the typed
        // nickname must be stored and shown on the card.
        EditText formNick = field(screen(a), "대화방에서 보일 이름");
        formNick.requestFocus();
        formNick.setText("바다");
        formNick.clearFocus();
        assertEquals("바다", prefs.nick());
        assertTrue(cardShows(a, "바다"));
    }

    /**
     * Bytes that are not an image, under a .jpg name, give the failure toast and leave no photo
     * flag and no stored path.
     */
    @Test public void unreadablePictureLeavesTheProfile() throws Exception {
        MainActivity a = start();
        Screen.click(Screen.text(screen(a), "바꾸기"));
        Screen.click(Screen.text(body(dialog()), "갤러리에서 사진 고르기"));
        Uri junk = Uri.fromFile(file("junk.jpg", "not a picture".getBytes()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(junk));
        Screen.idle();
        assertEquals("사진을 저장하지 못했습니다. 다른 사진으로 해 보세요.", toast());
        assertFalse(prefs.usesPhoto());
        assertEquals("", prefs.avatarPath());
    }

    /**
     * The header toggle turns dark mode on, switches the Ui.BG colour, and shows the sun icon,
     * also on a newly started screen. The settings entry switches it back to the light colour and
     * the moon.
     */
    @Test public void darkModeFromHeaderAndSettings() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.click(Screen.text(screen(c.get()), "🌙"));
        assertTrue(prefs.dark());
        assertEquals(0xFF10151C, Ui.BG);
        assertTrue(Screen.shows(screen(c.get()), "☀"));
        assertTrue(Screen.shows(screen(start()), "☀"));

        Screen.click(Screen.text(screen(c.get()), "⚙"));
        Screen.click(Screen.text(body(dialog()), "다크 모드"));
        assertFalse(prefs.dark());
        assertEquals(0xFFF2F5FA, Ui.BG);
        assertTrue(Screen.shows(screen(c.get()), "🌙"));
    }

    /**
     * The added server is the third list entry, after the default and the backup, hence pick(2).
     */
    @Test public void serversPickAddDeleteAndCheck() throws Exception {
        RelayServer relay = new RelayServer(0, 500);
        relay.start(0, true);
        try {
            String mine = "http://localhost:" + relay.getListeningPort();
            MainActivity a = start();
            Screen.click(Screen.text(screen(a), "⚙"));
            AlertDialog settings = dialog();
            tap(body(settings), "서버 추가");
            // Text that is not a server address is refused with a toast.
            field(body(dialog()), null).setText("nope");
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertTrue(toast().startsWith("서버 주소 모양이 아닙니다"));
            tap(body(settings), "서버 추가");
            // The trailing slash is dropped, so mine + "/" is stored as mine and becomes the
            // selected server.
            field(body(dialog()), null).setText(mine + "/");
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(mine, prefs.server());
            assertTrue(Screen.shows(body(settings), mine));

            tap(body(settings), "서버 고르기");
            pick(0);
            assertEquals(Protocol.DEFAULT_SERVER, prefs.server());
            tap(body(settings), "서버 고르기");
            pick(2);
            tap(body(settings), "서버 확인");
            // A check against the live relay reports it alive in a dialog, together with a signal
            // reading.
            Screen.until("server check", () -> dialog().isShowing() && Screen.shows(body(dialog()), "서버가 살아 있습니다 · 신호"));

            tap(body(settings), "서버 고르기");
            // The neutral button opens a delete list holding only the user-added server. Deleting
            // it leaves the default and backup, and the selection falls back to the default.
            press(dialog(), AlertDialog.BUTTON_NEUTRAL);
            assertEquals("[" + mine + "]", Arrays.toString(shadowOf(dialog()).getItems()));
            pick(0);
            assertEquals(Arrays.asList(Protocol.DEFAULT_SERVER, Protocol.BACKUP_SERVER), prefs.servers());
            assertEquals(Protocol.DEFAULT_SERVER, prefs.server());
        } finally {
            relay.stop();
        }
    }

    @Test public void unreachableServerCheckToastsTheError() throws Exception {
        int port;
        // The socket is closed at once, so nothing listens on the port it held.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        prefs.addServer("http://localhost:" + port);
        MainActivity a = start();
        Screen.click(Screen.text(screen(a), "⚙"));
        tap(body(dialog()), "서버 확인");
        Screen.until("error toast", () -> toast().contains("에 연결할 수 없습니다"));
        // The failed check leaves the selected server as it was.
        assertEquals("http://localhost:" + port, prefs.server());
    }

    /**
     * Choosing the one-hour interval stores it and shows its description. The HTTPS server on 443
     * counts requests and answers 404 to each.
     */
    @Test public void updateIntervalPickerStoresAndSchedules() throws Exception {
        prefs.setUpdateInterval(AutoUpdatePlan.PRESET_OFF);
        AtomicInteger hits = new AtomicInteger();
        HttpsServer host = tls.Https.start("127.0.0.3", 443);
        host.createContext("/", x -> { hits.incrementAndGet(); x.sendResponseHeaders(404, -1); x.close(); });
        try {
            MainActivity a = start();
            Screen.click(Screen.text(screen(a), "⚙"));
            AlertDialog settings = dialog();
            Screen.click(Screen.text(body(settings), "확인 주기 바꾸기"));
            pick(AutoUpdatePlan.PRESET_1H);
            assertEquals(AutoUpdatePlan.PRESET_1H, prefs.updateInterval());
            assertTrue(Screen.shows(body(settings), AutoUpdatePlan.DETAILS[AutoUpdatePlan.PRESET_1H]));

            // 59 minutes of main-looper time and half a second of real time bring no request; the
            // 60th minute brings the periodic check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
            Thread.sleep(500);
            assertEquals(0, hits.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Screen.until("periodic check", () -> hits.get() > 0);
        } finally {
            host.stop(0);
        }
    }

    /**
     * A single shared file is copied to upload/memo.txt in the cache dir and queued, with a toast.
     * Recreating the activity with the same intent shows no toast and keeps one queued entry, so
     * the share is not taken twice.
     */
    @Test public void sharedFileWaitsForARoomAndIsNotTakenTwice() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("memo.txt", "hello".getBytes())));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, send).setup();
        Screen.until("share queued", () -> prefs.pendingShare().size() == 1);
        File copy = new File(prefs.pendingShare().get(0));
        assertEquals(new File(ctx.getCacheDir(), "upload/memo.txt"), copy);
        assertTrue(toast().startsWith("1개를 받았습니다. 방에 들어가면 바로 보냅니다."));

        ShadowToast.reset();
        c.recreate();
        Screen.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, prefs.pendingShare().size());
    }

    /**
     * Both files of a multiple share are queued in order. The chat then opens for withpass, the
     * first remembered room with a password, with the share extra set.
     */
    @Test public void sharesGoToTheFirstRoomWithAPasswordOrFailWhenUnreadable() throws Exception {
        RoomPrefs.remember(ctx, "withpass", "민수", "pw1234");
        RoomPrefs.remember(ctx, "nopass", "민수", "");
        Uri one = Uri.fromFile(file("a.txt", "a".getBytes())), two = Uri.fromFile(file("b.txt", "b".getBytes()));
        Intent multi = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two)));
        // ClipData repeats only the first Uri, yet the queue ends with each file exactly once.
        multi.setClipData(ClipData.newRawUri("", one));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, multi).setup().get();
        Screen.until("share sent on", () -> shadowOf(a).peekNextStartedActivity() != null);
        File up = new File(ctx.getCacheDir(), "upload");
        assertEquals(Arrays.asList(new File(up, "a.txt").getPath(), new File(up, "b.txt").getPath()), prefs.pendingShare());
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("withpass", chat.getStringExtra("room"));
        assertTrue(chat.getBooleanExtra("share", false));

        // A Uri to a file that does not exist ends in the read-failure toast.
        Intent bad = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ctx.getCacheDir(), "gone.txt")));
        Robolectric.buildActivity(MainActivity.class, bad).setup();
        Screen.until("failure toast", () -> "공유한 파일을 읽지 못했습니다.".equals(toast()));
    }
}
