/*
 * Turns Google Drive share links into direct download URLs, checks whether a downloaded body is an
 * APK or a page, builds a file name that cannot hold path parts, and formats sizes and progress.
 * urls() builds on directUrl(), which uses driveId() and clean() to pull out the file id.
 * fileName() tries nameFromDisposition() first and passes every result through safeApkName().
 * confirmUrl() reads hidden form fields from a Drive warning page through inputValue() and
 * attrValue(). Every method is static and the class keeps no state.
 */
package com.dw.bluetalk;

import java.util.Locale;

/**
 * Helpers for downloading APK files, mostly from Google Drive links. All functions are free of
 * side effects.
 */
public final class ApkFile {

  /**
   * Shared by directUrl() and confirmUrl(), and used as a prefix to spot links that are already
   * direct.
   */
  public static final String DRIVE_DOWNLOAD = "https://drive.usercontent.google.com/download";

  public static final String MIME = "application/vnd.android.package-archive";

  private ApkFile() {}

  /** Turns a Drive link into a direct usercontent download url. Other urls pass unchanged. */
  public static String directUrl(String raw) {
    if (raw == null) return "";
    String value = raw.trim();
    if (value.isEmpty()) return "";
    String id = driveId(value);
    // Links with neither an "id=" query nor a "/file/d/" path come back trimmed but otherwise
    // unchanged.
    if (id.isEmpty()) return value;
    // A link that is already direct keeps its own query, including any uuid or confirm value.
    if (value.startsWith(DRIVE_DOWNLOAD)) return value;
    // For example, ".../file/d/AbC_1/view" yields the id AbC_1 and becomes
    // DRIVE_DOWNLOAD?id=AbC_1&export=download&confirm=t.
    return DRIVE_DOWNLOAD + "?id=" + id + "&export=download&confirm=t";
  }

  /** Usercontent url first, then the Drive uc url as a fallback. */
  public static String[] urls(String raw) {
    String first = directUrl(raw);
    if (first.isEmpty()) return new String[0];
    // Reading the id from the rewritten link finds it in its "id=" query.
    String id = driveId(first);
    if (id.isEmpty()) return new String[] {first};
    String uc = "https://drive.google.com/uc?export=download&id=" + id;
    if (uc.equals(first)) return new String[] {first};
    return new String[] {first, uc};
  }

  public static String driveId(String raw) {
    if (raw == null) return "";
    String value = raw.trim();
    // The query form is tried before the path form, and the value stops at the next '&'.
    int pos = value.indexOf("id=");
    if (pos >= 0) {
      value = value.substring(pos + 3);
      int amp = value.indexOf('&');
      return clean(amp >= 0 ? value.substring(0, amp) : value);
    }
    // In the path form, the id runs up to the next slash, so a trailing "/view" is dropped.
    pos = value.indexOf("/file/d/");
    if (pos >= 0) {
      value = value.substring(pos + "/file/d/".length());
      int slash = value.indexOf('/');
      return clean(slash >= 0 ? value.substring(0, slash) : value);
    }
    return "";
  }

