/*
 * Stores the saved room list as one encoded string under "list" in the private "rooms"
 * preferences, with RoomStore doing the encoding. Every change loads the whole list, modifies it
 * and saves it back.
 */
package com.dw.bluetalk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** 저장된 방 목록 영속. SharedPreferences "rooms"의 "list" 키에 보관. */
public final class RoomPrefs {
    private RoomPrefs() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("rooms", Context.MODE_PRIVATE);
    }

    public static List<RoomStore.Room> load(Context c) {
        return RoomStore.decode(p(c).getString("list", ""));
    }

    public static void save(Context c, List<RoomStore.Room> rooms) {
        p(c).edit().putString("list", RoomStore.encode(rooms)).apply();
    }

    /** 방 정보를 현재 시각으로 기록해 목록에 병합한다. */
    public static void remember(Context c, String id, String nick, String pass) {
        // A null pass is stored as "", and lastUsed is stamped with the current time before
        // merging.
        RoomStore.Room r = new RoomStore.Room();
        r.id = id;
        r.nick = nick;
        r.pass = pass == null ? "" : pass;
        r.lastUsed = System.currentTimeMillis();
        save(c, RoomStore.merge(load(c), r));
    }

    public static void forget(Context c, String id) {
        List<RoomStore.Room> cur = load(c);
        List<RoomStore.Room> out = new ArrayList<RoomStore.Room>();
        // Matching on id is exact and case-sensitive, and every entry with that id is removed.
        for (RoomStore.Room r : cur) if (!r.id.equals(id)) out.add(r);
        save(c, out);
    }

    /** 방별 비밀번호 일괄 삭제(목록 자체는 유지). */
    public static void forgetPasswords(Context c) {
        List<RoomStore.Room> cur = load(c);
        // Entries stay in the list; only their passwords are blanked.
        for (RoomStore.Room r : cur) r.pass = "";
        save(c, cur);
    }
}
