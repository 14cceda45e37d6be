/*
 * Everything is held in unsynchronized maps guarded by the server's own monitor, and a connection
 * moves through the code in order. serve checks the password and creates the room before the
 * WebSocket upgrade, so the Member constructor can look the room up by name. onOpen then registers
 * the member and maps its token to that room. serveHttp accepts file and photo requests only with
 * such a token. A "del" message is broadcast only when the sender id stored for that message id is
 * the requesting member's own.
 */
package relay;

import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dW_Bluetalk relay server (the real one is outside this project). It keeps
 * rooms by name with their password, members, messages, attachments and profile photos in memory
 * and speaks the client's protocol: WebSocket /ws?room=&pass=&nick=&v=&av= (403 with a JSON error
 * when the room exists with another password), welcome / presence / msg / del / prof / pong, and
 * HTTP GET /ping, POST /f?t=&name=, GET /f/&lt;id&gt;?t=, POST /a?t=, GET /a/&lt;id&gt;?t=.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=relay.RelayServer -Dexec.args=8080
 */
public class RelayServer extends NanoWSD {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Room {
        final String pass;
        final List<Member> members = new ArrayList<>();
        final Map<String, JSONObject> files = new HashMap<>();
        final Map<String, String> senders = new HashMap<>();
        Room(String pass) { this.pass = pass; }
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Room> tokens = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final int maxFileMB;
    private int seq;

    public RelayServer(int port, int maxFileMB) {
        super("127.0.0.1", port);
        this.maxFileMB = maxFileMB;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new RelayServer(port, args.length > 1 ? Integer.parseInt(args[1]) : 500).start(0, false);
        System.out.println("relay stand-in on http://localhost:" + port);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static Response json(Response.IStatus status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String param(IHTTPSession s, String name) {
        String v = s.getParms().get(name);
        return v == null ? "" : v;
    }

    @Override public Response serve(IHTTPSession s) {
        if (s.getUri().equals("/ws") && isWebsocketRequested(s)) {
            String room = param(s, "room");
            if (room.isEmpty() || param(s, "pass").isEmpty() || param(s, "nick").isEmpty()) {
                return json(Response.Status.BAD_REQUEST, obj("error", "방 이름, 비밀번호, 닉네임이 필요합니다."));
            }
            synchronized (this) {
                Room r = rooms.get(room);
                if (r != null && !r.pass.equals(param(s, "pass"))) {
                    return json(Response.Status.FORBIDDEN, obj("error", "비밀번호가 맞지 않습니다."));
                }
                if (r == null) rooms.put(room, new Room(param(s, "pass")));
            }
        }
        return super.serve(s);
    }

    @Override protected WebSocket openWebSocket(IHTTPSession s) {
        return new Member(s);
    }

    @Override protected synchronized Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        if (uri.equals("/ping")) return json(Response.Status.OK, obj("ok", true));
        Room room = tokens.get(param(s, "t"));
        if (room == null) return json(Response.Status.FORBIDDEN, obj("error", "입장 확인이 필요합니다."));
        try {
            if (s.getMethod() == Method.POST && uri.equals("/f")) {
                byte[] data = body(s);
                if (data.length > maxFileMB * 1024L * 1024L) {
                    return json(Response.Status.lookup(413), obj("error", "파일이 너무 큽니다 (최대 " + maxFileMB + "MB)."));
                }
                String id = "f" + hex(8);
                String mime = s.getHeaders().get("content-type");
                blobs.put(id, data);
                room.files.put(id, obj("id", id, "name", param(s, "name"), "size", data.length,
                        "mime", mime == null ? "application/octet-stream" : mime));
                return json(Response.Status.OK, obj("id", id));
            }
            if (s.getMethod() == Method.GET && uri.startsWith("/f/")) {
                JSONObject f = room.files.get(uri.substring(3));
                if (f == null) return json(Response.Status.NOT_FOUND, obj("error", "파일이 없습니다."));
                byte[] data = blobs.get(f.getString("id"));
                return newFixedLengthResponse(Response.Status.OK, f.getString("mime"), new ByteArrayInputStream(data), data.length);
            }
            if (s.getMethod() == Method.POST && uri.equals("/a")) {
                String id = hex(12);
                photos.put(id, body(s));
                return json(Response.Status.OK, obj("avatar", "a" + id));
            }
            if (s.getMethod() == Method.GET && uri.startsWith("/a/")) {
                byte[] data = photos.get(uri.substring(3));
                if (data == null) return json(Response.Status.NOT_FOUND, obj("error", "사진이 없습니다."));
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(data), data.length);
            }
        } catch (Exception e) {
            return json(Response.Status.INTERNAL_ERROR, obj("error", String.valueOf(e)));
        }
        return json(Response.Status.NOT_FOUND, obj("error", "없는 주소입니다."));
    }

