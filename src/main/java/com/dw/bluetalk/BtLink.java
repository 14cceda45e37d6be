package com.dw.bluetalk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 클래식(SPP) 블루투스 한 줄 채팅을 담당해 연결 하나를 가진다.
 *
 *   - listen()    : RFCOMM 서버 소켓을 열고 백그라운드에서 한 건을 accept()
 *   - connect(mac): 스캔 없이 RFCOMM 클라이언트 연결
 *   - send(line)  : 한 줄 프레임 전송
 *   - close()     : bye 전송 후 소켓 + 스레드 정리
 *
 * 상태/수신은 모두 Listener 로 메인 스레드에 전달되지 않는다(필요한 쪽에서 runOnUiThread).
 */
public final class BtLink {

    public static final String S_OFF        = "off";       // 블루투스가 꺼짐
    public static final String S_NO         = "no";        // 블루투스 미지원
    public static final String S_CLOSED     = "closed";    // 미연결
    public static final String S_LISTENING  = "listening"; // 서버로 기다리는 중
    public static final String S_CONNECTING = "connecting";// 클라이언트가 붙는 중
    public static final String S_OPEN       = "open";      // 연결됨

    /** UI 스레드가 아닐 수 있으므로, 필요하면 호출하는 쪽에서 runOnUiThread 로 감싼다. */
    public interface Listener {
        void onState(String state, String detail);
        void onFrame(BtFrame frame);
    }

    private final Listener listener;
    private final BluetoothAdapter adapter;

    private volatile BluetoothSocket socket;
    private volatile BluetoothServerSocket server;
    private volatile boolean closing;
    /** 정리할 때마다 하나 오른다. 스레드는 시작할 때의 값을 들고, 값이 바뀌면 옛 연결의 것이다. */
    private volatile int gen;

    private final BtFrame.Reader reader = new BtFrame.Reader();
    private Thread readThread;
    private Thread listenThread;
    private volatile String peer = "";

    public BtLink(Listener listener) {
        this.listener = listener;
        BluetoothAdapter a = null;
        // When the adapter cannot be obtained it stays null, present() returns false, and
        // listen/connect report S_NO.
        try { a = BluetoothAdapter.getDefaultAdapter(); } catch (Throwable ignored) {}
        this.adapter = a;
    }

    public boolean present() { return adapter != null; }

    public boolean enabled() {
        boolean on = false;
        try { on = (adapter != null && adapter.isEnabled()); } catch (Throwable ignored) {}
        return on;
    }

    /** 이 기기의 블루투스 이름(상대에게 보이는 이름). 못 읽으면 빈 문자열. */
    public String localName() {
        String n = "";
        try {
            if (adapter == null) return "";
            String v = adapter.getName();
            if (v != null) n = v;
        } catch (Throwable ignored) {}
        return n;
    }

    public boolean isOpen() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public String peer() { return peer; }

