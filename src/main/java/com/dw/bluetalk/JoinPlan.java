/*
 * Validates the room name, password and nickname before joining and supplies hint texts. problem
 * checks the fields in a fixed order and returns only the first failure message.
 */
package com.dw.bluetalk;

import java.util.regex.Pattern;

/** 입장 검증 순수 규칙(표시 문구·길이 기준). 검증 판정은 {@link #problem}이 맡는다. */
public final class JoinPlan {
    /** 방 이름/비밀번호 최소 길이. */
    public static final int MIN_LEN = 4;
    /** 화면 안내 문구 — 방 이름·비밀번호 공용. */
    public static final String HINT = "방 이름과 비밀번호는 최소 " + MIN_LEN + "자리 이상 입력해야 합니다.";

    public static final String ROOM_HINT = "방 이름 (최소 " + MIN_LEN + "자)";
    public static final String PASS_HINT = "비밀번호 (최소 " + MIN_LEN + "자)";

    private JoinPlan() {}

    /** 방 이름은 한글·영문·숫자와 일부 특수문자 . _ - 만 허용한다. */
    private static final Pattern ROOM_OK = Pattern.compile("^[0-9A-Za-z가-힣._-]+$");

    /** trim 후 공백 제거 — 방 식별용 ID. */
    public static String roomId(String room) {
        // Inner whitespace is removed too, so " my room " becomes "myroom"; the length and
        // character checks all run on this form.
        return room == null ? "" : room.trim().replaceAll("\\s+", "");
    }

    /** 방 이름에 금지 문자가 있는지. */
    public static boolean badRoomChars(String room) {
        String id = roomId(room);
        // An empty id returns false here, leaving the empty case to problem's own message.
        return id.length() > 0 && !ROOM_OK.matcher(id).matches();
    }

    public static boolean tooShortRoom(String room) { return roomId(room).length() < MIN_LEN; }
    /**
     * The password is neither trimmed nor stripped, so spaces count toward the four characters.
     */
    public static boolean tooShortPass(String pass) { return (pass == null ? "" : pass).length() < MIN_LEN; }

    /** 입장 가능 여부의 첫 실패 이유 한 줄(메시지). 통과하면 빈 문자열. */
    public static String problem(String room, String pass, String nick) {
        String r = roomId(room);
        String p = pass == null ? "" : pass;
        String n = nick == null ? "" : nick.trim();
        if (r.length() == 0) return "방 이름을 입력해 주세요.";
        if (tooShortRoom(room)) return "방 이름은 최소 " + MIN_LEN + "자 이상 입력해 주세요.";
        if (badRoomChars(room)) return "방 이름에는 한글·영문·숫자와 . _ - 만 쓸 수 있습니다.";
        // A whitespace-only password is reported as missing before the length check can run.
        if (p.trim().length() == 0) return "비밀번호를 입력해 주세요.";
        if (tooShortPass(p)) return "비밀번호는 최소 " + MIN_LEN + "자 이상 입력해 주세요.";
        if (n.length() == 0) return "내 닉네임을 입력해 주세요.";
        return "";
    }
}
