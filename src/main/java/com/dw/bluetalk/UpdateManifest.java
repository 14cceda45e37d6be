/*
 * Reads a small, flat JSON manifest that describes the latest app build, using plain string
 * scanning instead of a JSON parser. bodyOf cuts the raw text down to its outermost braces. Each
 * public reader (valid, parse, sizeOf, md5Of) starts from that body and pulls single keys through
 * value, which intField, longField and strField wrap with defaults. parse builds an AppUpdate and
 * picks the download URL from "url", then "downloadUrl", then APK_BASE plus "apkName". The class
 * holds no state: every member is static and the constructor is private.
 */
package com.dw.bluetalk;

import java.util.Locale;

/**
 * Client-side parsing for the BlueTalk flat current-version manifest.
 *
 * <p>The manifest is a flat JSON object:
 * 
 * <pre>
 * {
 *   "app": "dW_Bluetalk",
 *   "versionCode": 7,
 *   "versionName": "v1.0.7 (7)",
 *   "notes": "",
 *   "size": 10878666,
 *   "md5": "3B722E1BB221AE00AFAFC4E55E127D61"
 * }
 * </pre>
 *
 * The download URL is read from "url", then "downloadUrl", then built from "apkName".
 */
public final class UpdateManifest {
    /**
     * manifestUrls lists this URL first, and ready returns false only when it is empty.
     */
    public static final String MANIFEST_URL = "https://updates.example/dW-series/apk/dW_Bluetalk_version.json";
    public static final String FALLBACK_MANIFEST_URL =
            "https://raw.githubusercontent.com/example-owner/dW-series/main/docs/apk/dW_Bluetalk_version.json";
    /**
     * The base ends with a slash, so apkUrlOf can append a bare file name directly.
     */
    public static final String APK_BASE = "https://updates.example/dW-series/apk/";

    private UpdateManifest() {}

    /** True unless the manifest URL was deliberately blanked. */
    public static boolean ready() {
        return !MANIFEST_URL.isEmpty();
    }

    /** Returns the primary manifest URL. */
    public static String manifestUrl() {
        return MANIFEST_URL;
    }

    /** Primary manifest first, then the fallback copy. */
    public static String[] manifestUrls() {
        return new String[] { MANIFEST_URL, FALLBACK_MANIFEST_URL };
    }

    /** Returns the public APK URL for a manifest file name, or "" when unknown. */
    public static String apkUrlOf(String apkName) {
        // Null and whitespace-only names both become "". So " app.apk " yields APK_BASE +
        // "app.apk", while " " yields "".
        final String file = apkName == null ? "" : apkName.trim();
        return file.isEmpty() ? "" : APK_BASE + file;
    }

    /** Extracts the text from the first '{' to the last '}', or null when there is none. */
    public static String bodyOf(String raw) {
        if (raw == null) return null;
        final String text = raw.trim();
        if (text.isEmpty()) return null;

        final int first = text.indexOf('{');
        final int last = text.lastIndexOf('}');
        // Requiring last > first also rejects text whose only '}' comes before its '{', such as "}
        // {".
        if (first < 0 || last <= first) return null;

        return text.substring(first, last + 1);
    }

    /** Cheap validation for a fetched version manifest. */
    public static boolean valid(String raw) {
        final String body = bodyOf(raw);
        if (body == null) return false;

        final String app = strField(body, "app", "");
        // A missing or empty "app" passes. A present one must name the app, either in ASCII
        // (case-insensitively) or in Korean, so "dW_Bluetalk" passes and "OtherApp" fails.
        if (!app.isEmpty()
                && !app.toLowerCase(Locale.ROOT).contains("bluetalk")
                && !app.contains("블루톡")) {
            return false;
        }

        // Either a positive versionCode or a non-empty versionName is enough, which is the same
        // rule parse applies.
        return intField(body, "versionCode", 0) > 0
                || !strField(body, "versionName", "").isEmpty();
    }

