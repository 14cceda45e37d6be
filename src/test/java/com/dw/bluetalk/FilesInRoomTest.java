package com.dw.bluetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import relay.RelayServer;

/** Files in chat rooms: attach, receive, open/save, the photo viewer, the provider, the waiting queue, shares. */
@RunWith(RobolectricTestRunner.class)
public class FilesInRoomTest {
    private RelayServer relay;
    private String server;
    private ChatActivity room;
    private View root;
    private ChatRoomTest.Peer peer;

    @Before public void start() throws Exception {
        relay = new RelayServer(0, 500);
        relay.start(0, true);
        server = "http://localhost:" + relay.getListeningPort();
    }

    @After public void stop() {
        if (peer != null) peer.client.close();
        relay.stop();
    }

    private void join(Intent extra) {
        peer = new ChatRoomTest.Peer(server, "files", "pw12", "지수");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("server", server).putExtra("room", "files").putExtra("pass", "pw12").putExtra("nick", "민수");
        if (extra != null) it.putExtras(extra);
        room = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        root = room.getWindow().getDecorView();
        Screen.until("both in the room", () -> Screen.shows(root, "2명"));
    }

    static File file(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the 📎 picker with these files. */
    static void pick(Activity a, View root, String control, File... files) {
        Screen.click(Screen.text(root, control));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        result.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
    }

    private Msg peerFile(String name) {
        for (Msg m : peer.msgs) if (m.file != null && m.file.name.equals(name)) return m;
        return null;
    }

    private void peerSends(String name, byte[] data, String mime) throws Exception {
        HttpFile.Result up = HttpFile.upload(server, peer.client.token(), file("peer-" + name, data), name, mime, null);
        assertTrue(up.error, up.ok);
        assertTrue(peer.client.sayFile(up.id, ""));
        Screen.until("the file bubble", () -> Screen.shows(root, "📄 " + name));
    }

    static String read(InputStream in) throws Exception {
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void attachedFilesAreUploadedAndSentToTheRoom() throws Exception {
        join(null);
        pick(room, root, "📎", file("a.txt", "hello".getBytes()), file("b.pdf", new byte[3000]));
        Screen.until("the peer gets both", () -> peerFile("a.txt") != null && peerFile("b.pdf") != null);
        Msg b = peerFile("b.pdf");
        assertEquals(3000, b.file.size);
        assertEquals("application/pdf", b.file.mime);
        Screen.until("my bubbles are the relay's", () -> Screen.shows(root, "3KB")
                && Screen.texts(root, "올리는 중").isEmpty() && Screen.texts(root, "보냄").isEmpty());
        assertEquals(1, Screen.texts(root, "📄 a.txt").size());
        Screen.click(Screen.text(root, "📄 a.txt"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals("my own file opens from the share root", "hello",
                read(room.getContentResolver().openInputStream(shadowOf(room).getNextStartedActivity().getData())));
    }

    @Test public void aReceivedFileDownloadsThenOpensAndSaves() throws Exception {
        join(null);
        peerSends("report.txt", "quarterly".getBytes(), "text/plain");
        assertTrue(Screen.shows(root, "9B"));
        Screen.click(Screen.text(root, "📄 report.txt"));
        Screen.until("the open/save choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Intent view = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.dw.bluetalk.fileprovider/share/report.txt", view.getData().toString());
        assertEquals("quarterly", read(room.getContentResolver().openInputStream(view.getData())));
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertEquals("저장했습니다: Download/dW_Bluetalk/report.txt", ShadowToast.getTextOfLatestToast());

        peerSends("later.txt", "x".getBytes(), "text/plain");
        relay.stop();
        Screen.click(Screen.text(root, "📄 later.txt"));
        Screen.until("the failure", () -> Screen.shows(root, "받지 못했습니다"));
        assertEquals("파일을 받지 못했습니다 — 인터넷을 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    /** Android 9 and older save into the public Download folder, else the app's own folder. */
    @Test public void onAndroid9ASaveOpensTheNewestFileAndAFailedSaveSaysSo() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Down.saveToDownloads(app, file("a/memo.txt", "first".getBytes()), "memo.txt", "text/plain");
            Down.Saved second = Down.saveToDownloads(app, file("b/memo.txt", "second".getBytes()), "memo.txt", "text/plain");
            assertTrue(second.ok);
            assertEquals("second", read(app.getContentResolver().openInputStream(second.uri)));

            // Neither folder can be written: a file already stands where each should be.
            File pub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dW_Bluetalk");
            for (File f : pub.listFiles()) f.delete();
            pub.delete();
            Files.write(pub.toPath(), new byte[1]);
            Files.write(new File(app.getExternalFilesDir(null), "saved").toPath(), new byte[1]);
            Down.Saved failed = Down.saveToDownloads(app, file("c/memo.txt", "third".getBytes()), "memo.txt", "text/plain");
            assertFalse(failed.path, failed.ok);
            assertTrue(failed.error, failed.error.startsWith("저장하지 못했습니다"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test public void aPictureOpensTheViewerWhichLoadsFitsZoomsAndSaves() throws Exception {
        join(null);
        peerSends("cat.png", png(400, 300), "image/png");
        Screen.click(Screen.text(root, "📄 cat.png"));
        Intent it = shadowOf(room).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(peerFile("cat.png").file.id, it.getStringExtra(ImageZoomActivity.EXTRA_FILE_ID));
        ImageZoomActivity viewer = Robolectric.buildActivity(ImageZoomActivity.class, it).setup().visible().get();
        View vroot = viewer.getWindow().getDecorView();
        Screen.until("the picture", () -> !Screen.shows(vroot, "사진을 불러오는 중…"));
        ImageView zoom = findZoom(vroot);
        assertEquals(400, zoom.getDrawable().getIntrinsicWidth());
        float fitted = scale(zoom);
        assertEquals("fits the view", Math.min(zoom.getWidth() / 400f, zoom.getHeight() / 300f), fitted, 0.001f);
        pinch(zoom);
        assertTrue("pinching apart zooms in", scale(zoom) > fitted * 1.2f);

        Screen.click(Screen.text(vroot, "저장"));
        Screen.until("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("저장했습니다: "));
        assertEquals("저장했습니다: Download/dW_Bluetalk/cat.png", ShadowToast.getTextOfLatestToast());
    }

    private static ImageView findZoom(View v) {
        if (v instanceof ImageZoomActivity.ZoomView) return (ImageView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ImageView z = findZoom(((android.view.ViewGroup) v).getChildAt(i));
                if (z != null) return z;
            }
        }
        return null;
    }

    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        v.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, props, 0));
        v.onTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, 0));
        for (int i = 1; i <= 10; i++) v.onTouchEvent(event(t + i * 10, MotionEvent.ACTION_MOVE, 2, props, i * 30));
    }

    private static MotionEvent event(long t, int action, int count, MotionEvent.PointerProperties[] props, float spread) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = 450 - spread; a.y = 750 - spread; b.x = 550 + spread; b.y = 850 + spread;
        return MotionEvent.obtain(t, t, action, count, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void theProviderServesItsRootsAndRefusesNamesThatLeaveThem() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        File shared = new File(DwFileProvider.dirOf(RuntimeEnvironment.getApplication()), "note 1.txt");
        Files.write(shared.toPath(), "shared".getBytes());
        Files.write(new File(DwFileProvider.updatesDir(RuntimeEnvironment.getApplication()), "new.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        try (Cursor c = cr.query(DwFileProvider.uriFor("note 1.txt"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("note 1.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("shared", read(cr.openInputStream(DwFileProvider.uriFor("note 1.txt"))));
        Uri apk = DwFileProvider.uriForUpdates(new File("new.apk"));
        assertEquals("PK\u0003\u0004", read(cr.openInputStream(apk)));
        assertEquals("application/vnd.android.package-archive", cr.getType(apk));

        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "secret.txt").toPath(), "no".getBytes());
        for (String bad : new String[]{"share/..", "share/..%2Fsecret.txt", "other/secret.txt"}) {
            Uri u = Uri.parse("content://com.dw.bluetalk.fileprovider/" + bad);
            assertNull(bad, cr.query(u, null, null, null, null));
            try {
                cr.openInputStream(u);
                throw new AssertionError(bad + " was opened");
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test public void whatIsSentOfflineWaitsGivesUpAndGoesOutInOrderOnRetry() throws Exception {
        int port = relay.getListeningPort();
        relay.stop();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("server", server).putExtra("room", "queue").putExtra("pass", "pw12").putExtra("nick", "민수");
        room = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        root = room.getWindow().getDecorView();
        for (String text : new String[]{"첫째", "둘째"}) {
            ChatRoomTest.field(root, "메시지").setText(text);
            Screen.click(Screen.text(root, "전송"));
        }
        pick(room, root, "📎", file("c.txt", "third".getBytes()));
        Screen.until("three waiting", () -> Screen.texts(root, "연결을 기다리는 중…").size() == 3);
        Screen.until("the seconds waited", () -> Screen.shows(root, "초)"));

        Screen.longClick(Screen.text(root, "둘째"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.until("the second is dropped", () -> Screen.texts(root, "둘째").isEmpty());

        long end = System.currentTimeMillis() + SendQueue.GIVE_UP_MS + 15000;
        while (!Screen.shows(root, SendQueue.gaveUpNote()) && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
        }
        assertEquals(2, Screen.texts(root, SendQueue.gaveUpNote()).size());

        relay = new RelayServer(port, 500);
        relay.start(0, true);
        peer = new ChatRoomTest.Peer(server, "queue", "pw12", "지수");
        Screen.until("the peer is in", () -> peer.count == 1);
        Screen.click(Screen.text(root, "첫째"));
        Screen.click(Screen.text(root, "📄 c.txt"));
        Screen.until("both went out", () -> peer.msgs.size() == 2);
        assertEquals("첫째", peer.msgs.get(0).text);
        assertEquals("c.txt", peer.msgs.get(1).file.name);
        assertTrue(Screen.texts(root, SendQueue.gaveUpNote()).isEmpty());
    }

    @Test public void sharedFilesWaitingInPrefsAreSentOnceAfterTheWelcome() throws Exception {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.addPendingShare(java.util.Collections.singletonList(file("shared.jpg", png(20, 20)).getAbsolutePath()));
        Intent share = new Intent().putExtra("share", true);
        join(share);
        Screen.until("the peer gets the share", () -> peerFile("shared.jpg") != null);
        assertEquals("공유한 파일 1개를 보냅니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.pendingShare().isEmpty());
    }
}
