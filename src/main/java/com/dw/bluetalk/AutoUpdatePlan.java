package com.dw.bluetalk;

/** Rules for when automatic update checks run and are announced. */
public final class AutoUpdatePlan {

  public static final int PRESET_ON_START = 0;

  public static final int PRESET_1H = 1;

  public static final int PRESET_6H = 2;

  public static final int PRESET_24H = 3;

  public static final int PRESET_OFF = 4;

  public static final long GAP_MS = 10 * 60_000L;

  private static final long MINUTE = 60_000L;
  private static final long HOUR = 60 * MINUTE;

  public static final String[] LABELS = {
    "앱을 열 때만",
    "1시간마다",
    "6시간마다",
    "하루 1번",
    "확인 안 함",
  };

  /** Longer description for each preset. */
  public static final String[] DETAILS = {
    "앱을 열 때 한 번만 새 버전을 살핍니다. (기본)",
    "1시간마다 새 버전을 살핍니다.",
    "6시간마다 새 버전을 살핍니다.",
    "하루에 한 번만 새 버전을 살핍니다.",
    "자동으로 확인하지 않습니다. [업데이트 확인]을 누를 때만 봅니다.",
  };

  private AutoUpdatePlan() {}

  public static String label(int preset) {
    return LABELS[normalize(preset)];
  }

  public static String detail(int preset) {
    return DETAILS[normalize(preset)];
  }

  public static int normalize(int preset) {
    return preset < 0 || preset >= LABELS.length ? PRESET_ON_START : preset;
  }

  public static boolean enabled(int preset) {
    return normalize(preset) != PRESET_OFF;
  }

  /** Interval between periodic checks; 0 when the preset has none. */
  public static long gapMs(int preset) {
    switch (normalize(preset)) {
      case PRESET_1H:
        return HOUR;
      case PRESET_6H:
        return 6 * HOUR;
      case PRESET_24H:
        return 24 * HOUR;
      case PRESET_ON_START:
      case PRESET_OFF:
      default:
        return 0;
    }
  }

  /** True if the preset checks on a fixed interval. */
  public static boolean periodic(int preset) {
    return gapMs(preset) > 0;
  }

  /**
   * True when a check is due for the preset. A missing last time or a clock that went backwards
   * counts as due.
   */
  public static boolean due(long lastAt, long now, int preset) {
    if (!enabled(preset)) return false;
    long gap = gapMs(preset);
    return lastAt <= 0
        || now < lastAt
        || gap > 0 && now - lastAt >= gap;
  }

  /** Records forced checks and checks without a summary. */
  public static boolean shouldRecord(boolean force, String summary) {
    return force || summary == null || summary.trim().isEmpty();
  }

  /**
   * True if the latest version should be announced: newer than the current and the installed
   * version, and not the skipped one.
   */
  public static boolean announce(int latest, int current, int skip, int installed) {
    if (latest <= 0 || latest <= current) return false;
    if (skip > 0 && skip == latest) return false;
    return latest > installed;
  }

  /** True when at least GAP_MS has passed since the last check. */
  public static boolean due(long lastAt, long now) {
    if (lastAt <= 0) return true;
    if (now < lastAt) return true;
    return now - lastAt >= GAP_MS;
  }
}
