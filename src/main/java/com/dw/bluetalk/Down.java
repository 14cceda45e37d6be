package com.dw.bluetalk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 파일 열기/저장.
 *
 * 업로드할 파일은 cacheDir/upload/에 실제 파일로 복사해 두고,
 * '다운로드'는 파일을 공개 다운로드 폴더에 복사하며,
 * '열기'는 URI를 외부 앱에 넘긴다.
 */
public final class Down {
    private Down() {}

    /** 원본 uri에서 표시용 파일명을 뽑는다(OpenableColumns → 경로 마지막 segment). */
    public static String displayName(Context ctx, Uri uri) {
        if (uri == null) return null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && n.length() > 0) return n;
                }
            }
        } catch (Exception ignore) {
        } finally { if (c != null) try { c.close(); } catch (Exception ignore) {} }
        // Without a DISPLAY_NAME, the last path segment may still contain '/', so only the text
        // after the last '/' is kept.
        String p = uri.getLastPathSegment();
        if (p == null) return null;
        int s = p.lastIndexOf('/');
        return s >= 0 ? p.substring(s + 1) : p;
    }

    /** 원본 uri의 크기(바이트). 모르면 -1. */
    public static long sizeOf(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !c.isNull(idx)) return c.getLong(idx);
            }
        } catch (Exception ignore) {
        } finally { if (c != null) try { c.close(); } catch (Exception ignore) {} }
        return -1;
    }

    /**
     * uri 내용을 cacheDir/upload/에 실제 파일로 복사한다(업로드용 스테이징).
     * 성공 시 File, 실패하거나 빈 파일이면 null.
     * 큰 파일도 메모리로 올리지 않고 스트리밍 복사한다.
     */
    public static File copyToCache(Context ctx, Uri uri, String nameHint) {
        File out = null;
        try {
            File dir = new File(ctx.getCacheDir(), "upload");
            if (!dir.exists()) dir.mkdirs();
            out = new File(dir, Fmt.safeName(nameHint == null ? "file" : nameHint));
            // A staged file with the same safe name is removed first, so each copy starts from an
            // empty file.
            if (out.exists()) out.delete();
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            try (InputStream is = in; OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
                os.flush();
            }
            // A zero-length result counts as failure, and the empty file is deleted.
            if (out.length() == 0) { out.delete(); return null; }
            return out;
        } catch (Exception e) {
            // A copy that failed part way leaves no partial file behind.
            if (out != null) out.delete();
            return null;
        }
    }

    /** 저장 결과. name = 최종 파일 이름. */
    public static final class Saved {
        public boolean ok;
        public Uri uri;          // 저장된 파일을 열 때 쓰는 URI
        public String error = "", path = "";
        public String name = "";
    }

    /**
     * src를 공개 다운로드 폴더에 저장한다. 버전별 방법:
     *  - Android 10+ : MediaStore Downloads. IS_PENDING으로 완료 알림.
     *  - Android 9 이하 : 외부 저장소 Download 폴더 직접 쓰기.
     *                     안 되면 getExternalFilesDir/saved로 대체(path로 알려줌).
     * mime이 null이거나 비어 있으면 "*&#47;*"로 한다.
     */
    public static Saved saveToDownloads(Context ctx, File src, String safeName, String mime) {
        Saved r = new Saved();
        // The name is sanitised before any check, so even a failed Saved carries the name that
        // would have been used.
        r.name = Fmt.safeName(safeName);
        if (src == null || !src.isFile()) { r.error = "파일이 없습니다."; return r; }
        // MediaStore.Downloads and RELATIVE_PATH exist from Android 10 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            Uri u = null;
            try {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, r.name);
                v.put(MediaStore.Downloads.MIME_TYPE, mime == null || mime.length() == 0 ? "*/*" : mime);
                // 경로는 Download/dW_Bluetalk.
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/dW_Bluetalk");
                // IS_PENDING=1 keeps the new entry from other apps until the copy below finishes.
                // It is cleared only after a successful write.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (u == null) { r.error = "다운로드 폴더에 저장할 수 없습니다."; return r; }
                try (OutputStream os = cr.openOutputStream(u); InputStream is = new FileInputStream(src)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    os.flush();
                }
                v.clear(); v.put(MediaStore.Downloads.IS_PENDING, 0);
                cr.update(u, v, null, null);   // 쓰기 완료 — pending 해제
                r.ok = true;
                r.uri = u;
                r.path = "Download/dW_Bluetalk/" + r.name;
                return r;
            } catch (Exception e) {
                // The unfinished pending entry is removed, so no hidden partial file stays.
                if (u != null) { try { cr.delete(u, null, null); } catch (Exception ignore) {} }
                r.error = "저장하지 못했습니다: " + e.getMessage(); return r;
            }
        }
        // Android 9 이하
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dW_Bluetalk");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, r.name);
            copyFile(src, out);
            r.ok = true; r.path = out.getAbsolutePath();
            // uriFor resolves by name inside DwFileProvider.dirOf, which is why the file is copied
            // there too. A share copy with the same name is replaced, so the uri opens this file.
            r.uri = DwFileProvider.uriFor(r.name);
            // 공유/열기용 폴더에도 복사 (같은 이름이 있으면 새 파일로 바꾼다)
            File shareCopy = new File(DwFileProvider.dirOf(ctx), r.name);
            try { copyFile(out, shareCopy); } catch (Exception ignore) {}
            return r;
        } catch (Exception e) {
            try {
                // 앱 전용 외부 폴더로 대체.
                File dir = new File(ctx.getExternalFilesDir(null), "saved");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, r.name);
                copyFile(src, out);
                r.ok = true; r.path = out.getAbsolutePath();
                r.uri = DwFileProvider.uriFor(r.name);
                File shareCopy = new File(DwFileProvider.dirOf(ctx), r.name);
                try { copyFile(out, shareCopy); } catch (Exception ignore) {}
                return r;
            } catch (Exception e2) { r.error = "저장하지 못했습니다: " + e2.getMessage(); return r; }
        }
    }

    /** A failed copy throws, so a failed save is not reported as saved. */
    private static void copyFile(File a, File b) throws Exception {
        try (InputStream is = new FileInputStream(a); OutputStream os = new FileOutputStream(b)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
        }
    }

    /**
     * 파일을 연다. 읽기 권한(grant)을 붙인다. 타입이 있으면 붙이고,
     * 실패하면 와일드카드 타입으로 한 번 더. 그래도 안 되면 안내.
     */
    public static void open(Context ctx, Uri fileUri, String mimeType) {
        if (fileUri == null) return;
        String mime = mimeType == null || mimeType.length() == 0 ? "*/*" : mimeType;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(fileUri, mime);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(i);
            return;
        } catch (Exception e1) {
            try {
                // 주어진 타입으로 열 앱이 없으면 와일드카드로 한 번 더.
                Intent i2 = new Intent(Intent.ACTION_VIEW);
                i2.setDataAndType(fileUri, "*/*");
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(i2);
                return;
            } catch (Exception e2) {
                Toast.makeText(ctx,
                        "이 파일을 열 수 있는 앱이 없습니다.\n[다운로드] 폴더에서 열어 주세요.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
