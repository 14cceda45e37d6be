/*
 * Builds and reads the newline-ended JSON frames of the Bluetooth link. Each builder starts from
 * head, which sets "t" and, when it is not empty, "id". The builder adds its own keys and ends the
 * line with line. parse turns one line back into a BtFrame, filling absent keys with defaults.
 * Reader cuts the incoming byte stream at each newline byte and parses every complete line,
 * keeping the rest for the next read.
 */
package com.dw.bluetalk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 블루투스 프레임 하나 = JSON 한 줄 + "\n". 종류(t): hi, msg, file, part, fend, fok, fcancel, bye.
 * 파싱한 글 필드는 null 이 되지 않는다.
 */
public final class BtFrame {
    /**
     * Every text field starts as "", and parse fills each one through Json.str with a "" default.
     */
    public String type = "", id = "", nick = "", text = "", name = "", sha = "", data = "", err = "", why = "";
    /**
     * ts and size default to 0 when parse finds no such key.
     */
    public long ts, size;
    /**
     * seq is -1 after parse when a frame has no "seq".
     */
    public int seq;
    public boolean ok;

    /**
     * hi passes an empty id, so head writes no "id" key.
     */
    public static String hi(String nick, String version) {
        Map<String, Object> m = head("hi", "");
        m.put("nick", nick == null ? "" : nick);
        m.put("v", version == null ? "" : version);
        return line(m);
    }

    public static String msg(String id, String nick, String text, long ts) {
        Map<String, Object> m = head("msg", id);
        m.put("nick", nick == null ? "" : nick);
        m.put("text", text == null ? "" : text);
        m.put("ts", ts);
        return line(m);
    }

    public static String file(String id, String nick, String name, long size, String sha, long ts) {
        Map<String, Object> m = head("file", id);
        m.put("nick", nick == null ? "" : nick);
        m.put("name", name == null ? "" : name);
        m.put("size", size);
        m.put("sha", sha == null ? "" : sha);
        m.put("ts", ts);
        return line(m);
    }

    /**
     * data holds the Base64 text of one piece, as made by BtFile.b64.
     */
    public static String part(String id, int seq, String base64) {
        Map<String, Object> m = head("part", id);
        m.put("seq", seq);
        m.put("data", base64 == null ? "" : base64);
        return line(m);
    }

    public static String fend(String id, long size, String sha) {
        Map<String, Object> m = head("fend", id);
        m.put("size", size);
        m.put("sha", sha == null ? "" : sha);
        return line(m);
    }

    /**
     * ok is written as a JSON boolean. parse reads it back as true only when that boolean is true.
     */
    public static String fok(String id, boolean ok, String err) {
        Map<String, Object> m = head("fok", id);
        m.put("ok", ok);
        m.put("err", err == null ? "" : err);
        return line(m);
    }

    public static String bye(String why) {
        Map<String, Object> m = head("bye", "");
        m.put("why", why == null ? "" : why);
        return line(m);
    }

    private static Map<String, Object> head(String type, String id) {
        Map<String, Object> m = Json.newObject();
        m.put("t", type);
        // An empty or null id is left out, and parse then reads it back as "".
        if (id != null && id.length() > 0) m.put("id", id);
        return m;
    }

    private static String line(Map<String, Object> m) {
        // The trailing "\n" is the delimiter Reader splits on.
        return Json.stringify(m) + "\n";
    }

    /** 한 줄을 프레임으로. JSON 객체가 아니거나 종류가 없으면 null. */
    static BtFrame parse(String line) {
        // Returns null for input that is not a JSON object. A frame with an empty or missing "t"
        // is also dropped.
        Map<String, Object> m = Json.parseObject(line);
        if (m == null) return null;
        BtFrame f = new BtFrame();
        f.type = Json.str(m, "t", "");
        if (f.type.length() == 0) return null;
        f.id = Json.str(m, "id", "");
        f.nick = Json.str(m, "nick", "");
        f.text = Json.str(m, "text", "");
        f.name = Json.str(m, "name", "");
        f.sha = Json.str(m, "sha", "");
        f.data = Json.str(m, "data", "");
        f.err = Json.str(m, "err", "");
        f.why = Json.str(m, "why", "");
        f.ts = Json.lng(m, "ts", 0L);
        f.size = Json.lng(m, "size", 0L);
        f.seq = Json.integer(m, "seq", -1);
        // Only a real Boolean true counts, so a string "true" or a number gives false.
        f.ok = Boolean.TRUE.equals(m.get("ok"));
        return f;
    }

    /** 읽은 바이트를 모아 완성된 줄마다 프레임을 낸다. 한 줄(UTF-8 포함)이 여러 read 에 나뉘어 와도 된다. */
    public static final class Reader {
        /**
         * Holds the bytes of the line not yet ended, and is kept between feed calls.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /**
         * Only the first n bytes of buf are read. Splitting on the byte '\n' works for UTF-8,
         * because 0x0A never occurs inside a multi-byte sequence. Text is decoded only once the
         * whole line is collected, so a character split across two reads comes back whole. The
         * buffer is cleared after every newline, and lines that parse to null are dropped. feed
         * and reset are synchronized because both touch pending.
         */
        public synchronized List<BtFrame> feed(byte[] buf, int n) {
            List<BtFrame> out = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (buf[i] != '\n') { pending.write(buf[i]); continue; }
                BtFrame f = parse(new String(pending.toByteArray(), Protocol.UTF8));
                pending.reset();
                if (f != null) out.add(f);
            }
            return out;
        }

        /**
         * Drops any partial line collected so far.
         */
        public synchronized void reset() { pending.reset(); }
    }
}
