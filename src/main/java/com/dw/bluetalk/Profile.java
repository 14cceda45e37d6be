/*
 * Builds and parses avatar codes: "c" plus a digit picks one of eight palette colors, and "a" plus
 * a 24-character lowercase hex photo ID names a photo. Validation is strict on length, prefix and
 * character set, so malformed codes parse as "no color" or "not a photo". Helpers also give a
 * fallback initial, a nick-based color and a short Korean description.
 */
package com.dw.bluetalk;

/** 프로필 아바타 코드(색 "c0"~"c7", 사진 "a"+사진 ID). */
public final class Profile {
    private Profile() {}

    /**
     * There are eight ARGB colors, matching the digits 0 to 7 that colorIndex accepts.
     */
    public static final int[] COLORS = {
            0xFF1565C0, 0xFF12B5A4, 0xFF7E57C2, 0xFFEF6C00,
            0xFF2E7D32, 0xFFC2185B, 0xFF00838F, 0xFF5D4037
    };
    public static final int PHOTO_SIZE = 192;
    /** 사진 ID 길이(소문자 hex). */
    public static final int PHOTO_ID_LEN = 24;

    public static String colorAvatar(int idx) {
        // Out-of-range indices become 0, e.g. colorAvatar(9) gives "c0".
        if (idx < 0 || idx >= COLORS.length) idx = 0;
        return "c" + idx;
    }

    public static int colorIndex(String av) {
        // Only exactly two characters are accepted, so "c8" and "c10" both give -1.
        if (av != null && av.length() == 2 && av.charAt(0) == 'c') {
            char n = av.charAt(1);
            if (n >= '0' && n <= '7') return n - '0';
        }
        return -1;
    }

    public static String photoAvatar(String photoId) {
        return isPhotoId(photoId) ? "a" + photoId : "";
    }

    public static boolean isPhoto(String av) {
        // Valid codes are 25 characters long: 'a' followed by a valid photo ID.
        return av != null && av.length() == PHOTO_ID_LEN + 1 && av.charAt(0) == 'a'
                && isPhotoId(av.substring(1));
    }

    public static String photoId(String av) { return isPhoto(av) ? av.substring(1) : ""; }

    public static boolean isPhotoId(String id) {
        if (id == null || id.length() != PHOTO_ID_LEN) return false;
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            // Only lowercase hex passes, so an ID with 'A' to 'F' is rejected.
            boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
            if (!hex) return false;
        }
        return true;
    }

    public static Integer colorOf(String av) {
        int i = colorIndex(av);
        // A non-color code gives null rather than a default color.
        return i < 0 ? null : COLORS[i];
    }

    public static String initial(String nick) {
        if (nick == null) return "?";
        nick = nick.trim();
        return nick.length() == 0 ? "?" : nick.substring(0, 1);
    }

    public static int colorForNick(String nick) {
        // The same nick always maps to the same palette entry. Null maps to the first color.
        int h = nick == null ? 0 : Math.abs(nick.hashCode());
        return COLORS[h % COLORS.length];
    }

    public static String describe(String av, String nick) {
        // Photo codes are checked first, then color codes. Anything else falls back to the nick's
        // initial.
        if (isPhoto(av)) return "프로필 사진";
        int i = colorIndex(av);
        if (i >= 0) return "기본 색 " + (i + 1) + "번";
        return "기본 (" + initial(nick) + ")";
    }
}
