/*
 * Loads sticker frame bitmaps from drawable resources, whose names come from StickerPack.resName,
 * and builds image views from them. Lookups go through two static caches: IDS maps "package/name"
 * to a resource id, and FRAMES maps that id to a decoded bitmap. frame() is the shared path:
 * animated() calls it once per frame to build a looping AnimationDrawable, and still() uses frame
 * 0. photo() decodes a file path directly and bypasses both caches.
 */
package com.dw.bluetalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 스티커 프레임 리소스 로딩 + AnimationDrawable 조립 캐시.
 *
 * 프레임은 drawable의 stk_{id}_f{0..4}를 호출 시점에 BitmapFactory로
 * 디코드해 LRU로 캐시한다. 캐시에서 evict되면 다시 필요할 때
 * 리소스에서 재디코드하므로 정상 동작은 유지된다.
 */
public final class Stickers {

    /** 프레임 캐시 — 한도 12MB(KB 단위로 계산). */
    private static final LruCache<Integer, Bitmap> FRAMES =
            new LruCache<Integer, Bitmap>(12 * 1024) {
                @Override
                protected int sizeOf(Integer key, Bitmap b) {
                    // KB 단위로 정규화
                    return Math.max(1, b.getByteCount() / 1024);
                }
            };

    /**
     * Misses are cached too, as id 0, so a missing resource is not looked up again until
     * clearCache().
     */
    private static final Map<String, Integer> IDS = new HashMap<>();

    private Stickers() {}

    public static int resId(Context c, String name) {
        String key = c.getPackageName() + "/" + name;
        Integer cached = IDS.get(key);
        if (cached != null) return cached;
        // getIdentifier returns 0 when no drawable has that name, and callers treat 0 as absent.
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        IDS.put(key, id);
        return id;
    }

    /** 단일 프레임 비트맵(정지 썸네일/프리뷰용). 캐시 경유. */
    public static Bitmap frame(Context c, StickerPack.Item item, int frame) {
        int rid = resId(c, StickerPack.resName(item.id, frame));
        if (rid == 0) return null;
        Bitmap b = FRAMES.get(rid);
        if (b != null) return b;
        try {
            // A decode failure or Throwable leaves b null, which is not cached, so the next call
            // tries again.
            b = BitmapFactory.decodeResource(c.getResources(), rid);
        } catch (Throwable ignored) { b = null; }
        if (b != null) FRAMES.put(rid, b);
        return b;
    }

    /** 5프레임 애니메이션 스프라이트 반복 재생 뷰. sizeDp는 한 변 크기 */
    public static ImageView animated(Context c, StickerPack.Item item, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setAdjustViewBounds(false);
        int px = Ui.dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setBackgroundColor(Color.TRANSPARENT);

        AnimationDrawable ad = new AnimationDrawable();
        ad.setOneShot(false);
        // Frames whose bitmap is null are skipped, so the animation can have fewer than FRAMES
        // frames or none.
        for (int i = 0; i < StickerPack.FRAMES; i++) {
            Bitmap b = frame(c, item, i);
            if (b != null) {
                // 프레임을 셀 가운데 정렬
                BitmapDrawable bd = new BitmapDrawable(c.getResources(), b);
                bd.setGravity(Gravity.CENTER);
                ad.addFrame(bd, StickerPack.FRAME_MS);
            }
        }
        v.setImageDrawable(ad);
        // Any Throwable from start() is swallowed, so the view is still returned.
        try { ad.start(); } catch (Throwable ignored) {}
        v.setContentDescription(item.label);
        return v;
    }

    /** 정지 스티커 — 첫 프레임만 표시 */
    public static ImageView still(Context c, StickerPack.Item item, int sizeDp) {
        ImageView v = new ImageView(c);
        int px = Ui.dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = frame(c, item, 0);
        if (b != null) v.setImageBitmap(b);
        v.setContentDescription(item.label);
        return v;
    }

    /** 사진 스티커 — 로컬 파일 이미지를 크게 표시 */
    public static ImageView photo(Context c, String path, int sizeDp) {
        ImageView v = new ImageView(c);
        int px = Ui.dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            // The image is decoded at full size on every call and is never cached.
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) v.setImageBitmap(b);
        } catch (Throwable ignored) {}
        return v;
    }

    /** 메모리 절약 — 프레임 캐시를 절반으로 축소 */
    public static void trim() {
        // Evicts least-recently-used frames down to half the limit; maxSize stays the same, so the
        // cache can refill.
        FRAMES.trimToSize(FRAMES.maxSize() / 2);
    }

    public static void clearCache() {
        FRAMES.evictAll();
        IDS.clear();
    }

    /** 첫 프레임 리소스가 존재하는지 */
    public static boolean ready(Context c, StickerPack.Item item) {
        // Only frame 0 is checked; frames 1 to 4 may still be missing.
        return resId(c, StickerPack.resName(item.id, 0)) != 0;
    }

    /** 자리 차지용 빈 뷰 */
    public static View spacer(Context c, int sizeDp) {
        View v = new View(c);
        int px = Ui.dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return v;
    }
}
