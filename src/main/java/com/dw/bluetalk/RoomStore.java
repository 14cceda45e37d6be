package com.dw.bluetalk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 최근 방(방 이동)용 — 방 목록을 JSON으로 직렬화/역직렬화하고 합친다.
 *
 * 최대 개수(MAX)를 넘기면 목록 끝(가장 먼저 쓰인 쪽)부터 드롭합니다.
 */
public final class RoomStore {
    /**
     * The cap is applied only by merge; decode returns however many entries the stored JSON holds.
     */
    public static final int MAX = 8;

    public static final class Room {
        public String id = "";     // 방 코드
        public String nick = "";    // 그 방에서 쓰던 닉네임
        public String pass = "";    // 방 암호 (평문 저장)
        public long lastUsed = 0L;  // ms 타임스탬프
        public boolean hasPass() { return pass != null && pass.length() > 0; }
    }

    public static String encode(List<Room> rooms) {
        List<Object> arr = new ArrayList<>();
        for (Room r : rooms) {
            Map<String, Object> o = Json.newObject();
            o.put("id", r.id);
            o.put("nick", r.nick);
            // A null password is written as an empty string, so after decode hasPass reports no
            // password.
            o.put("pass", r.pass == null ? "" : r.pass);
            // Stored under the key "ts", which decode reads back into lastUsed.
            o.put("ts", r.lastUsed);
            arr.add(o);
        }
        Map<String, Object> root = Json.newObject();
        root.put("rooms", arr);
        return Json.stringify(root);
    }

    public static List<Room> decode(String json) {
        List<Room> rooms = new ArrayList<>();
        Map<String, Object> root = Json.parseObject(json);
        if (root == null) return rooms;
        Object arr = root.get("rooms");
        if (!(arr instanceof List)) return rooms;
        for (Object item : (List<?>) arr) {
            Map<String, Object> o = Msg.asMap(item);
            if (o == null) continue;
            Room r = new Room();
            r.id = Json.str(o, "id", "");
            r.nick = Json.str(o, "nick", "");
            r.pass = Json.str(o, "pass", "");
            r.lastUsed = Json.lng(o, "ts", 0L);
            // Entries with an empty or missing id are dropped; non-object items were already
            // skipped above.
            if (r.id.length() > 0) rooms.add(r);
        }
        return rooms;
    }

    /**
     * 새 항목을 맨 앞에 두고 기존 목록을 합친다(같은 id의 기존 항목은 빠짐 — 최신 닉/비번/시간 반영).
     * MAX개를 넘으면 목록 끝부터 드롭.
     */
    public static List<Room> merge(List<Room> existing, Room added) {
        List<Room> out = new ArrayList<>();
        out.add(added);
        for (Room r : existing) {
            // Drops only the old entry with the same id; duplicates already inside existing are
            // kept.
            if (r.id.equals(added.id)) continue;
            out.add(r);
        }
        while (out.size() > MAX) out.remove(out.size() - 1);
        return out;
    }
}
