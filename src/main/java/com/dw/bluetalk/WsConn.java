/*
 * Runs one WebSocket connection over an already-connected socket and its streams, framing outgoing
 * text and parsing incoming frames. A writer thread, started by the constructor, drains a bounded
 * queue fed by sendText. A reader thread, started by start(), parses frames, answers pings and
 * close frames, and hands complete text messages to the listener. Both threads and close() end in
 * closeInternal, which clears the shared open flag, closes the socket and fires onClosed once. The
 * static helpers read newline-terminated lines and query an optional UI-thread probe.
 */
package com.dw.bluetalk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WsConn {

    /**
     * Bounds pending outgoing messages; once 128 are waiting, sendText evicts the oldest to make
     * room.
     */
    private static final int QUEUE_MAX = 128;
    /**
     * Caps both a single incoming frame's payload and the reassembled size of a fragmented
     * message; larger input ends the connection.
     */
    private static final int MAX_MESSAGE = 1 << 20; // 1 MB

    public interface Listener {
        void onText(WsConn conn, String text);
        void onClosed(WsConn conn);
    }

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();
    private final LinkedBlockingQueue<String> outQueue =
            new LinkedBlockingQueue<String>(QUEUE_MAX);
    /**
     * Kept apart from open: open stops the loops, while this flag lets only the first
     * closeInternal call notify the listener.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false); // CAS: closed only once
    private volatile boolean open = true;

    /**
     * Holds the exception text of the last read or write failure, set by whichever thread failed.
     */
    public String lastError = "";
    /**
     * Read big-endian from the first two bytes of the peer's close frame; stays 0 if no close
     * frame arrived or its payload was shorter.
     */
    public int closeCode = 0;
    /**
     * Wall-clock millis of the last complete frame read, pings and pongs included.
     */
    public volatile long lastInboundAt = 0L;

    /**
     * Assign before start(), because text arriving while this is null is discarded.
     */
    public Listener listener;

    private Thread reader;
    private Thread writer;

    /**
     * The writer starts here, so sendText works at once, but nothing is read until start() is
     * called.
     */
    public WsConn(Socket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        startWriter();
    }

    public boolean isOpen() { return open; }

    public void start() {
        if (reader != null) return;
        Thread t = new Thread(new Runnable() { public void run() { readLoop(); } }, "dwbt-read");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    private void startWriter() {
        Thread t = new Thread(new Runnable() { public void run() { writeLoop(); } }, "dwbt-write");
        t.setDaemon(true);
        writer = t;
        t.start();
    }

    /**
     * Blocks on take(); closeInternal interrupts this thread to end it, and any send failure
     * closes the whole connection.
     */
    private void writeLoop() {
        while (open) {
            String msg;
            try {
                msg = outQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            if (msg == null || !open) break;
            try {
                sendFrame(1, msg.getBytes(Protocol.UTF8));
            } catch (Exception e) {
                lastError = e.toString();
                closeInternal();
                break;
            }
        }
    }

    /**
     * Returns false after close, and null is sent as an empty message. A full queue evicts its
     * oldest entry and retries once; the retry can still fail if another caller refills the queue
     * in between.
     */
    public boolean sendText(String text) {
        if (!open) return false;
        String t = (text == null) ? "" : text;
        if (outQueue.offer(t)) {
            return true;
        }
        // When the queue is full, the oldest message is dropped.
        outQueue.poll();
        return outQueue.offer(t);
    }

    /**
     * Each outgoing frame is a single FIN frame with the mask bit set and a fresh 4-byte mask, as
     * WebSocket requires of client frames. A length under 126 fits in the second byte (100 gives
     * 0xE4); up to 65535 it uses 126 plus two big-endian bytes (300 gives 0xFE 0x01 0x2C); beyond
     * that, 127 plus eight bytes.
     */
    private void sendFrame(int opcode, byte[] payload) throws IOException {
        if (!open) throw new IOException("closed");
        int len = payload.length;
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        hdr.write(0x80 | opcode);
        if (len < 126) {
            hdr.write(0x80 | len);
        } else if (len < 65536) {
            hdr.write(0x80 | 126);
            hdr.write((len >> 8) & 0xff);
            hdr.write(len & 0xff);
        } else {
            hdr.write(0x80 | 127);
            long l = len;
            for (int i = 7; i >= 0; i--) hdr.write((int) ((l >> (i * 8)) & 0xff));
        }
        byte[] mask = new byte[4];
        new Random().nextBytes(mask);
        // The lock keeps one frame's header, mask and payload together, since both the writer
        // thread and the reader thread (answering pings or close) call this method.
        synchronized (writeLock) {
            out.write(hdr.toByteArray());
            out.write(mask);
            byte[] masked = new byte[len];
            for (int i = 0; i < len; i++) {
                masked[i] = (byte) (payload[i] ^ mask[i & 3]);
            }
            out.write(masked);
            out.flush();
        }
    }

    /**
     * An early return (end of stream, oversize frame, read error) skips the closing handshake;
     * only a received close frame leads to replying with one. The finally block tears the
     * connection down in every case.
     */
    private void readLoop() {
        try {
            try {
                ByteArrayOutputStream msg = null;
                int msgOpcode = 0;
                byte[] head = new byte[8];
                while (open) {
                    if (!readFully(head, 2)) return;
                    boolean fin = (head[0] & 0x80) != 0;
                    int opcode = head[0] & 0x0f;
                    boolean masked = (head[1] & 0x80) != 0;
                    long len = head[1] & 0x7f;
                    if (len == 126) {
                        if (!readFully(head, 2)) return;
                        // For example, bytes 0x01 0x2C give 300.
                        len = ((head[0] & 0xff) << 8) | (head[1] & 0xff);
                    } else if (len == 127) {
                        if (!readFully(head, 8)) return;
                        len = 0;
                        for (int i = 0; i < 8; i++) {
                            len = (len << 8) | (head[i] & 0xff);
                        }
                    }
                    // A 64-bit length with its top bit set is negative here and is rejected along
                    // with anything over 1 MB.
                    if (len < 0 || len > MAX_MESSAGE) return;
                    byte[] mask = null;
                    if (masked) {
                        mask = new byte[4];
                        if (!readFully(mask, 4)) return;
                    }
                    byte[] data = new byte[(int) len];
                    if (len > 0 && !readFully(data, data.length)) return;
                    lastInboundAt = System.currentTimeMillis();
                    if (mask != null) {
                        for (int i = 0; i < data.length; i++) data[i] = (byte) (data[i] ^ mask[i & 3]);
                    }
                    // Records the status code and leaves the loop, which leads to the reply close
                    // frame below.
                    if (opcode == 8) {
                        if (data.length >= 2) {
                            closeCode = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                        }
                        break;
                    }
                    // A ping is answered at once with a pong echoing its payload; msg is left
                    // untouched because control frames may arrive between fragments.
                    if (opcode == 9) {
                        try { sendFrame(10, data); } catch (Exception ignored) {}
                        continue;
                    }
                    if (opcode == 10) continue;
                    // A new text or binary frame starts a fresh message, discarding any unfinished
                    // one.
                    if (opcode == 1 || opcode == 2) {
                        msg = new ByteArrayOutputStream();
                        msg.write(data, 0, data.length);
                        msgOpcode = opcode;
                    } else if (opcode == 0) {
                        // A continuation with no opening frame is treated as the start of a text
                        // message.
                        if (msg == null) { msg = new ByteArrayOutputStream(); msgOpcode = 1; }
                        // The sum is done in long so it cannot overflow int.
                        if ((long) msg.size() + data.length > MAX_MESSAGE) return;
                        msg.write(data, 0, data.length);
                    } else {
                        continue;
                    }
                    if (!fin) continue;
                    byte[] full = msg.toByteArray();
                    msg = null;
                    // Only text messages are delivered; binary messages are dropped.
                    if (msgOpcode == 1) {
                        Listener l = listener;
                        if (l != null) l.onText(this, new String(full, Protocol.UTF8));
                    }
                }
            } catch (Exception e) {
                lastError = e.toString();
                return;
            }
            // A close frame from the peer is answered with a close frame.
            try { sendFrame(8, new byte[0]); } catch (Exception ignored) {}
        } finally {
            closeInternal();
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; returns false at end of stream so
     * callers end the read loop quietly.
     */
    private boolean readFully(byte[] buf, int n) throws IOException {
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r <= 0) return false;
            off += r;
        }
        return true;
    }

    public void close() {
        closeInternal();
    }

    /**
     * The CAS makes onClosed fire only once. Closes the socket, clears the send queue and wakes
     * the writer thread.
     */
    private void closeInternal() {
        // open is cleared first so both loops stop at their next check; closing the socket
        // unblocks a reader waiting in read.
        open = false;
        boolean first = closed.compareAndSet(false, true);
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        outQueue.clear();
        Thread w = writer;
        // The writer is not interrupted when it is itself the thread closing after a send failure.
        if (w != null && w != Thread.currentThread()) writer.interrupt();
        if (first) {
            Listener l = listener;
            if (l != null) {
                try { l.onClosed(this); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Reads up to a newline and drops one trailing carriage return. Returns null only at end of
     * stream with nothing read; at end of stream, or once more than 16 KB gather without a
     * newline, the bytes so far are returned.
     */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                byte[] b = bos.toByteArray();
                int end = b.length;
                if (end > 0 && b[end - 1] == '\r') end--;
                return new String(b, 0, end, Protocol.UTF8);
            }
            bos.write(c);
            if (bos.size() > 16 * 1024) break;
        }
        if (bos.size() == 0) return null;
        return new String(bos.toByteArray(), Protocol.UTF8);
    }

    public static BufferedInputStream buffered(InputStream in) {
        return new BufferedInputStream(in, 16384);
    }

    public interface UiThreadProbe {
        boolean isUiThread();
    }
    public volatile static UiThreadProbe uiProbe;
    /**
     * Returns false when no probe is installed or the probe throws.
     */
    public static boolean onUiThread() {
        UiThreadProbe p = uiProbe;
        if (p == null) return false;
        try { return p.isUiThread(); } catch (Exception e) { return false; }
    }
}
