/*
 * Holds constants shared with the chat server, including the app version and message type names,
 * and turns a user-entered server string into a WebSocket join URL or an HTTP base URL. Both
 * conversions apply the same normalization: default when blank, ws/wss mapped to http/https, https
 * added when no scheme is given, and trailing slashes removed. httpBase is what Prefs uses to
 * compare servers.
 */
package com.dw.bluetalk;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/** 서버와 공유하는 고정 명세. */
public final class Protocol {
    /** 기본 서버. WS/HTTPS 모두 동일 URL. */
    public static final String DEFAULT_SERVER = "https://chat-relay.example";
    /** 백업 서버. */
    public static final String BACKUP_SERVER = "https://chat-relay-backup.example";

    public static final int MAX_FILE_MB = 500;
    public static final int MAX_TEXT = 8000;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /** 앱 버전/저자/패키지. */
    public static final String APP = "dW_Bluetalk";
    public static final String VERSION = "1.0.8";
    public static final int VERSION_CODE = 9;
    public static final String AUTHOR = "개발자";
    public static final String PKG = "com.dw.bluetalk";

    /** 채팅 프로토콜 type 값. */
    public static final String T_SAY = "say";
    public static final String T_PING = "ping";
    public static final String T_DEL = "del";

    private Protocol() {}

    /** WS 접속 URL. http/ws→ws, 그 외→wss. */
    public static String wsUrl(String server, String room, String pass, String nick) {
        // This overload omits the avatar, so no "av" parameter is added.
        return wsUrl(server, room, pass, nick, "");
    }

    public static String wsUrl(String server, String room, String pass, String nick, String av) {
        String s = (server == null ? "" : server.trim());
        if (s.length() == 0) s = DEFAULT_SERVER;
        // The scheme is folded to http(s) first so the step below has only two cases to map back.
        if (s.startsWith("wss://")) s = "https://" + s.substring(6);
        if (s.startsWith("ws://")) s = "http://" + s.substring(5);
        if (!(s.startsWith("http://") || s.startsWith("https://"))) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        String scheme = s.startsWith("https://") ? "wss://" + s.substring(8) : "ws://" + s.substring(7);
        // Room, pass and nick are URL-encoded, and VERSION is sent as "v".
        String url = scheme + "/ws?room=" + enc(room) + "&pass=" + enc(pass)
                + "&nick=" + enc(nick) + "&v=" + VERSION;
        // The avatar parameter is added only when non-empty.
        if (av != null && av.length() > 0) url += "&av=" + enc(av);
        return url;
    }

    /** HTTP(S) 기준 URL. 입력이 ws이면 http로 뒤집음. 끝 "/" 제거. */
    public static String httpBase(String server) {
        // The steps match wsUrl's, without the final switch to ws/wss.
        String s = (server == null ? "" : server.trim());
        if (s.length() == 0) s = DEFAULT_SERVER;
        if (s.startsWith("wss://")) s = "https://" + s.substring(6);
        if (s.startsWith("ws://")) s = "http://" + s.substring(5);
        if (!(s.startsWith("http://") || s.startsWith("https://"))) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String enc(String s) {
        // Null gives "". Form encoding turns spaces into '+', and any encoding exception also
        // gives "".
        if (s == null) return "";
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }
}
