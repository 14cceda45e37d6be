/*
 * Copies a received installer file into the user-visible Downloads collection and reports where it
 * was saved. save checks its input and picks a file name, falling back to InstallPlan.fileNameFor
 * with the build version when none is given. On Android 10 and later it tries the MediaStore route
 * first and falls back to writing the file directly if that fails. Both routes use copy to move
 * the bytes and report through Saved, where an empty location means failure.
 */
package com.dw.bluetalk;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 받은 installer를 사용자 눈에 보이는 Download 폴더에도 저장한다.
 * Android 10 이상에서는 MediaStore를 먼저 쓰고, 실패 시 Download dir로 직접 쓴다.
 */
public final class DownloadStore {

    /**
     * Result of a save: where holds a display path such as "Download/app.apk", and uri is set only
     * by the MediaStore route.
     */
    public static final class Saved {
        public final String where;
        public final Uri uri;

        Saved(String where, Uri uri) {
            this.where = where == null ? "" : where;
            this.uri = uri;
        }

        /**
         * Success is judged only by a non-empty location, so NONE and every failure return false.
         */
        public boolean ok() {
            return !where.isEmpty();
        }

        /**
         * Takes the text after the last slash, so "Download/app.apk" gives "app.apk"; a path
         * without a slash is returned whole.
         */
        public String name() {
            int slash = where.lastIndexOf('/');
            return slash >= 0 ? where.substring(slash + 1) : where;
        }
    }

    /**
     * Shared failure result returned by every branch that cannot save.
     */
    private static final Saved NONE = new Saved("", null);

    private DownloadStore() {}

    public static Saved save(
            Context ctx,
            File source,
            String preferredName) {
        // A missing or zero-length source is rejected before any storage is touched.
        if (ctx == null || source == null || !source.isFile()
                || source.length() <= 0) {
            return NONE;
        }
        String name = preferredName == null
                || preferredName.trim().isEmpty()
                ? InstallPlan.fileNameFor(BuildInfo.VERSION_NAME)
                : preferredName.trim();
        // MediaStore.Downloads exists only from API 29, so older devices go straight to the direct
        // write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Saved saved = saveWithMediaStore(ctx, source, name);
            if (saved.ok()) {
                return saved;
            }
        }
        return saveDirect(ctx, source, name);
    }

    private static Saved saveWithMediaStore(
            Context ctx,
            File source,
            String name) {
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = null;
        OutputStream out = null;
        try {
            // 같은 이름의 이전 저장본을 지운다.
            try {
                // Removing an older entry with the same display name keeps repeated saves from
                // piling up renamed copies.
                resolver.delete(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{name});
            } catch (Throwable ignored) {
                // 삭제 실패는 무시하고 새 row로 저장한다.
            }
            ContentValues values = new ContentValues();
            values.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    name);
            values.put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    InstallPlan.APK_MIME);
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING set to 1 hides the row from other apps until the copy finishes and the
            // flag is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values);
            if (uri == null) {
                return NONE;
            }
            out = resolver.openOutputStream(uri);
            if (out == null) {
                resolver.delete(uri, null, null);
                return NONE;
            }
            copy(source, out);
            // Closing before clearing IS_PENDING makes sure the bytes are written first; out is
            // then nulled so the catch block does not close it a second time.
            out.close();
            out = null;
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            return new Saved("Download/" + name, uri);
        } catch (Throwable t) {
            // Deleting the half-written row keeps a partial installer from showing up in
            // Downloads.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Throwable ignored) {
                    // ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                    // ignore
                }
            }
            return NONE;
        }
    }

    private static Saved saveDirect(
            Context ctx,
            File source,
            String name) {
        try {
            // The direct route needs the legacy storage permission; without it the save fails
            // quietly and returns NONE.
            if (ctx.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return NONE;
            }
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                return NONE;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return NONE;
            }
            // FileOutputStream overwrites any existing file with the same name in the Downloads
            // directory.
            File target = new File(dir, name);
            FileOutputStream out = new FileOutputStream(target);
            try {
                copy(source, out);
            } finally {
                out.close();
            }
            return new Saved("Download/" + name, null);
        } catch (Throwable t) {
            return NONE;
        }
    }

    private static void copy(
            File source,
            OutputStream out) throws Exception {
        InputStream in = new FileInputStream(source);
        try {
            // Copies in 256 KiB chunks, and the loop ends when read returns -1 at end of stream.
            byte[] buf = new byte[256 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }
}
