/*
 * Full-screen photo viewer. onCreate reads the name, server, token, file id and local path extras.
 * It builds a black frame with the zoom view under a top bar and a bottom status line, then calls
 * load. load decodes the picture on a background thread, preferring an existing local file over a
 * download, and posts the bitmap to the main thread, where ZoomView fits it and then handles
 * pinching and panning. The save button runs saveToDevice on its own thread, which reuses the
 * local file or downloads a copy before calling Down.saveToDownloads; toasts and view changes are
 * always posted back through ui.
 */
package com.dw.bluetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 핀치/드래그 확대·축소를 지원하는 이미지 뷰어. 서버에서 내려받은 사진(혹은 로컬 파일)을 크게 볼 때 쓴다
 * — 시작은 화면 전체에 맞추고, 두 손가락으로 더 확대해 세부를 본다.
 */
public class ImageZoomActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; a caller may supply a local path, or a file id with
     * server and token, and any of them may be absent.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FILE_ID = "fileId";
    public static final String EXTRA_LOCAL = "local";

    /**
     * Bound to the main looper so the worker threads in load and saveToDevice can hand results
     * back to the views and toasts.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ZoomView zoom;
    private TextView status;

    /**
     * getStringExtra replaces these defaults and yields null for a missing extra; only name then
     * gets a fallback, so load and saveToDevice check local and fileId for null themselves.
     */
    private String name = "", server = "", token = "", fileId = "", local = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        name = it.getStringExtra(EXTRA_NAME);
        server = it.getStringExtra(EXTRA_SERVER);
        token = it.getStringExtra(EXTRA_TOKEN);
        fileId = it.getStringExtra(EXTRA_FILE_ID);
        local = it.getStringExtra(EXTRA_LOCAL);
        if (name == null) name = "사진";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        zoom = new ZoomView(this);
        root.addView(zoom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 위쪽 메뉴 — 닫기 + 이름 + 저장. 반투명 검정 위에 흰 글씨로.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0x99000000);
        top.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));

        TextView close = Ui.text(this, "✕", 20f, 0xFFFFFFFF, true);
        close.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        close.setLayoutParams(clp);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        top.addView(close);

        TextView title = Ui.text(this, name, 14f, 0xFFFFFFFF, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 lets the title take whatever space is left between the close
        // and save buttons.
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView save = Ui.text(this, "저장", 13f, 0xFFFFFFFF, true);
        save.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        save.setBackground(Ui.round(Ui.MINT, 16f, this));
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveToDevice(); }
        });
        top.addView(save);

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        root.addView(top, tlp);

        status = Ui.text(this, "사진을 불러오는 중…", 13f, 0xFFFFFFFF, false);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        slp.setMargins(0, 0, 0, Ui.dp(this, 24));
        root.addView(status, slp);

        setContentView(root);
        // Started after setContentView so the loading text is already on screen; the bitmap
        // arrives later through the runnable posted to ui.
        load();
    }

    /**
     * A local path wins only if it names an existing regular file; otherwise a non-empty fileId
     * triggers a download; with neither, bmp stays null and the failure text is shown.
     */
    private void load() {
        new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                if (local != null && local.length() > 0 && new File(local).isFile()) {
                    bmp = decodeScaled(new File(local), 2200);
                } else if (fileId != null && fileId.length() > 0) {
                    HttpURLConnection c = null;
                    try {
                        String url = Protocol.httpBase(server) + "/f/" + fileId + "?t=" + Protocol.enc(token);
                        c = (HttpURLConnection) new URL(url).openConnection();
                        // Connecting gives up after 15 s and each read after 30 s; a timeout
                        // throws, and the catch turns it into a null bitmap.
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(30000);
                        InputStream in = c.getInputStream();
                        // The whole response is buffered in memory because the same bytes are
                        // decoded twice, once for bounds and once for pixels.
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[32768];
                        int n;
                        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                        in.close();
                        byte[] data = bo.toByteArray();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // The first pass only fills outWidth and outHeight without allocating
                        // pixels, so sample can choose a reduction before the real decode.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        opt.inSampleSize = sample(opt.outWidth, opt.outHeight, 2200);
                        opt.inJustDecodeBounds = false;
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    } catch (Exception e) { bmp = null; }
                    finally { if (c != null) try { c.disconnect(); } catch (Exception ig) {} }
                }
                final Bitmap result = bmp;
                ui.post(new Runnable() {
                    public void run() {
                        // Every failure path, from a missing file to a network or decode
                        // exception, ends here as a null result.
                        if (result == null) {
                            status.setText("사진을 불러오지 못했습니다. (보관 기간이 지났을 수 있습니다)");
                            return;
                        }
                        zoom.setImage(result);
                        status.setVisibility(View.GONE);
                    }
                });
            }
        }, "dwbt-image").start();
    }

    /**
     * Doubles the sample size while both dimensions, halved again, would still be at least need,
     * so the result is a power of two. Example with need 2200: 9000×8000 gives 2 (4500×4000),
     * since 8000/4 = 2000 would fall below; 5000×4000 keeps 1. Non-positive sizes, as after a
     * failed bounds decode, return 1.
     */
    private static int sample(int w, int h, int need) {
        int s = 1;
        if (w <= 0 || h <= 0) return s;
        while (w / (s * 2) >= need && h / (s * 2) >= need) s *= 2;
        return s;
    }

    /**
     * Same two-pass decode as the download path, reading the file twice; any exception yields
     * null, which load reports as a failure.
     */
    private static Bitmap decodeScaled(File f, int need) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
            opt.inSampleSize = sample(opt.outWidth, opt.outHeight, need);
            opt.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        } catch (Exception e) { return null; }
    }

    /** 보고 있는 사진을 기기에 저장 — 로컬 파일이 있으면 그대로, 없으면 서버에서 받아서. */
    private void saveToDevice() {
        toast("저장하는 중…");
        new Thread(new Runnable() {
            public void run() {
                File src = null;
                if (local != null && local.length() > 0 && new File(local).isFile()) {
                    src = new File(local);
                } else if (fileId != null && fileId.length() > 0) {
                    // The download goes into a dl folder under the app cache, created on demand,
                    // under a name produced by Fmt.safeName.
                    File dir = new File(getCacheDir(), "dl"); if (!dir.exists()) dir.mkdirs();
                    File dst = new File(dir, Fmt.safeName(name));
                    // src is set only when the download reports ok, so a failed download falls
                    // through to the error toast.
                    if (HttpFile.download(server, token, fileId, name, dst, null).ok) src = dst;
                }
                if (src == null) { ui.post(new Runnable() { public void run() { toast("저장하지 못했습니다. (보관 기간이 지났을 수 있습니다)"); } }); return; }
                // Runs on the worker thread; only the resulting toast is posted back to the main
                // thread.
                final Down.Saved s = Down.saveToDownloads(ImageZoomActivity.this, src, name, Fmt.mimeOf(name));
                ui.post(new Runnable() { public void run() { toast(s.ok ? "저장했습니다: " + s.path : s.error); } });
            }
        }, "dwbt-save").start();
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }

    /** 핀치로 확대·축소, 한 손가락으로 끌어서 이동. 탭으로는 닫지 않는다. */
    static class ZoomView extends ImageView {
        /**
         * m accumulates the fit, pinch and pan transforms and is applied with setImageMatrix after
         * each change; v is scratch space for reading and rewriting its nine values in clamp.
         */
        private final Matrix m = new Matrix();
        private final float[] v = new float[9];
        /**
         * scale is the current zoom factor; baseScale is the fit-to-view factor that the pinch
         * limits are measured against.
         */
        private float scale = 1f, baseScale = 1f;
        private final PointF last = new PointF();
        private float downX, downY;
        private boolean moved;
        private final ScaleGestureDetector detector;

        ZoomView(Context c) {
            super(c);
            // MATRIX scale type makes the view draw through m, so fit, onScale and clamp fully
            // control placement.
            setScaleType(ScaleType.MATRIX);
            detector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector d) {
                    float next = scale * d.getScaleFactor();
                    // Limits zoom to 0.9–6 times the fitted size. Example: baseScale 0.5, scale
                    // 2.9 and factor 1.1 give 3.19, capped to 3.0.
                    next = Math.max(baseScale * 0.9f, Math.min(baseScale * 6f, next));
                    // Only the ratio to the current scale is applied, so earlier transforms stay
                    // in m and the zoom centres on the fingers' focus point.
                    float f = next / scale;
                    scale = next;
                    m.postScale(f, f, d.getFocusX(), d.getFocusY());
                    clamp();
                    setImageMatrix(m);
                    return true;
                }
            });
        }

        void setImage(Bitmap b) {
            setImageBitmap(b);
            // Posted rather than called directly because fit returns early while the view still
            // has zero width or height.
            post(new Runnable() { public void run() { fit(); } });
        }

        /** 이미지를 뷰 안에 통째로 맞추고, 그 배율을 확대·축소의 기준 배율로 삼는다. */
        private void fit() {
            Drawable d = getDrawable();
            if (d == null || getWidth() == 0 || getHeight() == 0) return;
            float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
            if (iw <= 0 || ih <= 0) return;
            // The smaller ratio keeps the whole image visible; e.g. a 2000×1000 image in a
            // 1000×1600 view gives s = 0.5 and 550 px of margin above and below.
            float s = Math.min(getWidth() / iw, getHeight() / ih);
            m.reset();
            m.postScale(s, s);
            m.postTranslate((getWidth() - iw * s) / 2f, (getHeight() - ih * s) / 2f);
            scale = s; baseScale = s;
            setImageMatrix(m);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // The detector sees every event first so it can start a pinch; one-finger panning is
            // applied only while no scale gesture is in progress.
            detector.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(e.getX(), e.getY());
                    downX = e.getX(); downY = e.getY(); moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!detector.isInProgress()) {
                        // last is updated after each move, so dx and dy are the step since the
                        // previous event, not since the finger went down.
                        float dx = e.getX() - last.x, dy = e.getY() - last.y;
                        if (Math.abs(e.getX() - downX) > Ui.dp(getContext(), 6)
                                || Math.abs(e.getY() - downY) > Ui.dp(getContext(), 6)) moved = true;
                        m.postTranslate(dx, dy);
                        clamp();
                        setImageMatrix(m);
                        last.set(e.getX(), e.getY());
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // After a pinch, the finger that stays down pans on from where it is now.
                    int stays = e.getActionIndex() == 0 ? 1 : 0;
                    last.set(e.getX(stays), e.getY(stays));
                    break;
            }
            return true;
        }

        /** 이미지가 뷰보다 작으면 가운데로, 크면 빈 여백이 드러나지 않게 패닝을 제한한다. */
        private void clamp() {
            // Only MSCALE_X is read and used for both sides, which matches the uniform scaling
            // that fit and onScale apply.
            m.getValues(v);
            float tx = v[Matrix.MTRANS_X], ty = v[Matrix.MTRANS_Y];
            float s = v[Matrix.MSCALE_X];
            Drawable d = getDrawable();
            if (d == null) return;
            float iw = d.getIntrinsicWidth() * s, ih = d.getIntrinsicHeight() * s;
            float maxDx = Math.max(0, (iw - getWidth()) / 2f);
            float maxDy = Math.max(0, (ih - getHeight()) / 2f);
            // cx and cy are how far the image centre sits from the view centre; the allowed offset
            // is half the overflow, or zero when the image is smaller, which pins it to the
            // centre.
            float cx = tx + iw / 2f - getWidth() / 2f;
            float cy = ty + ih / 2f - getHeight() / 2f;
            float nx = Math.max(-maxDx, Math.min(maxDx, cx));
            float ny = Math.max(-maxDy, Math.min(maxDy, cy));
            // Example: view width 1000 and scaled width 1600 give maxDx 300, so tx ends between
            // -600 and 0 and neither edge can move inside the view.
            v[Matrix.MTRANS_X] = getWidth() / 2f - iw / 2f + nx;
            v[Matrix.MTRANS_Y] = getHeight() / 2f - ih / 2f + ny;
            m.setValues(v);
        }
    }
}
