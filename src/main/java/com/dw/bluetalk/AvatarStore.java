package com.dw.bluetalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 프로필 사진 렌더러.
 *
 * 서버에서 받은 사진(avatar = "a<id>")을 기기 캐시에 두고 원형으로 그린다.
 * 아바타 컬러/이니셜 폴백도 여기 모아 어느 화면에서든 같은 얼굴이 되게 한다.
 *
 * 생성자에는 Application Context 만 보관한다.
 *
 * 네트워크/디코딩은 모두 백그라운드 스레드, 결과 반영만 메인 스레드.
 * 반영 시 ImageView.getTag 와 대조해 비동기 도착으로 행이 재사용돼도
 * 엉뚱한 사람의 사진이 새지 않는다.
 */
public final class AvatarStore {

    /** 사진 올리기가 끝난 뒤 알림. */
    public interface Done {
        /** avatar 은 서버가 돌려준 값. error 가 비면 성공. */
        void onDone(String avatar, String error);
    }

    private final Context appContext;
    private final Prefs prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 크기까지 키에 포함한 LRU. */
    private final LruCache<String, Bitmap> circles = new LruCache<String, Bitmap>(80) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in KB, so the limit of 80 is about 80 KB in total. A 96px
            // ARGB_8888 circle is 96*96*4 = 36864 bytes, or 36 KB, so only two of those fit.
            // Math.max keeps a tiny bitmap from counting as 0.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    /** 받는 중인 사진(avatar+크기)과 그 사진을 기다리는 뷰들 — 같은 사람을 여러 행이 동시에 요청하지 않게. */
    private final Map<String, List<ImageView>> loading = new HashMap<>();

    /** 서버+토큰이 바뀌면 캐시를 비운다. 다른 토큰의 사진이 그대로 새는 것을 막음. */
    private String server = "";
    private String token = "";

    /** 이 스레드의 마지막 사진 받기가 진짜 그림을 얻었나. 실패(오프라인 등)는 캐시하지 않아
     *  복구되는 즉시 다시 받게 한다. 받기 스레드마다 따로 둔다. */
    private final ThreadLocal<Boolean> photoOk = new ThreadLocal<>();

    public AvatarStore(Context context, Prefs prefs) {
        this.appContext = context.getApplicationContext();
        this.prefs = prefs;
    }

    /** 서버/토큰을 갱신한다. 값이 달라지면 이전 세션의 사진을 비운다. */
    public void setSession(String serverUrl, String myToken) {
        // Null and "" are treated as the same session, so switching between them does not evict.
        String s = serverUrl == null ? "" : serverUrl;
        String t = myToken == null ? "" : myToken;
        boolean changed = !s.equals(server) || !t.equals(token);
        server = s;
        token = t;
        // Cached circles are keyed without server or token. They must be dropped when either
        // changes.
        if (changed) circles.evictAll();
    }