    private static byte[] body(IHTTPSession s) throws IOException {
        String len = s.getHeaders().get("content-length");
        byte[] data = new byte[len == null ? 0 : Integer.parseInt(len)];
        InputStream in = s.getInputStream();
        int got = 0, n;
        while (got < data.length && (n = in.read(data, got, data.length - got)) > 0) got += n;
        return data;
    }

    /** One member's WebSocket. */
    private final class Member extends WebSocket {
        final String id = "u" + hex(6), nick, token = hex(16);
        final Room room;
        String av;

        Member(IHTTPSession s) {
            super(s);
            nick = param(s, "nick");
            av = param(s, "av");
            synchronized (RelayServer.this) { room = rooms.get(param(s, "room")); }
        }

        JSONObject who() { return obj("id", id, "nick", nick, "av", av); }

        @Override protected void onOpen() {
            synchronized (RelayServer.this) {
                room.members.add(this);
                tokens.put(token, room);
                deliver(this, obj("t", "welcome", "me", who(), "token", token, "maxFileMB", maxFileMB));
                presence();
            }
        }

        @Override protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (RelayServer.this) {
                if (room.members.remove(this)) presence();
            }
        }

        @Override protected void onMessage(NanoWSD.WebSocketFrame frame) {
            JSONObject p;
            try { p = new JSONObject(frame.getTextPayload()); } catch (Exception e) { return; }
            synchronized (RelayServer.this) {
                try {
                    String t = p.optString("t");
                    if (t.equals("ping")) {
                        deliver(this, obj("t", "pong"));
                    } else if (t.equals("say")) {
                        String mid = "m" + (++seq);
                        JSONObject m = obj("t", "msg", "id", mid, "cid", id, "nick", nick, "av", av,
                                "text", p.optString("text"), "ts", System.currentTimeMillis());
                        JSONObject file = p.optJSONObject("file");
                        if (file != null) {
                            JSONObject f = room.files.get(file.optString("id"));
                            if (f == null) { deliver(this, obj("t", "error", "error", "올린 파일을 찾지 못했습니다.")); return; }
                            m.put("file", f);
                        }
                        if (p.optJSONObject("drive") != null) m.put("drive", p.getJSONObject("drive"));
                        room.senders.put(mid, id);
                        broadcast(m);
                    } else if (t.equals("del")) {
                        String mid = p.optString("id");
                        if (id.equals(room.senders.get(mid))) {
                            room.senders.remove(mid);
                            broadcast(obj("t", "del", "id", mid));
                        }
                    } else if (t.equals("profile")) {
                        av = p.optString("av");
                        broadcast(obj("t", "prof", "cid", id, "av", av, "nick", nick));
                    }
                } catch (Exception e) {
                    deliver(this, obj("t", "error", "error", String.valueOf(e)));
                }
            }
        }

        @Override protected void onPong(NanoWSD.WebSocketFrame pong) {}

        @Override protected void onException(IOException e) {}

        private void presence() {
            JSONArray list = new JSONArray();
            for (Member m : room.members) list.put(m.who());
            broadcast(obj("t", "presence", "count", room.members.size(), "members", list));
        }

        private void broadcast(JSONObject o) {
            for (Member m : new ArrayList<>(room.members)) deliver(m, o);
        }
    }

    private static void deliver(WebSocket to, JSONObject o) {
        try { to.send(o.toString()); } catch (IOException ignored) {}
    }
}
