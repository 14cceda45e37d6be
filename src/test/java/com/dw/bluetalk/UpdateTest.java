/*
 * Serves update manifests and apk files from a temporary folder over https on port 443, records
 * every requested path in hits, and runs MainActivity's update flow against that host under
 * Robolectric. Each test writes a manifest, or through offer an apk with its size and md5, starts
 * the activity and clicks through its dialogs. It then waits with join for the app's named worker
 * threads before checking dialogs, toasts, started intents and the downloaded file. failPath makes
 * one path answer 503, and up switches automatic checks off so that only tests which choose
 * another interval check on start.
 */
package com.dw.bluetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tls.Https;
import updates.UpdateHost;

/** Update check, download and install, from the app's start against the update host stand-in (stubs/updates). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The manifest paths the app asks for: PRIMARY first, and FALLBACK only when that fails, as
     * the hits in the fallback test show.
     */
    static final String PRIMARY = "/dW-series/apk/dW_Bluetalk_version.json";
    static final String FALLBACK = "/example-owner/dW-series/main/docs/apk/dW_Bluetalk_version.json";
    static final String APK = "dW_Bluetalk_v1.0.9.apk";
    File dir;
    HttpsServer host;
    /**
     * Filled by the server's handler threads while tests read it, hence a CopyOnWriteArrayList.
     */
    final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * A request for this path gets a 503 with no body instead of a file; volatile so a value set
     * by the test is seen by the handler threads.
     */
    volatile String failPath = "";
    Prefs prefs;

    @Before public void up() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        UpdateHost files = new UpdateHost(dir);
        host = Https.start("127.0.0.3", 443);
        host.createContext("/", ex -> {
            // Each path is logged before it is answered, 503s included, so hits shows every
            // attempt.
            hits.add(ex.getRequestURI().getPath());
            if (ex.getRequestURI().getPath().equals(failPath)) { ex.sendResponseHeaders(503, -1); ex.close(); }
            else files.handle(ex);
        });
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        // With the interval off, starting MainActivity makes no request unless a test sets another
        // interval.
        prefs.setUpdateInterval(AutoUpdatePlan.PRESET_OFF);
    }

    @After public void down() {
        host.stop(0);
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    void manifest(int code, String name, String more) throws Exception {
        // more is spliced in after versionName and must start with a comma; manifest(9, "1.0.8",
        // "") writes {"app":"dW_Bluetalk","versionCode":9,"versionName":"1.0.8"}.
        Files.write(new File(dir, "dW_Bluetalk_version.json").toPath(), ("{\"app\":\"dW_Bluetalk\",\"versionCode\":" + code
                + ",\"versionName\":\"" + name + "\"" + more + "}").getBytes("UTF-8"));
    }

    /** A fake apk of n bytes in the host's folder, and a manifest announcing v1.0.9 with its size and md5 (fields in more come first, so they win). */
    byte[] offer(int n, String more) throws Exception {
        byte[] apk = new byte[n];
        Arrays.fill(apk, (byte) 7);
        // The first four bytes are the zip signature, so the file starts like a real apk; the
        // remaining bytes stay 7.
        System.arraycopy("PK\3\4".getBytes("UTF-8"), 0, apk, 0, 4);
        Files.write(new File(dir, APK).toPath(), apk);
        StringBuilder md5 = new StringBuilder();
        // Upper-case hex, two digits per byte, 32 digits in all.
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02X", b & 0xff));
        manifest(10, "1.0.9", more + ",\"size\":" + n + ",\"md5\":\"" + md5 + "\"");
        return apk;
    }

    /**
     * Where the app keeps a finished download: updates/APK under its cache folder.
     */
    static File downloaded() { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/" + APK); }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Waits for the app's background threads of that name, then runs what they posted. */
    static void join(String thread) throws InterruptedException {
        // Only threads alive at this moment are listed, so one not yet started is not waited for;
        // each listed thread gets up to 15 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(15000);
        Screen.idle();
    }

    /** Clicks the view showing text and waits for a new dialog. */
    static AlertDialog dialogAfterClick(MainActivity a, String text) {
        // Remembering the latest dialog before the click lets the wait tell a new dialog from one
        // left by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screen.click(Screen.text(a.getWindow().getDecorView(), text));
        Screen.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toastAfterCheck(MainActivity a) {
        // Clearing old toasts keeps an earlier failure toast from satisfying the wait.
        ShadowToast.reset();
        Screen.click(Screen.text(a.getWindow().getDecorView(), "업데이트 확인"));
        Screen.until("the failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("확인하지"));
        return ShadowToast.getTextOfLatestToast();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, such as the next dialog.
        Screen.idle();
    }

    /** 업데이트 확인 → 지금 업데이트; returns the progress dialog. */
    static AlertDialog updateNow(MainActivity a) {
        press(dialogAfterClick(a, "업데이트 확인"), AlertDialog.BUTTON_POSITIVE);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a missing title or message into "null" rather than throwing.
     */
    static String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }
    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    @Test public void manualCheckShowsTheNewerVersion() throws Exception {
        manifest(10, "1.0.9", ",\"notes\":\"빨라졌습니다\\n사진 저장\\n스티커 추가\"");
        AlertDialog d = dialogAfterClick(start(), "업데이트 확인");
        assertEquals("새 버전 v1.0.9", title(d));
        // The message begins with the first two note lines, the second followed by " …" where the
        // third line would begin.
        assertTrue(message(d), message(d).startsWith("빨라졌습니다\n사진 저장 …"));
    }

    @Test public void manualCheckSaysLatestFallsBackAndReportsFailures() throws Exception {
        MainActivity a = start();
        manifest(9, "1.0.8", "");
        // versionCode 9 is not treated as newer, so the dialog reports the current version and
        // names v1.0.8.
        assertEquals("최신 버전입니다 (v1.0.8)", title(dialogAfterClick(a, "업데이트 확인")));

        // With PRIMARY answering 503, the same check must succeed through FALLBACK, and hits holds
        // exactly those two requests in that order.
        failPath = PRIMARY;
        manifest(10, "1.0.9", "");
        hits.clear();
        assertEquals("새 버전 v1.0.9", title(dialogAfterClick(a, "업데이트 확인")));
        assertEquals(List.of(PRIMARY, FALLBACK), hits);

        // failPath still sends PRIMARY to 503, so this HTML reaches the app through FALLBACK and
        // must be reported as bad version data.
        Files.write(new File(dir, "dW_Bluetalk_version.json").toPath(), "<html>moved</html>".getBytes());
        assertEquals("확인하지 못했습니다 — 버전 정보가 올바르지 않습니다", toastAfterCheck(a));

        // With the host stopped nothing answers, and the toast reports the fallback host as
        // unreachable.
        host.stop(0);
        assertTrue(toastAfterCheck(a).startsWith("확인하지 못했습니다 — raw.githubusercontent.com 에 연결할 수 없습니다"));
    }

    @Test public void autoCheckOncePerScreenAndSkippedVersionStaysQuiet() throws Exception {
        prefs.setUpdateInterval(AutoUpdatePlan.PRESET_ON_START);
        manifest(10, "1.0.9", ",\"apkName\":\"" + APK + "\"");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The check on start runs on the "dwbt-update-check" thread; joining it and idling brings
        // up its dialog.
        join("dwbt-update-check");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새 버전 v1.0.9", title(d));
        // Pausing and resuming the same activity must not check again: hits stays at one request.
        c.pause().resume();
        join("dwbt-update-check");
        assertEquals(1, hits.size());

        press(d, AlertDialog.BUTTON_NEGATIVE); // 다시 보지 않기
        // That choice stores versionCode 10 as the skipped version.
        assertEquals(10, prefs.skipVersion());
        start();
        join("dwbt-update-check");
        // A fresh MainActivity does check, the second request, but for the skipped version no new
        // dialog appears.
        assertEquals(2, hits.size());
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void periodicPresetsCheckWhenDueAndOffNever() throws Exception {
        manifest(9, "1.0.8", "");
        start();
        join("dwbt-update-check");
        assertEquals("off", 0, hits.size());

        prefs.setUpdateInterval(AutoUpdatePlan.PRESET_1H);
        long now = System.currentTimeMillis();
        // Under the hourly preset a check 30 minutes old is not yet due, while one 2 hours old is.
        prefs.setLastCheck(now - 30 * 60_000L);
        start();
        join("dwbt-update-check");
        assertEquals("checked 30 min ago", 0, hits.size());

        prefs.setLastCheck(now - 2 * 3600_000L);
        start();
        join("dwbt-update-check");
        assertTrue(hits.size() > 0);
        assertTrue("UpdateCheck records the time", prefs.lastCheck() >= now);
    }

    @Test public void updateNowDownloadsWithProgressAndSavesToDownloads() throws Exception {
        byte[] apk = offer(300_000, ",\"apkName\":\"" + APK + "\"");
        AlertDialog p = updateNow(start());
        assertTrue(Screen.shows(p.getWindow().getDecorView(), "다운로드 폴더에 저장: " + APK));
        join("dwbt-update-download");
        // These lookups find the dialog's final text: 300,000 bytes / 1024 ≈ 292.97, shown as
        // 293KB.
        Screen.text(p.getWindow().getDecorView(), "100%");
        Screen.text(p.getWindow().getDecorView(), "293KB / 293KB");
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        // Install permission is not granted at this point, so after the download the app asks for
        // it, and the message points to the copy saved in Downloads.
        AlertDialog perm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("설치 허용이 필요합니다", title(perm));
        assertTrue("saved to Downloads", message(perm).contains(DownloadProgress.fileHint(APK)));
    }

    @Test public void installWaitsForPermissionThenHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = offer(20_000, ",\"apkName\":\"" + APK + "\"");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        updateNow(a);
        join("dwbt-update-download");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // 설정 열기
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:com.dw.bluetalk", settings.getDataString());

        // Granting the permission and resuming lets the app go on by itself; the 600 ms idle runs
        // what it has posted with a delay before the installer is started.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InstallPlan.ACTION_INSTALL, i.getAction());
        // The installer gets a FileProvider content URI for the cached apk, with read permission
        // granted, and reading it back gives the same bytes.
        assertEquals("content://com.dw.bluetalk.fileprovider/updates/" + APK, i.getDataString());
        assertEquals(InstallPlan.APK_MIME, i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test public void installerLaunchFailureOffersTheSavedFileOrTheBrowser() throws Exception {
        offer(20_000, ",\"apkName\":\"" + APK + "\"");
        MainActivity a = start();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that no activity resolves, so the installer launch fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        updateNow(a);
        join("dwbt-update-download");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("설치 화면을 열지 못했습니다", title(d));
        assertEquals("브라우저로 받기", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Switching the checks off again lets the next intent be recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        press(d, AlertDialog.BUTTON_POSITIVE); // 파일로 열기
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The saved file is opened through a MediaStore downloads URI, not through the cached
        // copy.
        assertTrue(i.getDataString(), i.getDataString().startsWith("content://media/external/downloads/"));
        assertEquals(InstallPlan.APK_MIME, i.getType());
    }

    @Test public void badDownloadsFailWithTheirReasonAndOfferTheBrowser() throws Exception {
        MainActivity a = start();
        // The manifest claims 12345 bytes but 20,000 arrive: 20000 / 1024 ≈ 19.5 shows as 20KB and
        // 12345 / 1024 ≈ 12.1 as 12KB.
        offer(20_000, ",\"apkName\":\"" + APK + "\",\"size\":12345");
        updateNow(a);
        join("dwbt-update-download");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트를 받지 못했습니다", title(d));
        assertTrue(message(d), message(d).startsWith("받은 크기가 맞지 않습니다 (20KB / 12KB)"));
        // A rejected download leaves no file in the cache.
        assertFalse(downloaded().exists());

        offer(20_000, ",\"apkName\":\"" + APK + "\",\"md5\":\"00112233445566778899aabbccddeeff\"");
        updateNow(a);
        join("dwbt-update-download");
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("받은 파일의 md5 가 맞지 않습니다"));

        Files.write(new File(dir, "page.html").toPath(), "<html><body>Quota exceeded</body></html>".getBytes());
        // This manifest has a url and no apkName, and the url leads to an HTML page, which must be
        // recognised as a web page rather than an apk.
        offer(20_000, ",\"url\":\"https://updates.example/dW-series/apk/page.html\"");
        updateNow(a);
        join("dwbt-update-download");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(d).startsWith("apk 대신 다른 파일(웹 페이지)이 왔습니다"));
        // The positive button of this failure dialog opens the same url in a browser.
        press(d, AlertDialog.BUTTON_POSITIVE); // 브라우저로 받기
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://updates.example/dW-series/apk/page.html", i.getDataString());
    }

    /** The confirm page's form leads to drive.usercontent.google.com, which a small handler here answers on 127.0.0.2. */
    @Test public void driveConfirmPageIsFollowed() throws Exception {
        // The form's action and hidden fields are what the app must turn into the follow-up
        // request.
        Files.write(new File(dir, "confirm.html").toPath(), ("<html><form action=\"https://drive.usercontent.google.com/download\">"
                + "<input type=\"hidden\" name=\"id\" value=\"F1\"><input type=\"hidden\" name=\"confirm\" value=\"t\">"
                + "<input type=\"hidden\" name=\"uuid\" value=\"U9\"></form></html>").getBytes());
        byte[] apk = offer(20_000, ",\"url\":\"https://updates.example/dW-series/apk/confirm.html\"");
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpsServer drive = null;
        // Binding fails while the address and port are still held, so it retries every 200 ms and
        // rethrows after more than 100 failures, about 20 seconds.
        for (int i = 0; drive == null; i++) {
            try { drive = Https.start("127.0.0.2", 443); } catch (BindException e) { if (i > 100) throw e; Thread.sleep(200); }
        }
        drive.createContext("/download", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
        });
        try {
            updateNow(start());
            join("dwbt-update-download");
        } finally {
            drive.stop(0);
        }
        // Exactly one request arrives, carrying the form's id, confirm and uuid, with
        // export=download added after id.
        assertEquals(List.of("id=F1&export=download&confirm=t&uuid=U9"), asked);
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test public void cancelStopsTheDownloadWithoutAFailureDialog() throws Exception {
        // 800 KB at 50 KB/s; over 512 KB left makes the JDK's disconnect drop the connection instead of draining it.
        host.createContext("/dW-series/apk/slow.apk", ex -> {
            ex.sendResponseHeaders(200, 800_000);
            byte[] part = new byte[1000];
            System.arraycopy("PK\3\4".getBytes(), 0, part, 0, 4);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 800; i++) { out.write(part); out.flush(); Thread.sleep(20); }
            } catch (InterruptedException ignored) {}
        });
        // The manifest announces 800,000 bytes, which the progress shows as 781KB (800000 / 1024 ≈
        // 781.25).
        offer(800_000, ",\"url\":\"https://updates.example/dW-series/apk/slow.apk\"");
        AlertDialog p = updateNow(start());
        Screen.until("progress", () -> Screen.shows(p.getWindow().getDecorView(), "KB / 781KB"));
        // Cancelling mid-download must end with a toast only: no new dialog and no file in the
        // cache.
        p.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 취소
        join("dwbt-update-download");
        assertEquals("내려받기를 취소했습니다", ShadowToast.getTextOfLatestToast());
        assertSame(p, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(downloaded().exists());
    }
}
