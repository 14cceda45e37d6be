package com.dw.bluetalk;

import java.util.List;
import java.util.Map;

/**
 * 채팅 연결 클라이언트 — 자동 재연결까지 전담한다.
 *
 * 방 1개 = ChatClient 1개, 그리고 그 안에 WS 접속 1개.
 *
 * 재연결 정책(backoff):
 *  - 실패할 때마다 1→2→3→5→8→13→20초로 대기가 늘어난다(상한 20초).
 *  - 한번 열렸던 접속이 끊기면 1.2초 뒤 다시 처음 단계부터 시도한다.
 *  - 서버가 비밀번호 오류로 거절하면 자동 재연결을 멈춘다.
 *  - 사용자가 retryNow()를 부르면 잠든 재연결을 즉시 깨운다("지금 다시").
 *
 * 모든 콜백은 백그라운드 스레드에서 온다 — UI는 메인 핸들러로 감싸서 표시할 것.
 */
public final class ChatClient {

    /** 메시지/상태/신호강도를 Activity에 전달한다. 콜백은 백그라운드 스레드에서 온다(메인 핸들러로 감쌀 것). */
    public interface Listener {
        void onState(String state, String detail);    // open | connecting | closed | auth_error
        void onWelcome(Map<String, Object> welcome);  // 입장 확인(welcome 패킷)
        void onMessage(Msg m);
        void onDelete(String id);
        void onPresence(int count, String list);
        void onProfile(String cid, String av, String nick); // 누군가 프로필 바꿈
        void onServerError(String code);
        /** 신호강도. lost=true면 신호가 끊겼거나 pong을 받지 못한 경우(level 0). */
        default void onSignal(int level, boolean lost) {}
    }

    public final String server, room, pass, nick;
    private final Listener listener;

    private volatile String avatar = "";       // 내 프로필 사진
    private volatile int serverMaxFileMB;      // 서버가 welcome에서 알려준 최대 첨부(MB)
    private volatile String myCid = "", token = "";
    private volatile WsConn conn;
    private volatile boolean stop, everOpened;
    private volatile boolean quickRetry;       // retryNow() — 남은 재연결 대기를 건너뛴다
    private final Object sleepLock = new Object();

    // ---- 신호강도 ----
    private volatile int rtt;                  // 최근 RTT. 0=아직 샘플 없음
    private volatile int heartbeatGen;         // 하트비트 스레드 세대(재접속 시 옛 스레드 자연소멸)
    private Thread heartbeat;
    private volatile boolean waitPong;
    private volatile long lastPingAt;

    public ChatClient(String server, String room, String pass, String nick, Listener l) {
        this.server = server; this.room = room; this.pass = pass; this.nick = nick; this.listener = l;
    }

    public String myCid() { return myCid; }
    public String token() { return token; }
    public boolean isOpen() { return conn != null && conn.isOpen() && myCid.length() > 0; }

    /**
     * After the first call, supervisor stays non-null, so start() does nothing again, even after
     * close().
     */
    public void start() {
        if (supervisor != null) return;
        stop = false;
        supervisor = new Thread(new Runnable() { public void run() { loop(); } }, "dwbt-super");
        supervisor.setDaemon(true);
        supervisor.start();
    }
    private Thread supervisor;

    public void close() {
        // stop is set before the interrupts, so the loop and the heartbeat exit instead of
        // reconnecting when they wake.
        stop = true;
        if (conn != null) conn.close();
        if (supervisor != null) supervisor.interrupt();
        if (heartbeat != null) heartbeat.interrupt();
    }

    /**
     * Supervisor loop. A connection that opened and then dropped waits 1.2 s and starts over with
     * attempt 0, skipping backoff. Only failed connects raise attempt, so backoff() is always
     * called with attempt ≥ 1.
     */
    private void loop() {
        int attempt = 0;
        while (!stop) {
            notifyState("connecting", attempt == 0 ? "연결하는 중…" : "다시 연결하는 중…");
            WsConn.Listener wl = new WsConn.Listener() {
                public void onText(WsConn c, String t) { handle(t); }
                public void onClosed(WsConn c) { /* 재연결은 loop가 이어서 */ }
            };
            WsClient.ConnectResult cr = WsClient.connect(Protocol.wsUrl(server, room, pass, nick, avatar), 20000, wl);
            // close() during the connect could not reach this connection, so it is closed here.
            if (stop) { if (cr.conn != null) cr.conn.close(); return; }
            if (cr.conn != null) {
                conn = cr.conn;
                everOpened = true;
                waitPong = false; rtt = 0; startHeartbeat();   // 새 접속 = 새 신호 측정(구간 끊김)
                // 접속이 끊길 때까지 대기
                while (!stop && cr.conn.isOpen()) {
                    try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                }
                // Clearing myCid makes isOpen() false until the next welcome, so retryNow() and
                // the heartbeat treat the gap as disconnected.
                myCid = ""; token = ""; waitPong = false; rtt = 0;
                notifySignal(0, true);   // 끊김 = 옛 신호 버리고 0칸부터 다시
                attempt = 0;          // 한번 열렸었다 끊기면 빠른 재시도부터
                if (stop) return;
                notifyState("closed", "다시 연결 중…");
                if (!pause(1200)) return;
                continue;
            } else {
                if (cr.passwordWrong) {   // 비밀번호 오류면 재시도하지 않는다
                    notifyState("auth_error", cr.error);
                    return;
                }
                attempt++;
                notifyState("closed", softError(cr.error, attempt));
            }
            if (!pause(backoff(attempt))) return;
        }
    }