    /** 페어링(등록)된 기기 목록. 스캔 없이 안드로이드가 기억해 둔 기기만. */
    public List<Device> bonded() {
        List<Device> out = new ArrayList<Device>();
        try {
            if (adapter == null) return out;
            Set<BluetoothDevice> set = adapter.getBondedDevices();
            if (set == null) return out;
            for (BluetoothDevice d : set) {
                // Every entry here comes from the bonded set, so bonded is always true.
                out.add(new Device(safeName(d), safeAddress(d), true));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String safeName(BluetoothDevice d) {
        String n = "";
        try { if (d.getName() != null) n = d.getName(); } catch (Throwable ignored) {}
        return n;
    }

    private static String safeAddress(BluetoothDevice d) {
        String a = "";
        try { if (d.getAddress() != null) a = d.getAddress(); } catch (Throwable ignored) {}
        return a;
    }

    // ── 서버(응답) 모드 ───────────────────────────────────────────────

    /** RFCOMM 서버를 열고 백그라운드에서 한 명이 접속할 때까지 기다린다. */
    public void listen() {
        if (adapter == null) { state(S_NO, "이 기기에서 블루투스를 쓸 수 없습니다."); return; }
        if (!enabled())      { state(S_OFF, "블루투스가 꺼져 있습니다. 켠 뒤 다시 눌러 주세요."); return; }
        closeQuietly(true);
        closing = false;
        final int g = gen;
        // A waited-for link is named after the phone that connects, not an earlier connect()'s peer.
        peer = "";
        state(S_LISTENING, "접속을 기다리는 중…");
        listenThread = new Thread(new Runnable() { public void run() {
            final BluetoothServerSocket srv;
            try {
                // 블루투스 SPP 표준 UUID
                srv = server = adapter.listenUsingRfcommWithServiceRecord(
                        BuildInfo.APP_NAME, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (Throwable e) {
                state(S_CLOSED, "기다리기를 시작하지 못했습니다 — " + reason(e));
                return;
            }
            while (current(g)) {
                BluetoothSocket s = null;
                try {
                    // Closing the server socket in closeQuietly wakes this call with an exception,
                    // so the generation check keeps a deliberate stop, or a newer listen/connect,
                    // from being reported as a drop.
                    s = srv.accept();        // 블로킹. close() 시 예외로 깨어난다.
                } catch (Throwable e) {
                    if (current(g)) state(S_CLOSED, "기다리다 끊겼습니다 — " + reason(e));
                    return;
                }
                if (s == null) continue;
                // The server socket is closed after the first accepted peer, so each listen()
                // serves exactly one connection.
                try { srv.close(); } catch (Throwable ignored) {}
                if (server == srv) server = null;
                attach(s, g);
                return;
            }
            // A close() that came before the server socket was made could not close it.
            try { srv.close(); } catch (Throwable ignored) {}
        }}, "dwbt-bt-listen");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    // ── 클라이언트(연결) 모드 ─────────────────────────────────────────

    /** 기기 [address] 에 스캔 없이 바로 RFCOMM 클라이언트로 붙는다. */
    public void connect(final String address) {
        if (adapter == null) { state(S_NO, "이 기기에서 블루투스를 쓸 수 없습니다."); return; }
        if (!enabled())      { state(S_OFF, "블루투스가 꺼져 있습니다. 켠 뒤 다시 눌러 주세요."); return; }
        if (address == null || address.trim().length() == 0) {
            state(S_CLOSED, "붙을 기기를 고르지 않았습니다."); return;
        }
        closeQuietly(true);
        closing = false;
        final int g = gen;
        peer = address;
        state(S_CONNECTING, "붙는 중…");
        new Thread(new Runnable() { public void run() {
            BluetoothDevice dev = null;
            BluetoothSocket s = null;
            try {
                dev = adapter.getRemoteDevice(address);
                // The display name is the device name, or the address when the name is empty.
                peer = safeName(dev).length() > 0 ? safeName(dev) : address;
                state(S_CONNECTING, peer + " 에 붙는 중…");
                // An ongoing discovery slows RFCOMM connections, so it is cancelled first.
                try { adapter.cancelDiscovery(); } catch (Throwable ignored) {}
                // 블루투스 SPP 표준 UUID
                s = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                s.connect();              // 블로킹(몇 초 걸릴 수 있다)
            } catch (Throwable e) {
                if (s != null) { try { s.close(); } catch (Throwable ig) {} }
                if (current(g)) state(S_CLOSED, "붙지 못했습니다 — " + reason(e));
                return;
            }
            attach(s, g);
        }}, "dwbt-bt-connect").start();
    }

    // ── 공용: 열린 소켓을 쓰고 읽는다 ─────────────────────────────────

    private void attach(final BluetoothSocket sock, final int g) {
        // A socket arriving after close() or a new listen/connect began is discarded instead of
        // replacing the current link.
        if (!current(g)) { try { sock.close(); } catch (Throwable ignored) {} return; }
        socket = sock;
        // Clears any partial frame left from an earlier connection so it is not joined to the new
        // stream's bytes.
        reader.reset();
        String who = this.peer;
        try {
            // Falls back to the remote device's name when no peer name is known yet.
            if (who == null || who.length() == 0) {
                BluetoothDevice rd = sock.getRemoteDevice();
                who = rd == null ? "" : safeName(rd);
            }
        } catch (Throwable ignored) {}
        this.peer = (who == null) ? "" : who;
        state(S_OPEN, peer.length() > 0 ? peer + " 과 연결됨" : "연결됨");
        readThread = new Thread(new Runnable() { public void run() {
            byte[] buf = new byte[4096];
            try {
                InputStream in = sock.getInputStream();
                while (current(g)) {
                    int n = in.read(buf);
                    // A negative count means the peer closed the stream.
                    if (n < 0) break;
                    for (BtFrame f : reader.feed(buf, n)) {
                        if (f == null) continue;
                        if ("bye".equals(f.type)) {
                            state(S_CLOSED, (peer.length() > 0 ? peer : "상대") + " 가 나갔습니다.");
                            // A bye frame ends the link; it is not passed to onFrame.
                            closeQuietly(false);
                            return;
                        }
                        listener.onFrame(f);
                    }
                }
                if (current(g)) state(S_CLOSED, "상대가 연결을 끊었습니다.");
            } catch (Throwable e) {
                if (current(g)) state(S_CLOSED, "연결이 끊겼습니다 — " + reason(e));
            } finally {
                try { sock.close(); } catch (Throwable ig) {}
                // The field is cleared only if it still holds this socket, so a newer connection
                // set meanwhile is kept.
                if (socket == sock) socket = null;
            }
        }}, "dwbt-bt-read");
        readThread.setDaemon(true);
        readThread.start();
    }

    /** 한 줄 프레임을 보낸다. 성공 여부 반환. */
    public synchronized boolean send(String frame) {
        BluetoothSocket s = socket;
        // Returns false without a state change when nothing is connected.
        if (s == null || !s.isConnected()) return false;
        try {
            OutputStream out = s.getOutputStream();
            out.write(frame.getBytes(Protocol.UTF8));
            out.flush();
            return true;
        } catch (Throwable e) {
            // Any write failure tears the link down.
            state(S_CLOSED, "보내지 못했습니다 — " + reason(e));
            closeQuietly(false);
            return false;
        }
    }

    /** 예의 갖춘 종료: bye 를 보내고 닫는다. */
    public void close() {
        // Set first so errors caused by the teardown below are not reported as disconnects.
        closing = true;
        // 상대에게 떠난다고 알린다(있으면).
        BluetoothSocket s = socket;
        if (s != null) {
            try {
                byte[] by = BtFrame.bye("").getBytes(Protocol.UTF8);
                OutputStream out = s.getOutputStream();
                out.write(by);
                out.flush();
            } catch (Throwable ignored) {}
        }
        closeQuietly(false);
    }

    private void closeQuietly(boolean silent) {
        closing = true;
        gen++;
        BluetoothServerSocket srv = server;
        server = null;
        if (srv != null) { try { srv.close(); } catch (Throwable ignored) {} }
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
        Thread t = readThread;
        readThread = null;
        // closeQuietly can run on the read thread itself, after a bye or a failed send, so it
        // never interrupts the calling thread.
        if (t != null && t != Thread.currentThread()) {
            try { t.interrupt(); } catch (Throwable ignored) {}
        }
        Thread lt = listenThread;
        listenThread = null;
        if (lt != null && lt != Thread.currentThread()) {
            try { lt.interrupt(); } catch (Throwable ignored) {}
        }
    }

    // ── 보조 ──────────────────────────────────────────────────────────

    /** g 세대의 스레드가 아직 지금 연결의 것인가. close() 나 새 listen/connect 뒤에는 false. */
    private boolean current(int g) { return !closing && g == gen; }

    private void state(String s, String detail) {
        if (listener != null) {
            // Listener exceptions are swallowed so they cannot end the worker threads.
            try { listener.onState(s, detail); } catch (Throwable ignored) {}
        }
    }

    private static String reason(Throwable t) {
        if (t == null) return "알 수 없음";
        // A null message falls back to the class name. Only the first line is kept, and it is cut
        // to 90 characters, so a 120-character message becomes 90 characters plus "…".
        String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        int nl = m.indexOf('\n');
        // nl > 0, so a message starting with a newline is kept whole.
        if (nl > 0) m = m.substring(0, nl);
        if (m.length() > 90) m = m.substring(0, 90) + "…";
        return m;
    }

    /** 기기 한 대. label() 로 표시용 한 줄을 만든다. */
    public static final class Device {
        public final String name;
        public final String address;
        public final boolean bonded;
        Device(String n, String a, boolean b) { name = n; address = a; bonded = b; }

        /** 표시용 한 줄: 기기 이름 + 줄바꿈 + 주소. */
        public String label() {
            // A blank name shows a placeholder; the address is appended unchanged.
            String n = (name == null || name.trim().length() == 0) ? "(이름 없음)" : name.trim();
            return n + "\n" + address;
        }
    }
}
