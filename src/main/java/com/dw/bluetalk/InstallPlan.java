/*
 * Pure string rules for installing an app update. They name the APK, pick its MIME type, build a
 * percent-encoded FileProvider content URI, decide which names in the updates directory may be
 * served, and decode requested names. They also map an open-mode string to a mode code and that
 * code to an install intent action. Every method is static and treats null input as an empty
 * string.
 */
package com.dw.bluetalk;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * APK 자기 업데이트의 순수 규칙(안드로이드 의존 없음).
 */
public final class InstallPlan {
    private InstallPlan() {}

    /** 업데이트 APK 를 두는 디렉터리 이름. */
    public static final String DIR = "updates";
    /** APK 의 MIME 형식. */
    public static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Fallback type that mimeFor returns for any name not ending in .apk.
     */
    public static final String OTHER_MIME = "application/octet-stream";
    /** 패키지 설치 액션. */
    public static final String ACTION_INSTALL = "android.intent.action.INSTALL_PACKAGE";
    /** 열기 모드: 읽기 전용. */
    public static final int MODE_READ = 0;

    /** FileProvider 계약 상수. */
    public static final String PACKAGE = "com.dw.bluetalk";
    public static final String AUTHORITY_SUFFIX = "fileprovider";
    public static final String AUTHORITY = PACKAGE + "." + AUTHORITY_SUFFIX;

    /** 보기 액션. */
    public static final String ACTION_VIEW = "android.intent.action.VIEW";

    /** 시도 횟수. */
    public static final int ATTEMPTS = 2;

    /** 파일 이름에 맞는 MIME — .apk 면 APK 형식, 아니면 octet-stream. */
    public static String mimeFor(String name) {
        // Trimmed and lower-cased with Locale.ROOT, so " Update.APK " still maps to the APK type
        // whatever the device locale.
        String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return s.endsWith(".apk") ? APK_MIME : OTHER_MIME;
    }

    /** 열기 모드 정규화 — 쓰기가 있는데 읽기가 없으면 쓰기 전용, 둘 다 있으면 읽기·쓰기, 그 외는 읽기. */
    public static int openMode(String mode) {
        String m = mode == null ? "" : mode.trim();
        // Null, blank and exactly "r" are read-only; otherwise only the presence of w and r
        // matters, so "rw" gives MODE_READ_WRITE, "w" or "wt" gives MODE_WRITE, and anything
        // without w stays MODE_READ.
        if (m.isEmpty() || "r".equals(m)) return MODE_READ;
        boolean write = m.indexOf('w') >= 0;
        boolean read = m.indexOf('r') >= 0;
        return write ? (read ? MODE_READ_WRITE : MODE_WRITE) : MODE_READ;
    }
    /** 열기 모드: 쓰기 전용. */
    public static final int MODE_WRITE = 2;
    /** 열기 모드: 읽기·쓰기. */
    public static final int MODE_READ_WRITE = 1;

    /** updates 디렉터리 안의, 경로 구분자나 ".." 가 없는 APK 파일 이름만 허용한다. */
    public static boolean serves(String dir, String name) {
        if (!DIR.equals(dir)) return false;
        if (name == null || name.isEmpty()) return false;
        // Rejecting separators and .. keeps a requested name inside the updates directory; the
        // extension check ignores case.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf("..") >= 0) return false;
        return name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    /** updates 디렉터리 파일의 FileProvider content URI. */
    public static String contentUri(String fileName) {
        String file = fileName == null ? "" : fileName;
        // Example: "dW_Bluetalk_v1.2.apk" passes through unchanged, while a space in a name
        // becomes %20.
        return "content://" + AUTHORITY + "/" + DIR + "/" + encode(file);
    }

    /** 퍼센트 디코드 — %XX 를 바이트로 되살린 뒤 UTF-8 로 해석한다. */
    public static String decodeName(String token) {
        if (token == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 0;
        while (i < token.length()) {
            char ch = token.charAt(i);
            // Decodes only when two characters follow the %; a % too near the end, or one whose
            // next two characters make parseInt throw, is kept as a literal.
            if (ch == '%' && i + 2 < token.length()) {
                try {
                    bos.write(Integer.parseInt(token.substring(i + 1, i + 3), 16));
                    i += 3;
                    continue;
                } catch (Throwable e) {
                    /* 잘못된 이스케이프는 리터럴로 다룬다(아래) */
                }
            }
            byte[] one;
            // Literals are re-encoded as UTF-8 into the same byte buffer as decoded escapes, so
            // multi-byte sequences spread over several escapes reassemble in the final decode.
            try { one = String.valueOf(ch).getBytes("UTF-8"); }
            catch (Throwable e) { one = new byte[]{(byte) ch}; }
            bos.write(one, 0, one.length);
            i++;
        }
        byte[] bytes = bos.toByteArray();
        try { return new String(bytes, "UTF-8"); }
        catch (Throwable e) { return new String(bytes); }
    }

    /** 표준 퍼센트 부호화 — 비예약 문자(영문·숫자·- _ . ~) 외의 UTF-8 바이트는 대문자 %XX 로 쓴다. */
    public static String encode(String s) {
        if (s == null) return "";
        byte[] bytes;
        try { bytes = s.getBytes("UTF-8"); } catch (Throwable e) { bytes = s.getBytes(); }
        StringBuilder sb = new StringBuilder(bytes.length + 8);
        for (byte b : bytes) {
            // Masked to 0–255 because Java bytes are signed; negative values would otherwise give
            // wrong hex digits.
            int c = b & 0xFF;
            boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~';
            if (unreserved) sb.append((char) c);
            else {
                sb.append('%');
                // Example: byte 0x2F becomes %2F, with forDigit's lower-case f upper-cased.
                sb.append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    /** dW_Bluetalk_v{버전}.apk — 버전이 없으면 dW_Bluetalk.apk. */
    public static String fileNameFor(String version) {
        String v = version == null ? "" : version.trim();
        // Example: "2.1" gives dW_Bluetalk_v2.1.apk; null or blank gives dW_Bluetalk.apk.
        return "dW_Bluetalk" + (v.isEmpty() ? "" : "_v" + v) + ".apk";
    }

    /** 열기 모드에 맞는 액션 — 읽기·쓰기는 VIEW, 쓰기 전용은 INSTALL_PACKAGE, 그 외는 null. */
    public static String installAction(int openMode) {
        // Takes a code from openMode; MODE_READ and any unknown value return null.
        if (openMode == MODE_READ_WRITE) return ACTION_VIEW;
        if (openMode == MODE_WRITE) return ACTION_INSTALL;
        return null;
    }
}
