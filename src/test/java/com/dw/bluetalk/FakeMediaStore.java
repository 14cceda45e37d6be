package com.dw.bluetalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The device's MediaStore for tests (Robolectric has none): rows are files under the cache, by id. */
public class FakeMediaStore extends ContentProvider {
    static final Map<String, File> FILES = new HashMap<>();
    static final Map<String, String> NAMES = new HashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        String id = String.valueOf(FILES.size() + 1);
        File f = new File(getContext().getCacheDir(), "media/" + id);
        f.getParentFile().mkdirs();
        FILES.put(id, f);
        NAMES.put(id, v.getAsString("_display_name"));
        return Uri.withAppendedPath(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