    /**
     * 보낼 사진을 이 기기에 갖고 있는가 — 사진 모드이고 저장된 파일이 있을 때.
     */
    public boolean hasLocalPhoto() {
        if (!prefs.usesPhoto()) return false;
        String path = prefs.avatarPath();
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /**
     * 내 타일/프리뷰에 채운다 — hasLocalPhoto 기준 그대로.
     * 사진이 없거나 읽을 수 없으면 색+이니셜로 내린다.
     */
    public void fillMine(ImageView target, int sizeDp) {
        int px = Ui.dp(appContext, sizeDp);
        if (!hasLocalPhoto()) {
            fill(target, prefs.myAvatar(), prefs.nick(), sizeDp);
            return;
        }
        String local = prefs.avatarPath();
        // The "me:" prefix keeps these keys apart from fill keys, which use "|". The mtime makes a
        // replaced file produce a new key.
        String key = "me:" + local + ":" + lastStamp(local) + ":" + px;
        target.setTag(key);
        Bitmap hit = circles.get(key);
        if (hit != null) {
            target.setImageBitmap(hit);
            return;
        }
        Bitmap b = localPhoto(px);
        if (b != null) {
            circles.put(key, b);
            target.setImageBitmap(b);
            return;
        }
        fill(target, prefs.myAvatar(), prefs.nick(), sizeDp);
    }

    /** 캐시 키에 넣을 사진 버전. 파일이 바뀌면 mtime 이 바뀌어 다른 키가 된다. */
    private static long lastStamp(String path) {
        try {
            File f = new File(path);
            // 0 when the file is gone. That key can no longer be produced by fillMine, which
            // checks isFile first.
            return f.isFile() ? f.lastModified() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** 내 아바타 값. */
    public String myAvatar() {
        return prefs.myAvatar();
    }

    /**
     * 아바타 값에 맞는 원형 아바타를 {@code target} 에 채운다.
     * 색 번호가 있으면 그 색 + 이니셜, 없으면 닉네임에서 정한 색 + 이니셜.
     * 사진이면 임시 그림을 먼저 보이고 백그라운드에서 사진을 끌어온다.
     */
    public void fill(final ImageView target, final String avatar, final String nick, int sizeDp) {
        final int px = Ui.dp(appContext, sizeDp);
        // Nick and px are part of the key because the placeholder initial and size depend on them.
        // A null avatar becomes "", and a null nick appears as "null".
        final String key = (avatar == null ? "" : avatar) + "|" + nick + "|" + px;
        target.setTag(key);

        Bitmap hit = circles.get(key);
        if (hit != null) {
            target.setImageBitmap(hit);
            return;
        }

        /* 색+이니셜 그림. 사진이면 받아올 때까지의 임시 그림이 된다. */
        int idx = Profile.colorIndex(avatar);
        // A color index ≥ 0 means the avatar names a color. Otherwise the color comes from the
        // nick.
        final Bitmap placeholder = idx >= 0 ? colorAvatar(idx, nick, px) : letter(nick, px);
        target.setImageBitmap(placeholder);

        // Only a photo avatar needs a fetch. For the rest, the placeholder is the final picture.
        if (!Profile.isPhoto(avatar)) {
            /* 사진이 아니면 이 그림이 최종이므로 그대로 캐시한다. */
            circles.put(key, placeholder);
            return;
        }

        final String id = Profile.photoId(avatar);
        synchronized (loading) {
            // A second request for the same key starts no fetch. Its target waits with the first
            // and gets the same picture.
            List<ImageView> waiting = loading.get(key);
            if (waiting != null) { waiting.add(target); return; }
            waiting = new ArrayList<>();
            waiting.add(target);
            loading.put(key, waiting);
        }
        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap got = photo(id, px, nick);
                // photo() sets this thread's photoOk. It is copied into a final local because the
                // posted Runnable runs later on the main thread.
                final boolean real = photoOk.get();
                // The key is released before posting. A failed fetch is not cached, so the next
                // fill for the same key can start a new thread.
                final List<ImageView> waiting;
                synchronized (loading) { waiting = loading.remove(key); }
                ui.post(new Runnable() {
                    @Override public void run() {
                        /* 진짜 그림일 때만 캐시 — 실패한 칸(이니셜)은 다음에 다시 받게. */
                        if (real) circles.put(key, got);
                        // A row may have been rebound to another key while the thread ran. Only
                        // views still tagged with this key get the picture.
                        for (ImageView v : waiting) {
                            if (key.equals(v.getTag())) v.setImageBitmap(got);
                        }
                    }
                });
            }
        }, "dwbt-avatar").start();
    }

