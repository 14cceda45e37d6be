package com.dw.bluetalk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 버전 정보(UpdateManifest.manifestUrls 순서)를 받아 이 빌드보다 새 버전이 있는지 본다. */
public final class UpdateCheck {
    private UpdateCheck() {}

    /** 메인 스레드에서 온다. 새 버전이면 update 와 "", 최신이면 null 과 "", 실패면 null 과 이유. */
    public interface Done {
        void onDone(AppUpdate update, String reason);
    }

    public static void check(Context ctx, final Done done) {
        final Prefs prefs = new Prefs(ctx);
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            AppUpdate update = null;
            String reason = "버전 정보를 받지 못했습니다";
            for (String url : UpdateManifest.manifestUrls()) {
                try {
                    String body = fetch(url);
                    AppUpdate parsed = UpdateManifest.valid(body) ? UpdateManifest.parse(body) : null;
                    if (parsed == null) { reason = "버전 정보가 올바르지 않습니다"; continue; }
                    update = parsed.isNewer(BuildInfo.VERSION_CODE, BuildInfo.VERSION_NAME) ? parsed : null;
                    reason = "";
                    break;
                } catch (Exception e) {
                    reason = e instanceof HttpStatus ? e.getMessage() : WsClient.friendly(e, WsClient.targetOf(url));
                }
            }
            if (AutoUpdatePlan.shouldRecord(false, reason)) prefs.setLastCheck(System.currentTimeMillis());
            final AppUpdate u = update;
            final String r = reason;
            ui.post(new Runnable() { public void run() { done.onDone(u, r); } });
        }}, "dwbt-update-check").start();
    }

    private static final class HttpStatus extends Exception {
        HttpStatus(int code) { super("버전 정보를 받지 못했습니다 (HTTP " + code + ")"); }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new HttpStatus(code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                return new String(b.toByteArray(), Protocol.UTF8);
            }
        } finally {
            c.disconnect();
        }
    }
}
