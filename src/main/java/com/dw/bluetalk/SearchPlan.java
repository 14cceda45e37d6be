package com.dw.bluetalk;

import java.util.ArrayList;
import java.util.List;

/**
 * 대화 내 검색의 순수 규칙 — 메시지 일치 판정, 전체 일치 인덱스, 카운터 문자열,
 * 순환 이동(다음/이전), 그리고 말풍선 안 부분 하이라이트 구간.
 * Android/UI 의존이 없어 JVM 단위 테스트가 가능하다.
 *
 * 일치 대상은 text/파일명/드라이브명. 대소문자 무시.
 */
public final class SearchPlan {
    private SearchPlan() {}

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    /** 메시지가 쿼리와 일치하는가(어느 필드든 부분 일치). */
    public static boolean matches(Msg m, String query) {
        // The query is trimmed but the fields are not, so " ab " matches "xaby".
        String q = norm(query).trim();
        if (q.length() == 0 || m == null) return false;
        if (m.text != null && norm(m.text).contains(q)) return true;
        if (m.file != null && m.file.name != null && norm(m.file.name).contains(q)) return true;
        if (m.drive != null && m.drive.name != null && norm(m.drive.name).contains(q)) return true;
        return false;
    }

    /** 전체 목록에서 일치 메시지 인덱스(목록 순서대로) — 점프 이동의 기준 */
    public static List<Integer> hits(List<Msg> messages, String query) {
        List<Integer> out = new ArrayList<>();
        // Null or blank queries give no hits without scanning; null entries in the list never
        // match.
        if (query == null || norm(query).trim().length() == 0 || messages == null) return out;
        for (int i = 0; i < messages.size(); i++) {
            if (matches(messages.get(i), query)) out.add(i);
        }
        return out;
    }

    /** 카운터 라벨 — 1-based "k/N", 0건이면 "0/0". 인덱스는 방어적으로 클램프 */
    public static String counter(int k, int total) {
        if (total <= 0) return "0/0";
        // Out-of-range k is clamped: counter(5, 3) gives "3/3", counter(-1, 3) gives "1/3".
        int idx = k < 0 ? 0 : (k >= total ? total - 1 : k);
        return (idx + 1) + "/" + total;
    }

    /** 다음 일치 인덱스(순환): forward=true 다음(끝→처음), false 이전(처음→끝). total<=0 → -1 */
    public static int step(int k, int total, boolean forward) {
        if (total <= 0) return -1;
        int next = forward ? k + 1 : k - 1;
        // A result past either end snaps to the opposite end: step(2, 3, true) is 0, step(0, 3,
        // false) is 2.
        if (next < 0) next = total - 1;
        if (next >= total) next = 0;
        return next;
    }

    /** 첫 일치(인덱스 0)부터 시작 — 일치 없음이면 -1 */
    public static int first(int total) {
        return total <= 0 ? -1 : 0;
    }

    /**
     * 하이라이트 구간 — 본문에서 쿼리가 등장하는 [시작, 끝) 모든 위치.
     * 대소문자 무시. 빈 쿼리/빈 본문 → 빈 리스트. 겹침은 없음(찾은 뒤 그 끝에서 이어감).
     */
    public static List<int[]> ranges(String text, String query) {
        List<int[]> out = new ArrayList<>();
        String hay = norm(text);
        String needle = norm(query).trim();
        if (needle.length() == 0) return out;
        int from = 0;
        while (from <= hay.length()) {
            int found = hay.indexOf(needle, from);
            if (found < 0) break;
            out.add(new int[] { found, found + needle.length() });
            // Resuming after the whole match keeps ranges disjoint: "aa" in "aaaa" yields [0,2)
            // and [2,4).
            from = found + needle.length();
        }
        return out;
    }
}
