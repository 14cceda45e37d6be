/*
 * Holds constant identifiers, and BtLink.listen() also uses APP_NAME as the service record name
 * for its RFCOMM server socket.
 */
package com.dw.bluetalk;

/**
 * 블루토크의 식별자.
 */
public final class BuildInfo {

    /**
     * Private, so the class only supplies constants.
     */
    private BuildInfo() {}

    // ── 식별자 정보 ───────────────────────────────────
    public static final String APP_NAME     = "dW_Bluetalk";
    public static final String AUTHOR       = "홍길동";
    public static final String VERSION      = "v1.0.8";
    public static final String VERSION_NAME = "1.0.8";
    public static final int    VERSION_CODE = 9;
    public static final String VERSION_JSON = "dW_Bluetalk_version.json";
}
