package com.dw.bluetalk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** 새 버전 apk 를 updates 폴더로 받고(크기·md5 확인), 다운로드 폴더에도 저장하고, 설치 화면을 연다. */
public final class UpdateDownloader {
    private UpdateDownloader() {}

    /** 백그라운드 스레드에서 온다. */
    public interface Progress {
        void onProgress(int percent, long got, long total);
    }

    /** 메인 스레드에서 온다. 취소면 reason 이 정확히 "취소했습니다". */
    public interface Done {
        void onDone(boolean ok, File apk, DownloadStore.Saved saved, String reason);
    }

    public static final class Task {
        private volatile boolean cancelled;
        private volatile HttpURLConnection conn;

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    public static final class Launch {
        public final boolean launched;
        public final String reason;

        Launch(boolean launched, String reason) {
            this.launched = launched;
            this.reason = reason == null ? "" : reason;
        }
    }

    private static final class Failed extends Exception {
        Failed(String why) { super(why); }
    }

    public static Task download(Context ctx, final AppUpdate update, final Progress progress, final Done done) {
        final Context app = ctx.getApplicationContext();
        final Task task = new Task();
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            File apk = null;
            String reason = "받을 주소가 없습니다";
            for (String url : ApkFile.urls(update.url)) {
                try {
                    apk = fetch(app, url, update, task, progress, true);
                    break;
                } catch (Exception e) {
                    reason = e instanceof Failed ? e.getMessage() : WsClient.friendly(e, WsClient.targetOf(url));
                }
                if (task.cancelled) break;
            }
            if (task.cancelled) { apk = null; reason = "취소했습니다"; }
            final File f = apk;
            final DownloadStore.Saved saved = f == null ? null : DownloadStore.save(app, f, f.getName());
            final String r = reason;
            ui.post(new Runnable() { public void run() { done.onDone(f != null, f, saved, f != null ? "" : r); } });
        }}, "dwbt-update-download").start();
        return task;
    }

    private static File fetch(Context app, String url, AppUpdate update, Task task, Progress progress,
                              boolean mayConfirm) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        task.conn = c;
        File out = null;
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new Failed("내려받지 못했습니다 (HTTP " + code + ")");
            long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : update.size;
            InputStream in = c.getInputStream();
            byte[] head = new byte[4];
            int h = 0, n;
            while (h < 4 && (n = in.read(head, h, 4 - h)) > 0) h += n;
            if (ApkFile.looksPage(c.getContentType(), head) || !ApkFile.looksApk(head)) {
                // 드라이브의 "바이러스 검사를 할 수 없습니다" 확인 페이지면 그 안의 주소를 한 번 따라간다.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                page.write(head, 0, h);
                byte[] buf = new byte[8192];
                while ((n = in.read(buf)) > 0) page.write(buf, 0, n);
                String next = mayConfirm ? ApkFile.confirmUrl(new String(page.toByteArray(), Protocol.UTF8)) : null;
                if (next != null) return fetch(app, next, update, task, progress, false);
                throw new Failed("apk 대신 다른 파일(웹 페이지)이 왔습니다");
            }
            String name = ApkFile.fileName(url, c.getHeaderField("Content-Disposition"), update.name);
            out = new File(DwFileProvider.updatesDir(app), name);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long got = h;
            try (FileOutputStream fo = new FileOutputStream(out)) {
                fo.write(head, 0, h);
                md5.update(head, 0, h);
                byte[] buf = new byte[65536];
                while (!task.cancelled && (n = in.read(buf)) > 0) {
                    fo.write(buf, 0, n);
                    md5.update(buf, 0, n);
                    got += n;
                    if (progress != null) progress.onProgress(ApkFile.percent(got, total), got, total);
                }
            }
            if (task.cancelled) throw new Failed("취소했습니다");
            if (!ApkFile.sizeMatches(update.size, got)) {
                throw new Failed("받은 크기가 맞지 않습니다 (" + ApkFile.sizeText(got) + " / " + ApkFile.sizeText(update.size) + ")");
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) hex.append(String.format("%02x", b & 0xff));
            if (!ApkFile.md5Matches(update.md5, hex.toString())) throw new Failed("받은 파일의 md5 가 맞지 않습니다");
            File done = out;
            out = null;
            return done;
        } finally {
            if (out != null) out.delete();
            c.disconnect();
        }
    }

    public static boolean canInstall(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** '이 출처의 앱 설치' 설정 화면. */
    public static Intent installSettingsIntent(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
    }

    /** apk 를 DwFileProvider 의 content URI 로 설치 화면에 넘긴다(INSTALL_PACKAGE, 안 되면 VIEW). */
    public static Launch install(Context ctx, File apk) {
        Uri uri = DwFileProvider.uriForUpdates(apk);
        int[] modes = {InstallPlan.MODE_WRITE, InstallPlan.MODE_READ_WRITE};
        for (int i = 0; i < InstallPlan.ATTEMPTS; i++) {
            if (start(ctx, InstallPlan.installAction(modes[i]), uri, InstallPlan.mimeFor(apk.getName()))) {
                return new Launch(true, "");
            }
        }
        return new Launch(false, DownloadProgress.NO_INSTALLER);
    }

    /** 다운로드 폴더에 저장해 둔 apk 를 연다. */
    public static Launch openSaved(Context ctx, Uri uri) {
        return start(ctx, Intent.ACTION_VIEW, uri, InstallPlan.APK_MIME)
                ? new Launch(true, "") : new Launch(false, DownloadProgress.NO_INSTALLER);
    }

    private static boolean start(Context ctx, String action, Uri uri, String mime) {
        try {
            Intent i = new Intent(action);
            i.setDataAndType(uri, mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 브라우저로 열 주소. 없으면 "". */
    public static String browserUrl(AppUpdate update) {
        return update == null || !update.hasUrl() ? "" : update.url.trim();
    }
}
