package com.dw.bluetalk;

import java.util.ArrayList;
import java.util.List;

/**
 * 릴레이 서버 URL 리스트의 순수 규칙 — 추가/삭제/중복판정/정규화/유효성/표시/직렬화.
 * Android·UI 의존이 없어 JVM 단위 테스트가 가능하다(StickerPack/SearchPlan처럼).
 *
 * 규칙:
 *   normalize — trim → ws/wss를 http/https로 승격 → 스킴 없으면 https:// 자동부여
 *               → 끝의 '/' 전부 제거 → 대소문자/중복슬래시는 건드리지 않음(경로 보존)
 *   valid     — normalize 후 http/https만 허용, 호스트 필수, 경로의 공백·백슬래시·제어문자 거부,
 *               호스트는 [a-zA-Z0-9.\-:_\[\]]만(공백/괄호/따옴표 거부), 길이 10~200,
 *               '.' 또는 ':'가 반드시 있거나 localhost (점 없는 일반단어 오타 차단)
 *   merge     — 목록: 기본값 최상단 고정 → 예비 → 사용자지정, 정규화기준 중복은 먼저 나온 것만
 *   remove    — 내장 서버(기본값·예비)는 삭제 불가, 사용자지정은 삭제 가능
 *   persist   — '|' 구분 직렬화 문자열
 * 서버 실제 도달 가능성은 여기서 판정하지 않는다 —
 * 그래서 여기 valid는 "URL로서의 형태"만 본다.
 */
public final class ServerList {
    /** 등록 가능한 서버 개수 상한(기본 2 + 사용자 10) */
    public static final int MAX = 12;
    public static final int MAX_LEN = 200;

    private ServerList() {}

    /** 정규화 — trim, ws:// → http://, wss:// → https://, 스킴 없으면 https://, 끝의 / 제거(여러 개도) */
    public static String normalize(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.length() == 0) return "";
        String low = u.toLowerCase();
        if (low.startsWith("wss://")) u = "https://" + u.substring(6);
        else if (low.startsWith("ws://")) u = "http://" + u.substring(5);
        // Recomputed because u may have just changed scheme.
        low = u.toLowerCase();
        if (!low.startsWith("http://") && !low.startsWith("https://")) u = "https://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public static boolean isDefault(String url) {
        return normalize(url).equalsIgnoreCase(normalize(Protocol.DEFAULT_SERVER));
    }

    public static boolean isBackup(String url) {
        return normalize(url).equalsIgnoreCase(normalize(Protocol.BACKUP_SERVER));
    }

    public static boolean isBuiltin(String url) {
        return isDefault(url) || isBackup(url);
    }

    /** 내장 서버에 붙는 표시명 — 사용자 추가는 빈 값 */
    public static String name(String url) {
        if (isDefault(url)) return "Cloudflare (기본)";
        if (isBackup(url)) return "Render (예비)";
        return "";
    }

    /** URL로서의 형태만 검사(릴레이 응답 여부는 판정하지 않음) */
    public static boolean valid(String url) {
        String u = normalize(url);
        if (u.length() < 10 || u.length() > MAX_LEN) return false;
        int sep = u.indexOf("://");
        if (sep <= 0) return false;
        String scheme = u.substring(0, sep).toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        String rest = u.substring(sep + 3);
        if (rest.length() == 0) return false;
        int slash = rest.indexOf('/');
        String host = slash >= 0 ? rest.substring(0, slash) : rest;
        String path = slash >= 0 ? rest.substring(slash) : "";
        if (host.length() == 0) return false;
        // A trailing colon is a port separator with no port.
        if (host.startsWith(".") || host.endsWith(".") || host.endsWith(":")) return false;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == ':' || c == '[' || c == ']' || c == '_';
            if (!ok) return false; // 공백·괄호·따옴표 등 전부 거부
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c <= 0x20 || c == '\\') return false;
        }
        // 점/포트 없는 단순 단어(오타 가능성)는 거부 — localhost만 별도 허용
        if (host.indexOf('.') < 0 && host.indexOf(':') < 0 && !host.equalsIgnoreCase("localhost")) {
            return false;
        }
        return true;
    }

    /** 표시/기본 순서로 합치기: 기본값 → 예비 → 사용자 본래 순서(중복은 정규화 기준, 먼저 나온 것) */
    public static List<String> merge(List<String> userList) {
        List<String> out = new ArrayList<>();
        // Added without addTo, so the default is always index 0 and is never checked by valid or
        // MAX.
        out.add(normalize(Protocol.DEFAULT_SERVER)); // 기본값은 최상단 고정
        addTo(out, Protocol.BACKUP_SERVER);  // 예비
        if (userList != null) {
            // User entries equal to a built-in after normalization are dropped, as are invalid
            // ones and any beyond MAX.
            for (String s : userList) addTo(out, s);
        }
        return out;
    }

    /** 추가: 정규화·유효성 통과 시에만, 중복 아니면 말미 추가 */
    public static List<String> add(List<String> list, String url) {
        // Goes through merge, so the result is normalized with built-ins first, and the caller's
        // list is left unchanged.
        List<String> out = merge(list);
        addTo(out, url);
        return out;
    }

    /** 삭제: 내장 서버(기본값·예비)는 불가, 사용자 추가만 삭제 가능 */
    public static List<String> remove(List<String> list, String url) {
        List<String> out = merge(list);
        String n = normalize(url);
        if (isBuiltin(n)) return out;
        // Removes every case-insensitive match, walking backwards so removals don't shift indexes
        // not yet visited.
        for (int i = out.size() - 1; i >= 1; i--) { // 0번 기본값은 절대 안 지움
            if (out.get(i).equalsIgnoreCase(n)) out.remove(i);
        }
        return out;
    }

    /** 목록 표시용 라벨 — 긴 URL은 tail 줄임표로 자름 */
    public static String label(String url) {
        String u = normalize(url);
        // At most 44 characters: 43 kept plus the ellipsis.
        return u.length() <= 46 ? u : u.substring(0, 43) + "…";
    }

    /** 현재 선택값 표시문구 — "Cloudflare (기본) · https://…" / 사용자 추가는 URL만 */
    public static String display(String url) {
        String n = name(url);
        String l = label(url);
        return n.length() == 0 ? l : n + " · " + l;
    }

    /** 목록 안의 위치(정규화 비교), 없으면 -1 */
    public static int indexOf(List<String> list, String url) {
        String n = normalize(url);
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            // Both sides are normalized, so list entries need not be normalized already.
            if (normalize(list.get(i)).equalsIgnoreCase(n)) return i;
        }
        return -1;
    }

    /** 직렬화 — 기본값까지 포함해 '|' 구분 */
    public static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // Serialized through merge, so built-ins are always written first and invalid entries are
        // never persisted.
        for (String s : merge(list)) {
            if (sb.length() > 0) sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }

    /** 역직렬화 */
    public static List<String> split(String joined) {
        List<String> out = new ArrayList<>();
        if (joined == null) return out;
        // Entries are trimmed but not normalized or validated; merge applies those rules.
        for (String s : joined.split("\\|")) {
            if (s.trim().length() > 0) out.add(s.trim());
        }
        return out;
    }

    private static void addTo(List<String> list, String url) {
        String n = normalize(url);
        if (n.length() == 0) return;
        if (!valid(n)) return;
        if (indexOf(list, n) >= 0) return;
        // Checked after the duplicate test; once the list holds MAX entries, further URLs are
        // ignored silently.
        if (list.size() >= MAX) return;
        list.add(n);
    }
}
