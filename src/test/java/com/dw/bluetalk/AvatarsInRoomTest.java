package com.dw.bluetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import relay.RelayServer;

/** Profile photos in rooms: my avatar in the join URL, my photo's upload, and other members' avatars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarsInRoomTest {
    private RelayServer relay;
    private String server;
    private ChatRoomTest.Peer peer;
    private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    private View open(RelayServer r) throws Exception {
        relay = r;
        if (!relay.isAlive()) relay.start(0, true);
        server = "http://localhost:" + relay.getListeningPort();
        prefs.setServer(server);
        peer = new ChatRoomTest.Peer(server, "faces", "pw12", "지수", "c5");
        View root = ChatRoomTest.openRoom(server, "faces", "pw12", "민수").get().getWindow().getDecorView();
        Screen.until("both in the room", () -> Screen.shows(root, "2명"));
        return root;
    }

    private View open() throws Exception { return open(new RelayServer(0, 500)); }

    @After public void stop() {
        peer.client.close();
        relay.stop();
    }

    private String myAvatarSeenByPeer(View root) {
        int n = peer.msgs.size();
        ChatRoomTest.field(root, "메시지").setText("hi " + n);
        Screen.click(Screen.text(root, "전송"));
        Screen.until("the peer gets my text", () -> peer.msgs.size() > n);
        return peer.msgs.get(n).av;
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private void usePhoto() throws Exception {
        File me = FilesInRoomTest.file("me.jpg", jpeg(0xFFCC2222));
        prefs.setAvatarPath(me.getAbsolutePath());
        prefs.setAvatarMode("photo");
    }

    @Test public void theJoinUrlCarriesMyColourOrMyPhotoUploadedForThisRoom() throws Exception {
        prefs.setAvatarColor(3);
        assertEquals("c3", myAvatarSeenByPeer(open()));
        peer.client.close();
        relay.stop();

        String id = "0123456789abcdef01234567";
        prefs.setAvatarMode("photo");
        prefs.setAvatarPath(FilesInRoomTest.file("me.jpg", jpeg(0xFF2222CC)).getAbsolutePath());
        RelayServer again = new RelayServer(0, 500);
        again.start(0, true);
        prefs.setAvatarId(id, "http://localhost:" + again.getListeningPort(), "faces");
        View root = open(again);
        assertEquals("a" + id, myAvatarSeenByPeer(root));
    }

    @Test public void myPhotoIsUploadedAfterTheWelcomeAndBecomesMyAvatar() throws Exception {
        usePhoto();
        View root = open();
        Screen.until("the room hears my new avatar", () -> Profile.isPhoto(peer.profile));
        assertTrue(prefs.avatarUploadedFor("faces"));
        String av = myAvatarSeenByPeer(root);
        assertEquals(peer.profile, av);
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/a/" + Profile.photoId(av) + "?t=" + peer.client.token()).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
    }

    @Test public void aFailedPhotoUploadSaysWhyAndKeepsTheColourAvatar() throws Exception {
        usePhoto();
        View root = open(new RelayServer(0, 500) {
            @Override protected Response serveHttp(IHTTPSession s) {
                if (s.getUri().equals("/a")) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", "{\"error\":\"사진 저장소가 가득 찼습니다.\"}");
                }
                return super.serveHttp(s);
            }
        });
        Screen.until("the failure", () -> "사진 저장소가 가득 찼습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.avatarUploadedFor("faces"));
        assertEquals("c0", prefs.myAvatar());
        assertEquals("", myAvatarSeenByPeer(root));
    }

    private static int centre(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 4);
    }

    private static ImageView avatarOf(View root, String nick) {
        for (android.widget.TextView t : Screen.texts(root, nick)) {
            if (t.getText().toString().equals(nick)) return (ImageView) ((ViewGroup) t.getParent().getParent()).getChildAt(0);
        }
        throw new AssertionError("no bubble of " + nick);
    }

    private String upload(byte[] jpeg) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/a?t=" + peer.client.token()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(jpeg); }
        return Json.str(Json.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8")), "avatar", "");
    }

    @Test public void othersBubblesShowTheirAvatarAndFollowTheirProfile() throws Exception {
        View root = open();
        assertTrue(peer.client.say("hello"));
        Screen.until("the peer's bubble", () -> Screen.shows(root, "hello"));
        assertEquals(Profile.COLORS[5], centre(avatarOf(root, "지수")));

        peer.client.setAvatar(upload(jpeg(0xFF22CC22)));
        Screen.until("the photo from the relay", () -> {
            int px = centre(avatarOf(root, "지수"));
            return ((px >> 8) & 0xff) > 0xA0 && ((px >> 16) & 0xff) < 0x60;
        });
    }

    /** A photo the relay lacks fails while another member's photo arrives; the failure is not kept as a picture. */
    @Test public void aFailedPhotoIsFetchedAgainEvenWhenAnotherArrivedMeanwhile() throws Exception {
        String missing = "a0123456789abcdef01234567";
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch otherServed = new CountDownLatch(1);
        open(new RelayServer(0, 500) {
            @Override protected Response serveHttp(IHTTPSession s) {
                if (s.getUri().equals("/a/" + missing.substring(1)) && asked.incrementAndGet() == 1) {
                    // The first fetch of the missing photo answers only after the other photo was fetched.
                    try { otherServed.await(10, TimeUnit.SECONDS); Thread.sleep(500); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
                Response r = super.serveHttp(s);
                if (s.getUri().startsWith("/a/") && !s.getUri().endsWith(missing.substring(1))) otherServed.countDown();
                return r;
            }
        });
        String there = upload(jpeg(0xFF22CC22));
        AvatarStore store = new AvatarStore(RuntimeEnvironment.getApplication(), prefs);
        store.setSession(server, peer.client.token());
        store.fill(new ImageView(RuntimeEnvironment.getApplication()), missing, "갑", 40);
        Screen.until("the missing photo is asked for", () -> asked.get() == 1);
        ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        store.fill(other, there, "을", 40);
        Screen.until("the other photo", () -> ((centre(other) >> 8) & 0xff) > 0xA0 && ((centre(other) >> 16) & 0xff) < 0x60);
        Thread.sleep(1500);
        Screen.idle();
        store.fill(new ImageView(RuntimeEnvironment.getApplication()), missing, "갑", 40);
        Screen.until("the missing photo is asked for again", () -> asked.get() == 2);
    }
}
