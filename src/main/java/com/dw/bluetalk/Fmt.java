package com.dw.bluetalk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 파일 이름·형식·시각 표시. */
public final class Fmt {
    private Fmt() {}

    private static final String[][] MIME = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"heic", "image/heic"},
            {"mp4", "video/mp4"}, {"mov", "video/quicktime"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
            {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"pdf", "application/pdf"}, {"txt", "text/plain"},
            {"zip", "application/zip"}, {"apk", "application/vnd.android.package-archive"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
    };

    /** 경로 구분자와 파일 시스템이 거부하는 문자를 '_' 로 바꾼 이름. 비면 "file". */
    public static String safeName(String name) {
        StringBuilder b = new StringBuilder();
        String s = name == null ? "" : name.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String out = b.toString().trim();
        while (out.startsWith(".")) out = out.substring(1);
        return out.length() == 0 ? "file" : out;
    }

    /** 확장자로 정한 MIME. 모르면 application/octet-stream. */
    public static String mimeOf(String fileName) {
        String n = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1) : "";
        for (String[] m : MIME) if (m[0].equals(ext)) return m[1];
        return "application/octet-stream";
    }

    /** 말풍선용 짧은 시각(예: 오후 3:05). */
    public static String time(long ms) {
        return new SimpleDateFormat("a h:mm", Locale.KOREA).format(new Date(ms));
    }
}