    /**
     * The first 3 failed attempts show a generic message unless the detail mentions the password.
     * From attempt 4 on, the server's detail is shown, or a fallback if it is empty.
     */
    static String softError(String detail, int attempt) {
        if (attempt <= 3 && (detail == null || !detail.contains("비밀번호"))) return "다시 연결 중…";
        return (detail == null || detail.length() == 0) ? "연결이 끊어졌습니다. 다시 연결합니다…" : detail;
    }

    /** 사용자가 "지금 다시"를 눌렀다 — 잠든 재연결을 즉시 깨운다. */
    public void retryNow() {
        if (stop) return;
        // isOpen() also requires a welcome, so a socket that is up but not yet welcomed passes
        // this check. It is not closed below, because c.isOpen() is still true.
        if (isOpen()) return;          // 이미 연결됨 — 건드릴 것 없음
        quickRetry = true;
        WsConn c = conn;               // 열려 있지 않은 접속(있다면)은 닫는다
        if (c != null && !c.isOpen()) c.close();
        synchronized (sleepLock) { sleepLock.notifyAll(); }
    }

    /** 재연결 대기. 종료(false)되면 즉시 떠난다. retryNow()가 들어오면 남은 대기를 건너뛴다. */
    private boolean pause(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        synchronized (sleepLock) {
            while (!stop && !quickRetry) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try { sleepLock.wait(Math.min(left, 400)); } catch (InterruptedException e) { return false; }
            }
            // A retryNow() made while not pausing stays set and makes the next pause return at
            // once. Clearing it here keeps it to one wake.
            quickRetry = false;        // 소비(다음 끊김 대기엔 영향 없게)
        }
        return !stop;
    }

    /** 내 프로필 사진 교체. 다음 접속 URL에 실리고, 지금 접속해 있으면 프로필 패킷도 보낸다. */
    public void setAvatar(String av) {
        avatar = av == null ? "" : av;
        WsConn c = conn;
        if (c != null && c.isOpen()) {
            Map<String, Object> p = Json.newObject();
            p.put("t", "profile"); p.put("av", avatar);
            c.sendText(Json.stringify(p));
        }
    }
    public String avatar() { return avatar; }
    public int maxFileMB() { return serverMaxFileMB; }

    /**
     * Example: attempt 1 → 1000 ms, attempt 4 → 5000 ms, attempt 7 or higher → 20000 ms.
     */
    private int backoff(int attempt) {
        int[] s = {1000, 2000, 3000, 5000, 8000, 13000, 20000};
        int i = Math.min(attempt - 1, s.length - 1);
        return s[i];
    }

    private boolean sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { return false; }
        return !stop;
    }

    // ---- 하트비트 + RTT 신호강도 ----
    // isOpen()이 아니면 ping을 보내지 않는다.
    // ping을 보내고 {"t":"pong"}을 받기까지의 왕복시간 = 신호품질.
    private void startHeartbeat() {
        // Raising the generation makes any older heartbeat thread exit at its next 1 s wake. Only
        // the thread for the newest connection keeps pinging.
        final int gen = ++heartbeatGen;
        heartbeat = new Thread(new Runnable() { public void run() {
            int ticks = 0;
            while (!stop && gen == heartbeatGen) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                if (gen != heartbeatGen) return;
                WsConn cn = conn;
                if (cn == null) return;
                if (!isOpen()) continue;
                ticks++;
                // Ticks count only while isOpen(), so the first ping goes out about 5 s after
                // welcome.
                if (ticks % 5 != 0) continue;            // 5초마다 ping
                // 75초 넘게 수신이 전혀 없으면 이 접속은 죽은 것(20초마다 검사)
                if (ticks % 20 == 0 && cn.lastInboundAt > 0
                        && System.currentTimeMillis() - cn.lastInboundAt > 75000) {
                    cn.close();                          // → 수신루프 종료 → loop가 재연결
                    return;
                }
                // A ping still unanswered when the next one is due (5 s later) reports signal lost
                // before the new ping is sent.
                if (waitPong) {                          // 이전 ping이 끝내 pong을 못 받음 = 신호 없음
                    waitPong = false; rtt = 0; notifySignal(0, true);
                }
                lastPingAt = System.currentTimeMillis();
                waitPong = true;
                Map<String, Object> p = Json.newObject();
                p.put("t", Protocol.T_PING);
                cn.sendText(Json.stringify(p));
            }
        }}, "dwbt-ping");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    private void notifySignal(int level, boolean lost) {
        if (listener != null) { try { listener.onSignal(SignalPlan.clean(level), lost); } catch (Exception ignore) {} }
    }

    private void onPong() {
        if (!waitPong) return;                 // 기다리는 ping이 없으면 무시
        waitPong = false;
        int ms = (int) (System.currentTimeMillis() - lastPingAt);
        // rtt 0 means "no sample", so a measured 0 ms is stored as 1.
        if (ms <= 0) ms = 1;
        rtt = SignalPlan.clean(ms);
        notifySignal(rtt, false);
    }

    private void notifyState(String s, String d) { if (listener != null) { try { listener.onState(s, d); } catch (Exception ignore) {} } }

    private void handle(String json) {
        Map<String, Object> p = Json.parseObject(json);
        if (p == null) return;
        String t = Json.str(p, "t", "");
        if (t.equals("pong")) { onPong(); return; }
        if (t.equals("welcome")) {
            Map<String, Object> me = Msg.asMap(p.get("me"));
            // myCid is set before onWelcome and before any later msg, and Msg.from receives it.
            if (me != null) myCid = Json.str(me, "id", "");
            token = Json.str(p, "token", "");
            serverMaxFileMB = Json.integer(p, "maxFileMB", 0);
            notifyState("open", "연결됨");
            if (listener != null) listener.onWelcome(p);
        } else if (t.equals("msg")) {
            Msg m = Msg.from(p, myCid);
            if (m != null && listener != null) listener.onMessage(m);
        } else if (t.equals("del")) {
            String id = Json.str(p, "id", "");
            if (id.length() > 0 && listener != null) listener.onDelete(id);
        } else if (t.equals("presence")) {
            // count comes from the server as sent. It is not derived from the members list, whose
            // non-object entries are skipped.
            int count = Json.integer(p, "count", 0);
            StringBuilder names = new StringBuilder();
            Object arr = p.get("members");
            if (arr instanceof List) {
                for (Object o : (List<Object>) arr) {
                    Map<String, Object> mm = Msg.asMap(o);
                    if (mm == null) continue;
                    if (names.length() > 0) names.append(", ");
                    names.append(Json.str(mm, "nick", ""));
                }
            }
            if (listener != null) listener.onPresence(count, names.toString());
        } else if (t.equals("prof")) {
            String cid = Json.str(p, "cid", "");
            if (cid.length() > 0 && listener != null) listener.onProfile(cid, Json.str(p, "av", ""), Json.str(p, "nick", ""));
        } else if (t.equals("error")) {
            if (listener != null) listener.onServerError(Json.str(p, "error", "잠시 뒤 다시 시도해 주세요."));
        }
    }

    /** 메시지 전송. 연결이 안 돼 있으면 false. */
    public boolean say(String text) {
        WsConn c = conn;
        if (c == null || !c.isOpen()) return false;
        Map<String, Object> p = Json.newObject();
        p.put("t", Protocol.T_SAY); p.put("text", text);
        return c.sendText(Json.stringify(p));
    }

    public boolean sayFile(String fileId, String text) {
        WsConn c = conn;
        if (c == null || !c.isOpen()) return false;
        Map<String, Object> f = Json.newObject();
        f.put("id", fileId);
        Map<String, Object> p = Json.newObject();
        p.put("t", Protocol.T_SAY); p.put("text", text == null ? "" : text); p.put("file", f);
        return c.sendText(Json.stringify(p));
    }

    /** 구글 드라이브에 올린 큰 파일의 링크를 보낸다. */
    public boolean sayDrive(String name, String url, long size) {
        WsConn c = conn;
        if (c == null || !c.isOpen()) return false;
        Map<String, Object> d = Json.newObject();
        d.put("name", name); d.put("url", url); d.put("size", size);
        Map<String, Object> p = Json.newObject();
        p.put("t", Protocol.T_SAY); p.put("text", ""); p.put("drive", d);
        return c.sendText(Json.stringify(p));
    }

    public boolean delete(String id) {
        WsConn c = conn;
        if (c == null || !c.isOpen()) return false;
        Map<String, Object> p = Json.newObject();
        p.put("t", Protocol.T_DEL); p.put("id", id);
        return c.sendText(Json.stringify(p));
    }
}