  /**
   * Keeps only the leading run of letters, digits, '-' and '_', stopping at the first other
   * character. For example, "abc#x" becomes "abc", and a value that starts with '#' becomes empty.
   */
  private static String clean(String id) {
    if (id == null) return "";
    StringBuilder sb = new StringBuilder();
    String value = id.trim();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if ((ch >= '0' && ch <= '9')
          || (ch >= 'A' && ch <= 'Z')
          || (ch >= 'a' && ch <= 'z')
          || ch == '-'
          || ch == '_') {
        sb.append(ch);
      } else {
        break;
      }
    }
    return sb.toString();
  }

  /** Checks only the ZIP header of an apk; the contents are not verified. */
  public static boolean looksApk(byte[] data) {
    return data != null
        && data.length >= 4
        && data[0] == 'P'
        && data[1] == 'K'
        && data[2] == 3
        && data[3] == 4;
  }

  /** True when the response looks like a page or document instead of an apk. */
  public static boolean looksPage(String type, byte[] data) {
    // The content type is checked before the bytes, so an HTML type counts as a page even when the
    // body is empty.
    String lower = type == null ? "" : type.toLowerCase();
    if (lower.contains("text/html") || lower.contains("application/xhtml") || lower.contains("text/xml"))
      return true;
    if (data == null || data.length == 0) return false;
    // Leading whitespace is skipped, so a body that starts with "\n <html" still counts as a page.
    int pos = 0;
    while (pos < data.length
        && (data[pos] == ' ' || data[pos] == '\n' || data[pos] == '\r' || data[pos] == '\t'))
      pos++;
    if (pos < data.length && data[pos] == '<') return true;
    if (data.length >= 5
        && data[0] == '%'
        && data[1] == 'P'
        && data[2] == 'D'
        && data[3] == 'F') return true;
    return false;
  }

  /** Download file name. Prevents empty names and unsafe path components. */
  public static String fileName(String href, String disposition, String version) {
    // A server-supplied name is used only if it ends in .apk. Otherwise the name is a fixed base
    // plus "_v" and the trimmed version, so a version of " 1.2 " gives base_v1.2.apk.
    String candidate = nameFromDisposition(disposition);
    if (!candidate.isEmpty()) return safeApkName(candidate);
    String base = "dW_Bluetalk";
    if (version != null && !version.trim().isEmpty()) base += "_v" + version.trim();
    return safeApkName(base + ".apk");
  }

  public static String safeApkName(String raw) {
    String clean = raw == null ? "" : raw.trim();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < clean.length(); i++) {
      char ch = clean.charAt(i);
      // Path separators, reserved file-name characters and control characters become '_'. For
      // example, "../a.apk" turns into ".._a.apk", and stripping the leading dots then leaves
      // "_a.apk".
      if (ch == '/' || ch == '\\' || ch == ':' || ch == '*' || ch == '?'
          || ch == '"' || ch == '<' || ch == '>' || ch == '|'
          || ch < 0x20) {
        sb.append('_');
      } else {
        sb.append(ch);
      }
    }
    clean = sb.toString().trim();
    while (clean.startsWith(".")) clean = clean.substring(1);
    if (clean.isEmpty()) clean = "dW_Bluetalk";
    if (!clean.toLowerCase().endsWith(".apk")) clean += ".apk";
    // Names over 96 characters are cut to 92 and get ".apk" again, so the result is exactly 96
    // characters.
    if (clean.length() > 96) clean = clean.substring(0, 92) + ".apk";
    return clean;
  }

  public static String confirmUrl(String html) {
    // Builds a download URL from the id, confirm and uuid inputs of a Drive warning page. The id
    // is required, confirm falls back to "t", and uuid is added only when present.
    if (html == null || html.isEmpty()) return null;
    String id = inputValue(html, "id");
    if (id == null || id.isEmpty()) return null;
    String confirm = inputValue(html, "confirm");
    if (confirm == null || confirm.isEmpty()) confirm = "t";
    String uuid = inputValue(html, "uuid");
    String url = DRIVE_DOWNLOAD + "?id=" + id + "&export=download&confirm=" + confirm;
    if (uuid != null && !uuid.isEmpty()) url += "&uuid=" + uuid;
    return url;
  }

  public static String inputValue(String html, String name) {
    if (html == null || name == null || name.isEmpty()) return null;
    // Matches only a double-quoted name attribute.
    String marker = "name=\"" + name + "\"";
    int pos = html.indexOf(marker);
    if (pos < 0) return null;
    // Looks for value between the name marker and the end of the tag first. If value comes before
    // name, it backs up to the tag's '<' and scans the whole tag.
    int end = html.indexOf('>', pos);
    if (end < 0) end = html.length();
    String tag = html.substring(pos, end);
    String value = attrValue(tag, "value");
    if (value != null) return value;
    int begin = html.lastIndexOf('<', pos);
    if (begin < 0) return null;
    tag = html.substring(begin, end);
    return attrValue(tag, "value");
  }

  private static String attrValue(String tag, String name) {
    if (tag == null) return null;
    String marker = name + "=";
    int pos = tag.indexOf(marker);
    if (pos < 0) return null;
    pos += marker.length();
    if (pos >= tag.length()) return null;
    // A quoted value runs to the matching quote, and an unquoted one runs to whitespace or '>'.
    char quote = tag.charAt(pos);
    if (quote == '"' || quote == '\'') {
      int end = tag.indexOf(quote, pos + 1);
      return end > pos ? tag.substring(pos + 1, end) : null;
    }
    int end = pos;
    while (end < tag.length()
        && !Character.isWhitespace(tag.charAt(end))
        && tag.charAt(end) != '>') end++;
    return end > pos ? tag.substring(pos, end) : null;
  }

  public static boolean md5Matches(String expected, String actual) {
    // An empty expected hash disables the check. Otherwise both sides are trimmed and compared
    // without regard to case.
    if (expected == null || expected.trim().isEmpty()) return true;
    if (actual == null || actual.trim().isEmpty()) return false;
    return expected.trim().toLowerCase(Locale.ROOT)
        .equals(actual.trim().toLowerCase(Locale.ROOT));
  }

  public static String nameFromDisposition(String disposition) {
    if (disposition == null) return "";
    String marker = "filename=";
    int pos = disposition.toLowerCase().indexOf(marker);
    if (pos < 0) return "";
    String name = disposition.substring(pos + marker.length()).trim();
    // A quoted name ends at the closing quote, or at the end of the text if the quote is never
    // closed. An unquoted name ends at ';'.
    if (name.startsWith("\"")) {
      int end = name.indexOf('"', 1);
      name = end > 0 ? name.substring(1, end) : name.substring(1);
    } else {
      int semi = name.indexOf(';');
      if (semi >= 0) name = name.substring(0, semi);
    }
    name = name.trim();
    return name.toLowerCase().endsWith(".apk") ? name : "";
  }

  public static String sizeText(long bytes) {
    // For example, 1536 bytes gives "2KB" and 5242880 bytes gives "5.0MB".
    if (bytes < 1024) return bytes + "B";
    if (bytes < 1024L * 1024L) {
      return String.format(Locale.KOREA, "%.0fKB", bytes / 1024.0);
    }
    return String.format(Locale.KOREA, "%.1fMB", bytes / (1024.0 * 1024.0));
  }

  public static int percent(long done, long total) {
    // -1 means the total is unknown. Otherwise the result is clamped to 0..100, so 50 of 200 gives
    // 25.
    if (total <= 0) return -1;
    return (int) Math.max(0, Math.min(100, done * 100 / total));
  }

  public static boolean sizeMatches(long expected, long actual) {
    // An expected size of zero or less means no size was given, so any actual size matches.
    return expected <= 0 || expected == actual;
  }
}
