package com.dw.bluetalk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** 구글 로그인(PKCE)과 드라이브 요청의 순수 규칙. 입출력은 DriveAuth/DriveUpload 가 맡는다. */
public final class DrivePlan {
    /** DriveUpload 에 넘기는 드라이브 API 주소. */
    public static final String API = "https://www.googleapis.com";
    public static final String AUTH = "https://accounts.google.com/o/oauth2/v2/auth";
    /** 이 앱의 OAuth 클라이언트(설치형 앱, PKCE). */
    public static final String CLIENT_ID = "dw-bluetalk.apps.googleusercontent.com";
    public static final String SCOPE = "https://www.googleapis.com/auth/drive.file email";
    public static final String FOLDER = "dW_Bluetalk";
    /** DriveUpload 의 8 MiB 버퍼. */
    public static final int CHUNK = 8388608;

    private static final SecureRandom RANDOM = new SecureRandom();

    private DrivePlan() {}

    private static String b64url(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b64url(b);
    }

    public static String newVerifier() { return random(32); }

    public static String newState() { return random(16); }

    /** S256: base64url(SHA-256(verifier)), 패딩 없음. */
    public static String challenge(String verifier) {
        try {
            return b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(Protocol.UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String loopbackRedirect(int port) { return "http://127.0.0.1:" + port; }

    public static String authUrl(String redirect, String state, String challenge) {
        return AUTH + "?client_id=" + Protocol.enc(CLIENT_ID) + "&redirect_uri=" + Protocol.enc(redirect)
                + "&response_type=code&scope=" + Protocol.enc(SCOPE) + "&code_challenge=" + Protocol.enc(challenge)
                + "&code_challenge_method=S256&state=" + Protocol.enc(state) + "&access_type=offline&prompt=consent";
    }

    public static String tokenBody(String code, String verifier, String redirect) {
        return "client_id=" + Protocol.enc(CLIENT_ID) + "&code=" + Protocol.enc(code)
                + "&code_verifier=" + Protocol.enc(verifier) + "&grant_type=authorization_code"
                + "&redirect_uri=" + Protocol.enc(redirect);
    }

    public static String refreshBody(String refresh) {
        return "client_id=" + Protocol.enc(CLIENT_ID) + "&grant_type=refresh_token&refresh_token=" + Protocol.enc(refresh);
    }

    /** 만료 1분 전부터 만료로 본다. */
    public static boolean expired(long expiresAt, long now) { return now >= expiresAt - 60_000L; }

    public static String folderQuery() {
        return "/drive/v3/files?q=" + Protocol.enc("name='" + FOLDER
                + "' and mimeType='application/vnd.google-apps.folder' and trashed=false") + "&fields=files(id,name)";
    }

    /** JSON 문자열 안에 넣을 수 있게 이스케이프한다. */
    public static String esc(String s) {
        StringBuilder b = new StringBuilder();
        String v = s == null ? "" : s;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    public static String initUrl() {
        return "/upload/drive/v3/files?uploadType=resumable&fields=id,name,webViewLink,webContentLink";
    }

    public static String initBody(String name, String mime, String folderId) {
        StringBuilder b = new StringBuilder("{\"name\":\"").append(esc(name)).append('"');
        if (mime != null && mime.length() > 0) b.append(",\"mimeType\":\"").append(esc(mime)).append('"');
        if (folderId != null && folderId.length() > 0) b.append(",\"parents\":[\"").append(esc(folderId)).append("\"]");
        return b.append('}').toString();
    }

    /** offset 부터 보낼 조각의 마지막 바이트(포함). */
    public static long chunkEnd(long offset, long total) { return Math.min(offset + CHUNK, total) - 1; }

    public static String contentRange(long start, long end, long total) {
        return "bytes " + start + "-" + end + "/" + total;
    }

    public static int percent(long sent, long total) {
        return total <= 0 ? 0 : (int) Math.max(0, Math.min(100, sent * 100 / total));
    }

    public static String permissionUrl(String fileId) { return "/drive/v3/files/" + fileId + "/permissions"; }

    /** 링크를 아는 누구나 읽기. */
    public static String permissionBody() { return "{\"role\":\"reader\",\"type\":\"anyone\"}"; }

    public static String viewUrl(String fileId) { return "https://drive.google.com/file/d/" + fileId + "/view"; }

    public static String downloadUrl(String fileId) { return "https://drive.google.com/uc?export=download&id=" + fileId; }
}
