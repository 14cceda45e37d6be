/*
 * Drives the chat screens under Robolectric against a RelayServer that is started on a free port
 * before each test and stopped after it. Tests open ChatActivity through openRoom, which passes
 * server, room, password and nickname extras. They find inputs by hint with field and wait on
 * screen text through Screen.until. A Peer joins the same room as a plain ChatClient, so sent
 * text, deletes and presence can be checked from the other side. The last tests accept raw sockets
 * to check that WsClient closes connections it gives up on, and check that TLS host names are
 * verified.
 */
package com.dw.bluetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import relay.RelayServer;

/** Joining a room from the entry screen, and a room shared with a second member through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * Replaced mid-test by theHeaderOffersRetryNowWhileClosedAndShowsTheSignal, so stopRelay stops
     * whichever instance is current.
     */
    private RelayServer relay;
    private String server;

    /**
     * Port 0 lets the system pick a free port, and server is built from the port actually bound,
     * so no fixed port is needed.
     */
    @Before public void startRelay() throws Exception {
        relay = new RelayServer(0, 500);
        relay.start(0, true);
        server = "http://localhost:" + relay.getListeningPort();
    }

    @After public void stopRelay() { relay.stop(); }

    /** A second member of the room, outside the app: a plain ChatClient recording what arrives. */
    static final class Peer implements ChatClient.Listener {
        /**
         * Callbacks add to these while the test thread polls them, hence copy-on-write lists and
         * volatile scalars.
         */
        final List<Msg> msgs = new CopyOnWriteArrayList<>();
        final List<String> deleted = new CopyOnWriteArrayList<>(), states = new CopyOnWriteArrayList<>();
        /**
         * Latest presence count; tests wait on it to learn who is still in the room.
         */
        volatile int count;
        volatile String profile = "";
        final ChatClient client;
        /**
         * Joins with an empty avatar.
         */
        Peer(String server, String room, String pass, String nick) { this(server, room, pass, nick, ""); }
        /**
         * The avatar is set before start, and the client starts in the constructor, so a new Peer
         * is already joining.
         */
        Peer(String server, String room, String pass, String nick, String av) {
            client = new ChatClient(server, room, pass, nick, this);
            client.setAvatar(av);
            client.start();
        }
        public void onState(String state, String detail) { states.add(state); }
        public void onWelcome(Map<String, Object> welcome) {}
        public void onMessage(Msg m) { msgs.add(m); }
        public void onDelete(String id) { deleted.add(id); }
        public void onPresence(int n, String list) { count = n; }
        public void onProfile(String cid, String av, String nick) { profile = av; }
        public void onServerError(String code) {}
        /**
         * Linear scan for a received message whose text is exactly equal; false until one arrives.
         */
        boolean got(String text) { for (Msg m : msgs) if (m.text.equals(text)) return true; return false; }
    }

    /**
     * setup() runs create, start and resume, so the room screen is live when this returns.
     */
    static ActivityController<ChatActivity> openRoom(String server, String room, String pass, String nick) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        it.putExtra("server", server).putExtra("room", room).putExtra("pass", pass).putExtra("nick", nick);
        return Robolectric.buildActivity(ChatActivity.class, it).setup();
    }

    /**
     * Depth-first search for the first EditText whose hint equals the argument, or null.
     * String.valueOf turns a missing hint into "null" instead of throwing.
     */
    static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = field(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * A two-character room name is refused with a toast and starts nothing. " our room " is then
     * stripped of all spaces to "ourroom", the default server is filled in, and the room is
     * remembered, so the recent-rooms button counts one.
     */
    @Test public void joiningValidatesRemembersTheRoomAndOpensIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        field(root, "방 이름 (최소 4자)").setText("ab");
        field(root, "비밀번호 (최소 4자)").setText("pw12");
        field(root, "대화방에서 보일 이름").setText("민수");
        Screen.click(Screen.text(root, "대화방 들어가기"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("방 이름은 최소 4자"));
        assertNull(shadowOf(a).getNextStartedActivity());

        field(root, "방 이름 (최소 4자)").setText(" our room ");
        Screen.click(Screen.text(root, "대화방 들어가기"));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("ourroom", it.getStringExtra("room"));
        assertEquals("pw12", it.getStringExtra("pass"));
        assertEquals("민수", it.getStringExtra("nick"));
        assertEquals(Protocol.DEFAULT_SERVER, it.getStringExtra("server"));
        assertEquals("ourroom", RoomPrefs.load(a).get(0).id);
        assertTrue(Screen.shows(root, "최근 방  (1개)"));
    }

    /**
     * Two members in one room see each other's text and presence, and see a delete. Closing the
     * screen must also disconnect its client.
     */
    @Test public void twoMembersSeeEachOthersTextPresenceAndDeletes() {
        ActivityController<ChatActivity> room = openRoom(server, "lobby", "pw12", "민수");
        View root = room.get().getWindow().getDecorView();
        Screen.until("welcome", () -> Screen.shows(root, "연결됨"));
        Peer peer = new Peer(server, "lobby", "pw12", "지수");
        // The presence line carries the count and both nicknames once the peer is in.
        Screen.until("presence of two", () -> Screen.shows(root, "2명 · 민수, 지수"));

        field(root, "메시지").setText("안녕하세요");
        Screen.click(Screen.text(root, "전송"));
        Screen.until("the peer gets the text", () -> peer.got("안녕하세요"));
        // The first message the peer records is the app's, tagged with the app user's nickname.
        assertEquals("민수", peer.msgs.get(0).nick);
        assertTrue(peer.client.say("반가워요"));
        Screen.until("the room shows the peer's text", () -> Screen.shows(root, "반가워요") && Screen.shows(root, "지수"));

        Screen.until("my own bubble", () -> Screen.texts(root, "안녕하세요").size() > 0);
        // A long press on the app's own bubble asks for confirmation, and the positive button
        // deletes it. The peer must get the delete and the bubble must vanish, while the peer's
        // text stays.
        Screen.longClick(Screen.text(root, "안녕하세요"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.until("deleted on both sides", () -> !peer.deleted.isEmpty() && Screen.texts(root, "안녕하세요").isEmpty());
        assertTrue(Screen.shows(root, "반가워요"));

        // Tearing the activity down must close its connection, which the peer sees as presence
        // dropping back to 1.
        room.pause().stop().destroy();
        Screen.until("the client closes with the screen", () -> peer.count == 1);
        peer.client.close();
    }

    /**
     * With the relay down, the header ends on a cannot-connect message with a retry-now button. A
     * new relay on the same port is then reached within 3 s of tapping retry, far sooner than a
     * backoff wait. The button then disappears and the signal label follows the first ping.
     */
    @Test public void theHeaderOffersRetryNowWhileClosedAndShowsTheSignal() throws Exception {
        // The port is kept so the new relay binds the address the open screen keeps dialling.
        int port = relay.getListeningPort();
        relay.stop();
        View root = openRoom(server, "late", "pw12", "민수").get().getWindow().getDecorView();
        Screen.until("the fourth failed attempt, 5 s before the next", () -> Screen.shows(root, "에 연결할 수 없습니다"));
        assertTrue(Screen.shows(root, "지금 다시"));
        relay = new RelayServer(port, 500);
        relay.start(0, true);
        long t0 = System.currentTimeMillis();
        Screen.click(Screen.text(root, "지금 다시"));
        Screen.until("connected", () -> Screen.shows(root, "연결됨"));
        assertTrue("retry now skips the backoff", System.currentTimeMillis() - t0 < 3000);
        assertFalse(Screen.shows(root, "지금 다시"));
        Screen.until("the first ping's signal", () -> Screen.shows(root, "신호 좋음 ("));
    }

    /**
     * The owner creates the room with right1, and a guest joining with wrong1 gets the auth error
     * dialog and no retry button. After 1.5 s the owner still counts one member, so no later
     * attempt got in.
     */
    @Test public void wrongPasswordEndsInAuthErrorWithoutRetry() throws Exception {
        Peer owner = new Peer(server, "secret", "right1", "주인");
        Screen.until("the room exists", () -> owner.count == 1);
        View root = openRoom(server, "secret", "wrong1", "손님").get().getWindow().getDecorView();
        Screen.until("auth error", () -> Screen.shows(root, "비밀번호가 맞지 않습니다."));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(Screen.shows(root, "지금 다시"));
        Thread.sleep(1500);
        Screen.idle();
        assertEquals("no second attempt joins", 1, owner.count);
        assertTrue(Screen.shows(root, "비밀번호가 맞지 않습니다."));
        owner.client.close();
    }

    /** Accepts the app's next connection and reads its upgrade request up to the blank line. */
    private static Socket upgradeAsked(ServerSocket ss) throws Exception {
        // Blocks until the app connects, or until the server socket's 10 s timeout fails the test.
        Socket s = ss.accept();
        InputStream in = s.getInputStream();
        String line;
        // Stops at the blank line that ends the headers, or at end of stream, leaving the socket
        // just past the request.
        while ((line = WsConn.readLine(in)) != null && line.length() > 0) { /* headers */ }
        return s;
    }

    /** Answers, then reads until the app closes its end; a socket the app keeps open times out. */
    private static void answerAndExpectClose(Socket s, String reply) throws Exception {
        s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        // The 5 s read timeout turns a socket the app leaves open into a failure instead of a
        // hang.
        s.setSoTimeout(5000);
        try (Socket c = s) {
            // Any bytes are discarded; only reaching end of stream, meaning the app closed,
            // passes.
            while (c.getInputStream().read() >= 0) { /* a close frame may come first */ }
        } catch (SocketTimeoutException e) {
            // Names the reply's status line, e.g. "HTTP/1.1 403 Forbidden".
            throw new AssertionError("the app left its socket open after: " + reply.split("\r\n")[0]);
        }
    }

    @Test public void aRefusedUpgradeAndAJoinThatOpensAfterLeavingCloseTheirSocket() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Bounds every accept, so a connection that never comes fails rather than hangs.
            ss.setSoTimeout(10000);
            String url = "http://127.0.0.1:" + ss.getLocalPort();
            // connect blocks, so it runs on its own thread and its result is ignored. The 403
            // reply alone must make it close the socket.
            new Thread(() -> WsClient.connect(Protocol.wsUrl(url, "room", "wrong1", "손님"), 5000, null)).start();
            answerAndExpectClose(upgradeAsked(ss), "HTTP/1.1 403 Forbidden\r\nContent-Length: 2\r\n\r\n{}");

            // The peer's upgrade request is held unanswered while its client is closed. The 101
            // that then arrives must not keep the socket alive.
            Peer left = new Peer(url, "room", "pw12", "민수");
            Socket joining = upgradeAsked(ss);
            left.client.close();
            answerAndExpectClose(joining, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n");
        }
    }

    @Test public void aSecureServerMustHoldACertificateForItsOwnName() throws Exception {
        // The stand-ins' certificate is trusted here, and names only the hosts that stubs/hosts lists.
        HttpsServer other = tls.Https.start("127.0.0.1", 0), named = tls.Https.start("127.0.0.3", 0);
        try {
            // Reached as localhost, the handshake fails before any HTTP, so the status stays 0 and
            // the error carries the secure-connection message.
            WsClient.ConnectResult r = WsClient.connect("wss://localhost:" + other.getAddress().getPort() + "/ws", 5000, null);
            assertEquals("no HTTP answer was read", 0, r.httpStatus);
            assertTrue(r.error, r.error.contains("보안 연결에 실패했습니다"));
            // Reached by a name the certificate lists, TLS completes and the bare server answers
            // 404 for a path it has no handler for.
            r = WsClient.connect("wss://updates.example:" + named.getAddress().getPort() + "/ws", 5000, null);
            assertEquals(r.error, 404, r.httpStatus);
        } finally {
            // Stops with no delay so the ports free up at once.
            other.stop(0);
            named.stop(0);
        }
    }
}