    /** 닉네임에서 정한 색 + 이니셜 원형 비트맵. */
    public Bitmap letter(String nick, int px) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Profile.colorForNick(nick));
        cv.drawCircle(px / 2f, px / 2f, px / 2f, p);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(px * 0.46f);
        String ch = Profile.initial(nick);
        Rect tb = new Rect();
        p.getTextBounds(ch, 0, ch.length(), tb);
        // exactCenterY is negative for glyphs above the baseline. Subtracting it centers the
        // initial vertically rather than placing its baseline at the middle.
        cv.drawText(ch, px / 2f, px / 2f - tb.exactCenterY(), p);
        return bmp;
    }

    /** 고른 색 + 이니셜 원형 비트맵. */
    public Bitmap colorAvatar(int colorIndex, String nick, int px) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Clamps the index so an out-of-range color number falls back to the first or last color.
        p.setColor(Profile.COLORS[Math.max(0, Math.min(Profile.COLORS.length - 1, colorIndex))]);
        cv.drawCircle(px / 2f, px / 2f, px / 2f, p);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(px * 0.46f);
        String ch = Profile.initial(nick);
        Rect tb = new Rect();
        p.getTextBounds(ch, 0, ch.length(), tb);
        cv.drawText(ch, px / 2f, px / 2f - tb.exactCenterY(), p);
        return bmp;
    }

    /** 내 프로필 미리보기용 — 사진 모드이고 사진이 있으면 그것, 아니면 내 색+이니셜. */
    public Bitmap myPreview(int sizePx) {
        Bitmap mine = localPhoto(sizePx);
        return prefs.usesPhoto() && mine != null ? mine
                : colorAvatar(prefs.avatarColor(), prefs.nick(), sizePx);
    }

    /**
     * 이 기기에 저장된 내 사진을 원형 Bitmap 으로. 없거나 읽을 수 없으면 null.
     */
    public Bitmap localPhoto(int sizePx) {
        String path = prefs.avatarPath();
        if (path == null || path.length() == 0) return null;
        File f = new File(path);
        if (!f.isFile()) return null;
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) return null;
        return circleOf(src, sizePx);
    }

    /** 고른 사진을 192px 정사각 JPEG 로 저장하고 사진 모드로 바꾼다. 실패하면 "". */
    public String savePhoto(Uri source) {
        try {
            InputStream in = appContext.getContentResolver().openInputStream(source);
            if (in == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            try {
                while ((n = in.read(chunk)) > 0) bos.write(chunk, 0, n);
            } finally {
                in.close();
            }
            byte[] data = bos.toByteArray();

            /* 큰 사진은 2의 거듭제곱으로 미리 줄여 메모리 폭주를 막는다. */
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int target = 768;
            int sample = 1;
            int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
            while (shortSide / sample > target) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (decoded == null) return "";

            /* 정사각형으로 잘라 192px JPEG 로 고정. */
            Bitmap scaled = Bitmap.createScaledBitmap(centerSquare(decoded), Profile.PHOTO_SIZE, Profile.PHOTO_SIZE, true);

            File dir = new File(appContext.getFilesDir(), "profile");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "me.jpg");
            FileOutputStream fos = new FileOutputStream(out);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            prefs.setAvatarPath(out.getAbsolutePath());
            prefs.setAvatarMode("photo");
            prefs.setAvatarId("", server, ""); /* 서버 쪽 id 는 올린 뒤에 새로 받는다. */
            // Drops every cached circle so that views filled before the save are redrawn.
            circles.evictAll();
            return out.getAbsolutePath();
        } catch (Throwable t) {
            return "";
        }
    }

    private static Bitmap centerSquare(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int s = Math.min(w, h);
        // Centers the crop. For 300x200, s=200 and the crop starts at (50,0).
        int x = (w - s) / 2, y = (h - s) / 2;
        return Bitmap.createBitmap(bmp, x, y, s, s);
    }

    /** 저장된 내 사진을 서버(/a)에 올리고 받은 아바타 값을 알린다. */
    public void uploadMyPhoto(final String room, final Done done) {
        final String path = prefs.avatarPath();
        // An empty token means no session, so the upload fails at once with a message.
        if (path.length() == 0 || token.length() == 0) {
            if (done != null) done.onDone("", "프로필 사진을 올릴 수 없습니다.");
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                String got = "";
                String err = "";
                HttpURLConnection c = null;
                try {
                    byte[] data = readAll(new File(path));
                    String url = Protocol.httpBase(server) + "/a?t=" + Protocol.enc(token);
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("POST");
                    c.setConnectTimeout(20000);
                    c.setReadTimeout(30000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "image/jpeg");
                    // The length is the exact file size, so the body is streamed without chunking.
                    c.setFixedLengthStreamingMode(data.length);
                    OutputStream out = c.getOutputStream();
                    out.write(data);
                    out.flush();
                    out.close();
                    int code = c.getResponseCode();
                    // Non-2xx bodies come from the error stream. readText returns "" when that is
                    // null.
                    InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
                    String body = readText(in);
                    c.disconnect();
                    if (code / 100 == 2) {
                        Map<String, Object> obj = Json.parseObject(body);
                        // A 2xx reply without an "avatar" field yields "". done then receives an
                        // empty avatar with no error.
                        got = obj == null ? "" : Json.str(obj, "avatar", "");
                    } else {
                        Map<String, Object> obj = Json.parseObject(body);
                        err = obj != null ? Json.str(obj, "error", "프로필 사진을 올리지 못했습니다.")
                                : "프로필 사진을 올리지 못했습니다.";
                    }
                } catch (Exception e) {
                    err = "프로필 사진을 올리지 못했습니다 — 인터넷을 확인해 주세요.";
                } finally {
                    if (c != null) c.disconnect();
                }
                // Stores the server id only when the reply is a photo value.
                if (Profile.isPhoto(got)) prefs.setAvatarId(Profile.photoId(got), server, room);
                if (done != null) {
                    final String fg = got, fe = err;
                    ui.post(new Runnable() {
                        @Override public void run() { done.onDone(fg, fe); }
                    });
                }
            }
        }, "dwbt-avatar-up").start();
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = fis.read(buf)) > 0) out.write(buf, 0, n);
        fis.close();
        return out.toByteArray();
    }

    private static String readText(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), Protocol.UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    /* ---------------- 내부 ---------------- */

    private Bitmap photo(String id, int px, String nick) {
        photoOk.set(false);
        File dir = new File(appContext.getCacheDir(), "avatars");
        File cached = new File(dir, id + ".png");
        // An id with separators or ".." could point outside the avatars directory. Such ids get
        // the initial circle and never touch the network.
        if (!isInside(dir, cached)) return letter(nick, px);
        Bitmap src = null;
        if (cached.isFile()) {
            src = BitmapFactory.decodeFile(cached.getAbsolutePath());
            /* 깨진 캐시 파일이 그림으로 오인되지 않게 디코드된 경우에만 성공으로 친다. */
            photoOk.set(src != null);
        }
        if (src == null) {
            HttpURLConnection c = null;
            try {
                String url = Protocol.httpBase(server) + "/a/" + id + "?t=" + Protocol.enc(token);
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                // A non-2xx reply leaves photoOk false, so the initial circle is shown but not
                // cached.
                if (c.getResponseCode() / 100 != 2) return letter(nick, px);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) bos.write(chunk, 0, n);
                in.close();
                byte[] data = bos.toByteArray();
                src = BitmapFactory.decodeByteArray(data, 0, data.length);
                photoOk.set(src != null);
                // Only bytes that decoded are written. This way the cache file never holds an
                // undecodable reply.
                if (src != null) {
                    File parent = cached.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(cached)) {
                        fos.write(data);
                    }
                }
            } catch (Exception e) {
                return letter(nick, px);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        if (src == null) return letter(nick, px);
        return circleOf(src, px);
    }

    /** f 가 dir 바로 아래(하위 포함)에 놓이는가. */
    private static boolean isInside(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String p = f.getCanonicalPath();
            // The separator is appended so that a sibling such as "avatars2" does not pass the
            // prefix test. The directory itself does not count as inside.
            return p.startsWith(base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /** 비트맵을 px 크기 원형으로 자른다. 사진은 중앙 정사각만 쓴다. */
    public Bitmap circleOf(Bitmap src, int px) {
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0xFFE3E9F2);
        cv.drawCircle(px / 2f, px / 2f, px / 2f, bg);

        int w = src.getWidth(), h = src.getHeight();
        int s = Math.min(w, h);
        // Same center-square crop as centerSquare. For 300x200 the source is (50,0)-(250,200).
        Rect from = new Rect(
                (w - s) / 2, (h - s) / 2, (w - s) / 2 + s, (h - s) / 2 + s);
        // The photo is inset by 1px and the clip radius is px/2-1. This leaves a thin ring of the
        // background color at the edge.
        RectF to = new RectF(1, 1, px - 1, px - 1);

        Path clip = new Path();
        clip.addCircle(px / 2f, px / 2f, px / 2f - 1, Path.Direction.CW);
        cv.save();
        cv.clipPath(clip);
        cv.drawBitmap(src, from, to, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        cv.restore();
        return out;
    }
}
