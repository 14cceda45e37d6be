package com.dw.bluetalk;

/**
 * 연결 신호 등급의 순수 규칙 — ping RTT → 등급/문구/색.
 * Android 프레임워크 의존이 없어 JVM 단위 테스트가 가능하다(SearchPlan처럼).
 *
 * 등급 기준(ms): 150 미만 좋음, 400 이하 보통, 400 초과 약함.
 * rtt == 0 은 "아직 측정 전"(LEVEL_FAIR 취급), offline 은 릴레이 끊김이라
 * 측정값보다 우선해 항상 LEVEL_WEAK.
 */
public final class SignalPlan {
    public static final int LEVEL_GOOD = 0;
    public static final int LEVEL_FAIR = 1;
    public static final int LEVEL_WEAK = 2;

    /** 아직 한 번도 측정되지 않은 rtt */
    public static final int UNKNOWN = 0;

    public static final int GOOD_MS = 150;
    public static final int FAIR_MS = 400;

    // 파스텔 톤
    public static final int COLOR_GOOD = 0xFF7BE495; // 민트그린
    public static final int COLOR_FAIR = 0xFFFFD479; // 옐로
    public static final int COLOR_WEAK = 0xFFFF9C9C; // 파스텔 코랄

    private SignalPlan() {}

    public static int level(int rttMs) {
        return level(rttMs, false);
    }

    public static int level(int rttMs, boolean offline) {
        if (offline) return LEVEL_WEAK;
        // Zero and negative both mean not measured yet and show as fair, not good.
        if (rttMs <= UNKNOWN) return LEVEL_FAIR; // 측정 전
        if (rttMs < GOOD_MS) return LEVEL_GOOD;
        // Boundaries: 149 ms is good, 150 and 400 are fair, 401 is weak.
        if (rttMs <= FAIR_MS) return LEVEL_FAIR;
        return LEVEL_WEAK;
    }

    private static String word(int level) {
        // Any level other than good or weak reads as fair, so unexpected level values fall back to
        // the middle.
        return level == LEVEL_GOOD ? "좋음" : (level == LEVEL_WEAK ? "약함" : "보통");
    }

    public static String text(int rttMs) {
        return text(rttMs, false);
    }

    /** 신호 문구 — offline이면 측정값과 관계없이 '연결 불안정' 우선 */
    public static String text(int rttMs, boolean offline) {
        if (offline) return "신호 약함 · 연결 불안정";
        if (rttMs <= UNKNOWN) return "신호 확인 중";
        return "신호 " + word(level(rttMs)) + " (" + rttMs + "ms)";
    }

    /** 상태창 라벨 — ms 없는 등급 단어만 */
    public static String label(int level) {
        // Differs from word only for weak, which carries the signal prefix here.
        return level == LEVEL_GOOD ? "좋음" : (level == LEVEL_WEAK ? "신호 약함" : "보통");
    }

    public static int color(int level) {
        return level == LEVEL_GOOD ? COLOR_GOOD : (level == LEVEL_WEAK ? COLOR_WEAK : COLOR_FAIR);
    }

    /** 비정상 값(음수/쓰레기) 방어 — 상한 안의 양수만 통과 */
    public static int clean(int rttMs) {
        // Caps at 9999 so the ms text stays within four digits; non-positive input becomes
        // UNKNOWN.
        if (rttMs <= 0) return UNKNOWN;
        if (rttMs > 9999) return 9999;
        return rttMs;
    }
}
