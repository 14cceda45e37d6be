package com.dw.bluetalk;

/** 다운로드/설치 진행 상태 문구. */
public final class DownloadProgress {

    public static final String NO_PROVIDER =
            "받은 파일을 설치 프로그램에 넘기지 못했습니다";
    public static final String NO_PERMISSION =
            "이 앱의 '출처를 알 수 없는 앱 설치'가 꺼져 있습니다";
    public static final String NO_INSTALLER =
            "이 기기에서 앱 설치 화면(패키지 설치 프로그램)을 찾지 못했습니다";

    private DownloadProgress() {}

    /** 내려받는 중 제목 — 항상 dW_Bluetalk로 시작한다. */
    public static String title(String appName) {
        // A null or blank name gives just the prefix and suffix, with no doubled space.
        String name = appName == null ? "" : appName.trim();
        return "dW_Bluetalk"
                + (name.isEmpty() ? "" : " " + name)
                + " 내려받는 중";
    }

    /** 백분율, 전체 크기를 모르면 상태 문구. */
    public static String percentText(
            int percent,
            long receivedBytes,
            long totalBytes) {
        // A percentage shows only when the total is known and percent is not negative. For
        // example, percent -1 with total 1000 falls through to the received-bytes text.
        if (totalBytes > 0 && percent >= 0) {
            return percent + "%";
        }
        if (receivedBytes > 0) {
            return "받는 중";
        }
        return "준비 중";
    }

    /** 받은 크기/전체 크기 — 전체 크기를 모르면 받은 크기만. */
    public static String sizeText(long receivedBytes, long totalBytes) {
        // Negative received counts are treated as 0.
        long got = Math.max(0L, receivedBytes);
        if (totalBytes > 0) {
            // The total is raised to at least got, so received never reads larger than total. For
            // example, got 1200 and total 1000 show 1200 for both.
            long total = Math.max(got, totalBytes);
            return ApkFile.sizeText(got) + " / "
                    + ApkFile.sizeText(total);
        }
        if (got > 0) {
            return ApkFile.sizeText(got) + " 받음";
        }
        return "";
    }

    /** 다운로드 폴더에 저장된 위치 문구. 위치가 없으면 빈 문자열. */
    public static String saved(String where) {
        String path = where == null ? "" : where.trim();
        if (path.isEmpty()) {
            return "";
        }
        return "다운로드 폴더에 저장: " + path;
    }

    /** 전송 완료 상태 줄(설치 제외). */
    public static String finished(long totalBytes, String savedWhere) {
        String savedLine = saved(savedWhere);
        // An unknown total (0 or less) drops the parenthesized size.
        String size = totalBytes > 0 ? ApkFile.sizeText(totalBytes) : "";
        StringBuilder out = new StringBuilder("다 받았습니다");
        if (!size.isEmpty()) {
            out.append(" (").append(size).append(')');
        }
        if (!savedLine.isEmpty()) {
            out.append(" · ").append(savedLine);
        }
        return out.toString();
    }

    /**
     * 다운로드 폴더에서 받은 파일을 찾아 설치하는 법 안내.
     * 파일명을 알 수 있으면 한 줄에 포함한다.
     */
    public static String fileHint(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        if (name.isEmpty()) {
            return "파일 관리자에서 [다운로드] 폴더를 열어 받은 파일을 누르면 설치할 수 있습니다.";
        }
        return "파일 관리자에서 [다운로드] 폴더를 열고 "
                + name + " 을 누르면 설치할 수 있습니다.";
    }
}
