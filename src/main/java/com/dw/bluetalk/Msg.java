package com.dw.bluetalk;

import java.util.Map;

/** 대화 메시지 하나. file/drive 는 없으면 null. */
public final class Msg {
    /** 릴레이에 올린 첨부. */
    public static final class Attach {
        public String id = "", name = "", mime = "";
        public long size;
    }

    /** 구글 드라이브 링크로 보낸 큰 파일. */
    public static final class Drive {
        public String name = "", url = "";
        public long size;
    }

    public String id = "", cid = "", nick = "", av = "", text = "";
    public long ts;
    public boolean mine;
    public Attach file;
    public Drive drive;

    /** {"t":"msg"} 패킷에서 만든다. id 가 없으면 null. */
    public static Msg from(Map<String, Object> p, String myCid) {
        if (p == null) return null;
        Msg m = new Msg();
        m.id = Json.str(p, "id", "");
        if (m.id.length() == 0) return null;
        m.cid = Json.str(p, "cid", "");
        m.nick = Json.str(p, "nick", "");
        m.av = Json.str(p, "av", "");
        m.text = Json.str(p, "text", "");
        m.ts = Json.lng(p, "ts", 0L);
        m.mine = m.cid.length() > 0 && m.cid.equals(myCid);
        Map<String, Object> f = asMap(p.get("file"));
        if (f != null) {
            m.file = new Attach();
            m.file.id = Json.str(f, "id", "");
            m.file.name = Json.str(f, "name", "file");
            m.file.size = Json.lng(f, "size", 0L);
            m.file.mime = Json.str(f, "mime", "");
        }
        Map<String, Object> d = asMap(p.get("drive"));
        if (d != null) {
            m.drive = new Drive();
            m.drive.name = Json.str(d, "name", "file");
            m.drive.url = Json.str(d, "url", "");
            m.drive.size = Json.lng(d, "size", 0L);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }
}