    /** Parses a manifest into an AppUpdate, or null when it is not a current-version payload. */
    public static AppUpdate parse(String raw) {
        final String body = bodyOf(raw);
        if (body == null) return null;

        final int code = intField(body, "versionCode", 0);
        final String name = strField(body, "versionName", "");
        if (code <= 0 && name.isEmpty()) return null;

        // The URL falls back through the three keys in order and stays "" when none of them is
        // present.
        String downloadUrl = strField(body, "url", "");
        if (downloadUrl.isEmpty()) downloadUrl = strField(body, "downloadUrl", "");
        if (downloadUrl.isEmpty()) {
            final String apkName = strField(body, "apkName", "");
            if (!apkName.isEmpty()) downloadUrl = apkUrlOf(apkName);
        }

        // A missing notes or md5 becomes "", and a missing size becomes 0.
        return AppUpdate.of(code, name, downloadUrl, strField(body, "notes", ""),
                longField(body, "size", 0L), strField(body, "md5", ""));
    }

    /** Advertised APK byte size, or 0. */
    public static long sizeOf(String raw) {
        final String body = bodyOf(raw);
        return body != null ? longField(body, "size", 0L) : 0L;
    }

    /** Optional APK MD5 hex digest, or empty when the manifest has none. */
    public static String md5Of(String raw) {
        final String body = bodyOf(raw);
        return body != null ? strField(body, "md5", "") : "";
    }

    /**
     * Keeps only the leading run of '-' and digits and stops at the first other character, so "7"
     * gives 7, "1.5" gives 1 and "abc" gives dflt. Runs that Integer.parseInt rejects, such as
     * "1-2" or an out-of-range "99999999999", also return dflt.
     */
    public static int intField(String json, String key, int dflt) {
        final String raw = value(json, key);
        if (raw == null) return dflt;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            final char c = raw.charAt(i);
            if (c == '-' || (c >= '0' && c <= '9')) sb.append(c);
            else break;
        }
        if (sb.length() == 0) return dflt;
        try { return Integer.parseInt(sb.toString()); } catch (Throwable ignored) { return dflt; }
    }

    /**
     * Works the same way as intField but parses a long, so byte sizes above the int range still
     * parse.
     */
    public static long longField(String json, String key, long dflt) {
        final String raw = value(json, key);
        if (raw == null) return dflt;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            final char c = raw.charAt(i);
            if (c == '-' || (c >= '0' && c <= '9')) sb.append(c);
            else break;
        }
        if (sb.length() == 0) return dflt;
        try { return Long.parseLong(sb.toString()); } catch (Throwable ignored) { return dflt; }
    }

    public static String strField(String json, String key, String dflt) {
        final String raw = value(json, key);
        return raw != null ? raw : dflt;
    }

    /**
     * Finds the first occurrence of the key in quotes, skips whitespace, requires a colon and
     * skips whitespace again. It then returns either the quoted string with escapes applied or the
     * bare token up to ',', '}' or a line break. It returns null when the key or the colon is
     * missing.
     */
    public static String value(String json, String key) {
        if (json == null || json.isEmpty() || key == null || key.isEmpty()) return null;
        final String quotedKey = "\"" + key + "\"";
        final int keyAt = json.indexOf(quotedKey);
        if (keyAt < 0) return null;

        int at = keyAt + quotedKey.length();
        while (at < json.length() && isSpace(json.charAt(at))) at++;
        if (at >= json.length() || json.charAt(at) != ':') return null;
        at++;
        while (at < json.length() && isSpace(json.charAt(at))) at++;
        if (at >= json.length()) return null;

        if (json.charAt(at) == '"') {
            final StringBuilder sb = new StringBuilder();
            for (int i = at + 1; i < json.length(); i++) {
                final char c = json.charAt(i);
                // Only \n, \t and \r are translated. Any other escaped character is kept as
                // itself, so \" yields a quote and \\ yields one backslash.
                if (c == '\\' && i + 1 < json.length()) {
                    final char next = json.charAt(i + 1);
                    if (next == 'n') sb.append('\n');
                    else if (next == 't') sb.append('\t');
                    else if (next == 'r') sb.append('\r');
                    else sb.append(next);
                    i++;
                } else if (c == '"') {
                    // If the closing quote never comes, the loop runs to the end and returns
                    // everything after the opening quote.
                    break;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        int end = at;
        while (end < json.length()) {
            final char c = json.charAt(end);
            if (c == ',' || c == '}' || c == '\n' || c == '\r') break;
            end++;
        }
        final String raw = json.substring(at, end).trim();
        // A bare token that is empty or the literal null counts as absent, so "size": null makes
        // longField return its default.
        return raw.isEmpty() || "null".equals(raw) ? null : raw;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }
}
