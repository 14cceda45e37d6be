/*
 * Keeps the app's settings in one private SharedPreferences file named "settings", reading each
 * key with a fixed default and writing each change through edit().apply(). The current server and
 * the saved server list are kept apart, so adding or removing a list entry also has to update the
 * current server. A photo avatar is tied to the server and room it was obtained for, and it is
 * only used when the normalized current server and that room match. The file also holds the Drive
 * token and its PKCE sign-in state, the update schedule, generic flags, a share queue and a
 * sticker list.
 */
package com.dw.bluetalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** 영속 설정(서버/닉네임/다크/비번저장/프로필/드라이브/업데이트/스티커). */
public final class Prefs {
    /**
     * Every accessor goes through this one instance. apply() changes the in-memory copy at once,
     * so a getter called right after a setter already sees the new value.
     */
    private final SharedPreferences prefs;

    public Prefs(Context c) {
        prefs = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String server() {
        String s = prefs.getString("server", "");
        // A missing or blank value reads as DEFAULT_SERVER, and a stored value is trimmed on the
        // way out.
        return (s == null || s.trim().length() == 0) ? Protocol.DEFAULT_SERVER : s.trim();
    }
    public void setServer(String s) {
        String v = (s == null ? "" : s.trim());
        // Null or blank input is stored as DEFAULT_SERVER, so after this call the key never holds
        // a blank value.
        if (v.length() == 0) v = Protocol.DEFAULT_SERVER;
        prefs.edit().putString("server", v).apply();
    }

    /** 자주 쓰는 서버 목록. */
    public List<String> servers() {
        // The list is kept as one string under "servers" and is rebuilt through ServerList's split
        // and merge on every read.
        return ServerList.merge(ServerList.split(prefs.getString("servers", "")));
    }
    public void setServers(List<String> servers) {
        prefs.edit().putString("servers", ServerList.join(servers)).apply();
    }
    /** 추가하면서 현재 서버로도 바로 선택한다. */
    public void addServer(String server) {
        setServers(ServerList.add(servers(), server));
        // The current server is set to the normalized form, so it matches what ServerList.add put
        // into the list.
        setServer(ServerList.normalize(server));
    }
    /** 삭제한 서버가 현재 서버였다면 기본 서버로 되돌린다. */
    public void removeServer(String server) {
        setServers(ServerList.remove(servers(), server));
        // The comparison ignores case and uses the normalized form of the argument. server() never
        // returns blank, so this check always has something to compare.
        if (server().equalsIgnoreCase(ServerList.normalize(server))) {
            setServer(Protocol.DEFAULT_SERVER);
        }
    }

    /** 공유받아 저장해 둔 파일 경로. */
    public List<String> pendingShare() {
        return ServerList.split(prefs.getString("sharePending", ""));
    }
    /** 중복 없이 큐에 추가하고 최근 20개만 보존한다. */
    public void addPendingShare(List<String> urls) {
        // Null or empty input returns without writing anything.
        if (urls == null || urls.isEmpty()) return;
        List<String> out = pendingShare();
        for (String u : urls) {
            String v = u == null ? "" : u.trim();
            // Entries are trimmed and blanks are skipped. contains() drops duplicates both against
            // the queue and within this batch, e.g. queue [a] plus [" a ", "b", "b"] gives [a, b].
            if (v.length() > 0 && !out.contains(v)) out.add(v);
        }
        while (out.size() > 20) out.remove(0);
        prefs.edit().putString("sharePending", TextUtils.join("|", out)).apply();
    }
    /** 대기 중인 파일 경로를 읽은 뒤 비운다. */
    public List<String> takePendingShare() {
        List<String> out = pendingShare();
        // The queue is emptied after it is read, so each stored path is handed out by only one
        // take call.
        prefs.edit().putString("sharePending", "").apply();
        return out;
    }

    public String nick() { return prefs.getString("nick", ""); }
    /**
     * Null is stored as "" and other names are trimmed.
     */
    public void setNick(String n) { prefs.edit().putString("nick", n == null ? "" : n.trim()).apply(); }

    public boolean dark() { return prefs.getBoolean("dark", false); }
    public void setDark(boolean v) { prefs.edit().putBoolean("dark", v).apply(); }

    /**
     * When the key has never been written, this defaults to true.
     */
    public boolean savePass() { return prefs.getBoolean("savePass", true); }
    public void setSavePass(boolean v) { prefs.edit().putBoolean("savePass", v).apply(); }

    // ── 내 프로필 ───────────────────────────────────────────────
    public String avatarMode() { return prefs.getString("avatarMode", "color"); }
    public boolean usesPhoto() { return "photo".equals(avatarMode()); }
    public void setAvatarMode(String v) {
        // Only the exact value "photo" selects photo mode; anything else, null included, is stored
        // as "color".
        prefs.edit().putString("avatarMode", "photo".equals(v) ? "photo" : "color").apply();
    }

    /**
     * The default is 0. Out-of-range indices are later turned into "c0" by Profile.colorAvatar.
     */
    public int avatarColor() { return prefs.getInt("avatarColor", 0); }
    public void setAvatarColor(int v) { prefs.edit().putInt("avatarColor", v).apply(); }

    public String avatarPath() { return prefs.getString("avatarPath", ""); }
    public void setAvatarPath(String v) { prefs.edit().putString("avatarPath", v == null ? "" : v).apply(); }

    /** 사진 ID와 그 ID를 받은 서버/방을 함께 저장한다. */
    public String avatarId() { return prefs.getString("avatarId", ""); }
    public String avatarIdServer() { return prefs.getString("avatarIdServer", ""); }
    /**
     * All three keys go into one editor and are applied together. Only the room is trimmed; null
     * values become "".
     */
    public void setAvatarId(String id, String server, String room) {
        prefs.edit().putString("avatarId", id == null ? "" : id)
                .putString("avatarIdServer", server == null ? "" : server)
                .putString("avatarIdRoom", room == null ? "" : room.trim()).apply();
    }
    /** 사진 ID를 받은 방. */
    public String avatarIdRoom() { return prefs.getString("avatarIdRoom", ""); }
    public String avatarName(String room) {
        if (!usesPhoto()) return Profile.colorAvatar(avatarColor());
        String id = avatarId();
        // In color mode this gives "c"+index. In photo mode it gives "a"+id only for a valid ID
        // obtained for this room and the current server; otherwise it gives "", unlike myAvatar,
        // which falls back to the color.
        return Profile.isPhotoId(id) && avatarUploadedFor(room) ? "a" + id : "";
    }
    public boolean avatarUploadedFor(String room) {
        if (!Profile.isPhotoId(avatarId())) return false;
        String currentServer = Protocol.httpBase(server());
        if (!Protocol.httpBase(avatarIdServer()).equalsIgnoreCase(currentServer)) return false;
        String current = room == null ? "" : room.trim();
        // The room is compared after trimming, and the comparison is case-sensitive.
        return avatarIdRoom().trim().equals(current);
    }
    /** 사진 ID를 받은 방 기준의 아바타 이름. */
    public String avatarName() {
        // The room passed in is the stored one, so in photo mode the result depends only on the
        // photo ID being valid and the server check.
        return avatarName(avatarIdRoom());
    }
    public String myAvatar() {
        if (usesPhoto()) {
            String id = avatarId();
            // The photo code is used only when the photo passes the same server and room check as
            // avatarName(). Any other case falls back to the color code.
            if (Profile.isPhotoId(id) && avatarUploadedFor(avatarIdRoom())) return "a" + id;
            return Profile.colorAvatar(avatarColor());
        }
        return Profile.colorAvatar(avatarColor());
    }

    // ── Google Drive 토큰 ──────────────────────────────────────
    public String driveAccess() { return prefs.getString("driveAccess", ""); }
    public String driveRefresh() { return prefs.getString("driveRefresh", ""); }
    public long driveExpiresAt() { return prefs.getLong("driveExpiresAt", 0); }
    public String driveEmail() { return prefs.getString("driveEmail", ""); }
    public void setDriveToken(String access, String refresh, long expiresAt, String email) {
        // The access token and expiry are always overwritten, with a null access token stored as
        // "".
        SharedPreferences.Editor e = prefs.edit()
                .putString("driveAccess", access == null ? "" : access)
                .putLong("driveExpiresAt", expiresAt);
        // A null or empty refresh token keeps the one saved earlier.
        if (refresh != null && refresh.length() > 0) e.putString("driveRefresh", refresh);
        // The email changes only when it is non-null, so passing "" clears it but passing null
        // leaves it as it was.
        if (email != null) e.putString("driveEmail", email);
        e.apply();
    }
    public void clearDrive() {
        // All eight Drive keys, the PKCE verifier, state, pending code and redirect included, are
        // blanked in one edit.
        prefs.edit().putString("driveAccess", "").putString("driveRefresh", "")
                .putLong("driveExpiresAt", 0).putString("driveEmail", "")
                .putString("driveVerifier", "").putString("driveState", "")
                .putString("drivePendingCode", "").putString("driveRedirect", "").apply();
    }
    /** PKCE 인증 상태(verifier/state). */
    public String driveVerifier() { return prefs.getString("driveVerifier", ""); }
    public void setDriveVerifier(String value) {
        prefs.edit().putString("driveVerifier", value == null ? "" : value).apply();
    }
    public String driveState() { return prefs.getString("driveState", ""); }
    public void setDriveState(String value) {
        prefs.edit().putString("driveState", value == null ? "" : value).apply();
    }
    /** 인증에 사용한 redirectUri. */
    public String driveRedirect() { return prefs.getString("driveRedirect", ""); }
    public void setDriveRedirect(String value) {
        prefs.edit().putString("driveRedirect", value == null ? "" : value).apply();
    }
    /** 토큰 교환을 기다리는 인증 code. */
    public String drivePendingCode() { return prefs.getString("drivePendingCode", ""); }
    public void setDrivePendingCode(String value) {
        prefs.edit().putString("drivePendingCode", value == null ? "" : value).apply();
    }

    // ── 마지막 업데이트 확인 시각 ────────────────────────────────
    public long lastCheck() { return prefs.getLong("updateLastCheck", 0); }
    public void setLastCheck(long v) { prefs.edit().putLong("updateLastCheck", v).apply(); }

    // ── 자동 업데이트 주기(AutoUpdatePlan.LABELS 인덱스, 기본 0) ─
    public int updateInterval() {
        int v = prefs.getInt("updateInterval", 0);
        // A stored value outside 0..LABELS.length-1, e.g. -1, reads as 0.
        return (v >= 0 && v < AutoUpdatePlan.LABELS.length) ? v : 0;
    }
    public void setUpdateInterval(int v) {
        // Out-of-range input is stored as 0, the same way the getter reads it.
        prefs.edit().putInt("updateInterval",
                (v < 0 || v >= AutoUpdatePlan.LABELS.length) ? 0 : v).apply();
    }

    // ── 건너뛸 업데이트 버전 코드 ────────────────────────────────
    public int skipVersion() { return prefs.getInt("updateSkipVersion", 0); }
    public void setSkipVersion(int v) { prefs.edit().putInt("updateSkipVersion", v).apply(); }

    // ── 일반 불리언 플래그 ───────────────────────────────────────
    public boolean flag(String key) { return prefs.getBoolean(key, false); }
    public void setFlag(String key, boolean v) { prefs.edit().putBoolean(key, v).apply(); }

    // ── 내 스티커 목록('|' 구분) ─────────────────────────────────
    public List<String> myStickers() {
        ArrayList<String> out = new ArrayList<String>();
        String s = prefs.getString("myStickers", "");
        if (s == null) return out;
        // The split is on a literal '|'. Blank pieces are dropped, but kept pieces are not
        // trimmed, e.g. "x||y " gives ["x", "y "].
        for (String t : s.split("\\|")) if (t.trim().length() > 0) out.add(t);
        return out;
    }
    public void setMyStickers(List<String> codes) {
        StringBuilder b = new StringBuilder();
        // A null list stores an empty string, and entries are joined with '|' between them.
        if (codes != null) for (String c : codes) {
            if (b.length() > 0) b.append('|');
            b.append(c);
        }
        prefs.edit().putString("myStickers", b.toString()).apply();
    }
}
