package com.dw.bluetalk;

/**
 * 스티커 팔레트 정의 — 24종 고정 목록(id/표시명/유니코드 토큰).
 *
 * 메시지 portable 규약: 스티커는 사용자에게는 사진처럼 고르지만 저장/전송에는
 * 로컬 res id가 아니라 짧은 토큰 문자열을 msg.text로 쓴다. 이렇게 하면
 * 상대도 같은 안정 id로 팩 이미지를 로컬 res에서 찾아 재생할 수 있다.
 */
public final class StickerPack {
    /**
     * Together with FRAME_MS, one loop lasts 5 × 120 = 600 ms.
     */
    public static final int FRAMES = 5;      // 스프라이트 프레임 수
    public static final int FRAME_MS = 120;  // 프레임당 표시 시간(ms)
    public static final String PHOTO_MARK = "\u200B"; // 사진 스티커 텍스트 마커

    public static final class Item {
        public final String id;        // 안정 코드 id(팩/리소스/토큰 공통 키)
        public final String label;     // 사용자 표시명
        public final String token;     // text에 저장되는 유니코드 토큰
        Item(String id, String label, String token) {
            this.id = id; this.label = label; this.token = token;
        }
    }

    /**
     * Ids name the drawable frames and tokens are what gets stored and sent, so changing either
     * stops existing resources or messages from resolving.
     */
    public static final Item[] ITEMS = new Item[] {
            new Item("heart",    "좋아", "❤️"),
            new Item("heart2",   "하트", "💗"),
            new Item("thumbs",   "따봉", "👍"),
            new Item("laugh",    "웃겨", "😂"),
            new Item("cry",      "울어", "😭"),
            new Item("wow",      "놀람", "😮"),
            new Item("angry",    "화남", "😡"),
            new Item("sleepy",   "졸려", "😴"),
            new Item("night",    "잘자", "🌙"),
            new Item("fight",    "파이팅", "💪"),
            new Item("thanks",   "고마워", "🙏"),
            new Item("sorry",    "미안", "🙇"),
            new Item("ok",       "오케이", "👌"),
            new Item("question", "물음표", "❓"),
            new Item("party",    "축하", "🎉"),
            new Item("clap",     "박수", "👏"),
            new Item("coffee",   "커피", "☕"),
            new Item("meal",     "밥먹자", "🍚"),
            new Item("commute",  "출근", "🚌"),
            new Item("offwork",  "퇴근", "🏃"),
            new Item("best",     "최고", "👑"),
            new Item("confused", "당황", "😅"),
            new Item("tongue",   "메롱", "😜"),
            new Item("love",     "사랑해", "💕"),
    };

    private StickerPack() {}

    /** 토큰 → 아이템(없으면 null — 일반 텍스트와 구분) */
    public static Item byToken(String text) {
        if (text == null) return null;
        // Surrounding whitespace is ignored, but the token must otherwise match exactly.
        String t = text.trim();
        for (Item it : ITEMS) if (it.token.equals(t)) return it;
        return null;
    }

    public static Item byId(String id) {
        if (id == null) return null;
        for (Item it : ITEMS) if (it.id.equals(id)) return it;
        return null;
    }

    /** 프레임 리소스명 규약: stk_{id}_f{0..4} (drawable) */
    public static String resName(String id, int frame) {
        // Frame indexes wrap: frame 7 maps to f2.
        return "stk_" + id + "_f" + (frame % FRAMES);
    }

    /** msg.text가 스티커(또는 사진 스티커) 말풍선인지 판정 */
    public static boolean isStickerText(String text) {
        // The photo marker must be the whole text with no trimming, unlike tokens.
        return byToken(text) != null || PHOTO_MARK.equals(text);
    }

    /** 사진 스티커(고른 사진을 말풍선에 크게 보여주는 경로) 전용 텍스트 마커 */
    public static String photoStickerText() {
        return PHOTO_MARK;
    }
}
