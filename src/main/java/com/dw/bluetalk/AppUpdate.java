package com.dw.bluetalk;

/** Update information from the server. */
public final class AppUpdate {

  /** Number of note lines shown before the ellipsis. */
  public static final int MAX_LINES = 2;

  /** Maximum characters per note line. */
  public static final int MAX_LINE = 70;

  public final int code;

  public final String name;

  public final String url;

  public final String notes;

  /** Apk size in bytes. Zero means not specified. */
  public final long size;

  /** Apk md5 in hex. Empty when not specified. */
  public final String md5;

  private AppUpdate(
      int code, String name, String url, String notes, long size, String md5) {
    this.code = code;
    this.name = name == null ? "" : name;
    this.url = url == null ? "" : url;
    this.notes = notes == null ? "" : notes;
    this.size = size;
    this.md5 = md5 == null ? "" : md5;
  }

  public static AppUpdate of(int code, String name, String url, String notes) {
    return new AppUpdate(code, name, url, notes, 0, "");
  }

  public static AppUpdate of(
      int code, String name, String url, String notes, long size, String md5) {
    return new AppUpdate(code, name, url, notes, size, md5);
  }

  /** True if this is a newer version than the current version. */
  public boolean isNewer(int currentCode) {
    return code > currentCode;
  }

  /** True if the version code or the version name is newer than the current one. */
  public boolean isNewer(int currentCode, String currentName) {
    if (versionCode(code, name) > currentCode) return true;
    return compareNames(name, currentName) > 0;
  }

  private static int versionCode(int code, String name) {
    if (code > 0) return code;
    int[] p = versionParts(name);
    return p[0] * 10000 + p[1] * 100 + p[2];
  }

  public boolean hasUrl() {
    return url.trim().length() > 0;
  }

  /** True if the update is newer, not the skipped version and has a download link. */
  public boolean shouldShow(int currentCode, int skipCode) {
    if (!isNewer(currentCode)) return false;
    if (skipCode > 0 && skipCode == code) return false;
    return hasUrl();
  }

  /** Dialog title line. */
  public String title() {
    String raw = name.trim();
    return raw.isEmpty() ? ("v" + code) : ("v" + raw);
  }

  /** Major, minor and patch numbers; missing parts are zero. */
  public static int[] versionParts(String raw) {
    int[] out = new int[3];
    if (raw == null) return out;
    String left = raw.trim();
    if (left.startsWith("v") || left.startsWith("V")) left = left.substring(1);
    String[] chunks = left.split("\\.");
    for (int i = 0; i < 3 && i < chunks.length; i++) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < chunks[i].length(); j++) {
        char ch = chunks[i].charAt(j);
        if (ch >= '0' && ch <= '9') {
          sb.append(ch);
        } else {
          break;
        }
      }
      if (sb.length() == 0) continue;
      try {
        out[i] = Integer.parseInt(sb.toString());
      } catch (Throwable ignored) {
      }
    }
    return out;
  }

  /** Compares two version names part by part. */
  public static int compareNames(String left, String right) {
    int[] p = versionParts(left);
    int[] q = versionParts(right);
    for (int i = 0; i < p.length; i++) {
      if (p[i] != q[i]) return p[i] > q[i] ? 1 : -1;
    }
    return 0;
  }

  /** First two non-empty lines, with an ellipsis when more lines follow. */
  public static String shortNotes(String raw) {
    if (raw == null) return "";
    StringBuilder sb = new StringBuilder();
    int used = 0;
    boolean more = false;
    for (String part : raw.split("\\r?\\n")) {
      String line = part == null ? "" : part.trim();
      if (line.isEmpty()) continue;
      if (used >= MAX_LINES) {
        more = true;
        break;
      }
      if (used > 0) sb.append('\n');
      sb.append(clip(line));
      used++;
    }
    if (more) sb.append(" …");
    return sb.toString();
  }

  /** Cuts a line to at most MAX_LINE characters. */
  public static String clip(String raw) {
    if (raw == null) return "";
    String left = raw.trim();
    if (left.length() <= MAX_LINE) return left;
    return left.substring(0, MAX_LINE - 1).trim() + "…";
  }

  public static String latestTitle(String current) {
    String raw = current == null ? "" : current.trim();
    return raw.isEmpty() ? "최신 버전입니다" : ("최신 버전입니다 (" + raw + ")");
  }

  /** Message shown when no newer version exists. */
  public static String latestMessage(String current) {
    String raw = current == null ? "" : current.trim();
    String cur = raw.isEmpty() ? "지금 버전" : raw;
    return "지금이 가장 새 버전입니다.\n\n지금 버전 " + cur;
  }
}
