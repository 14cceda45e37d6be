/*
 * Serves app files to other apps as a read-only content provider under the
 * com.dw.bluetalk.fileprovider authority. Static helpers create the share and updates folders in
 * the cache directory and build content URIs for them. Each query or openFile maps the URI to a
 * file through fileOf, which re-reads the roots declared in the file_paths XML resource on every
 * call and accepts a target only if its canonical path stays inside the matching root. query
 * reports display name and size, and openFile hands out a descriptor that is read-only unless a
 * writable mode is requested and that open succeeds.
 */
package com.dw.bluetalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DwFileProvider extends ContentProvider {

    static final String AUTHORITY = "com.dw.bluetalk.fileprovider";

    static final String SHARE_DIR = "share";

    static final String UPDATES_DIR = "updates";

    /**
     * Returns cache/share, creating it when absent, so callers can write into it right away.
     */
    static File dirOf(Context ctx) {
        File dir = new File(ctx.getCacheDir(), SHARE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    static File updatesDir(Context ctx) {
        File dir = new File(ctx.getCacheDir(), UPDATES_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Uri.encode escapes the name, including any '/', so it forms one path segment; for example,
     * "a b.txt" becomes .../share/a%20b.txt. The URI resolves only if the XML declares a root
     * named share.
     */
    public static Uri uriFor(String name) {
        return Uri.parse("content://" + AUTHORITY + "/"
                + SHARE_DIR + "/" + Uri.encode(name));
    }

    public static Uri uriForUpdates(File f) {
        return Uri.parse(InstallPlan.contentUri(f == null ? "" : f.getName()));
    }

    /**
     * Only the file name is kept, so the file must sit directly in the share folder to resolve.
     */
    public static Uri uriForFile(File f) {
        return uriFor(f.getName());
    }

    /**
     * The type is derived from the name alone; the file is not checked for existence.
     */
    @Override public String getType(Uri uri) {
        return Fmt.mimeOf(nameOf(uri));
    }

    @Override
    public boolean onCreate() {
        // Nothing is loaded here, because roots are read from resources on each lookup.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel,
                        String[] args, String order) {
        File f = fileOf(uri);
        if (f == null) {
            return null;
        }
        // With no projection, the cursor carries display name and size; requested columns it does
        // not recognize are filled with null.
        String[] cols = proj != null ? proj : new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cur = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                row[i] = f.getName();
            } else if (OpenableColumns.SIZE.equals(cols[i])) {
                row[i] = f.length();
            } else {
                row[i] = null;
            }
        }
        cur.addRow(row);
        return cur;
    }

    /**
     * Every write operation throws, so the provider only answers queries, type lookups and file
     * opens.
     */
    @Override public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException("read-only provider");
    }

    /**
     * The URI needs at least two segments, the root name and the file name; the last segment comes
     * back decoded, so /share/a%20b.txt gives "a b.txt".
     */
    static String nameOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.size() < 2) {
            return null;
        }
        String name = segs.get(segs.size() - 1);
        return name == null || name.length() == 0 ? null : name;
    }

    File fileOf(Uri uri) {
        String name = nameOf(uri);
        if (name == null) {
            return null;
        }

        // Because the name is decoded, an encoded separator or .. shows up here and is refused
        // before any path is built.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || "..".equals(name)) {
            return null;
        }
        List<Root> roots = roots();
        // getPath is decoded as well, so it matches the file-system name rather than the encoded
        // form.
        String path = uri.getPath() == null ? "" : uri.getPath();

        // Roots are tried in XML order, and the first whose prefix matches decides the result; a
        // target outside that root returns null without trying later roots.
        for (int i = 0; i < roots.size(); i++) {
            Root r = roots.get(i);
            String prefix = "/" + r.name + "/";
            if (!path.startsWith(prefix)) {
                continue;
            }
            try {
                // 정규 경로가 루트 안에 있을 때만 내어 준다
                File base = r.dir.getCanonicalFile();
                File target = new File(base, path.substring(
                        prefix.length())).getCanonicalFile();
                String bp = base.getPath();
                String tp = target.getPath();
                // Equality admits the root folder itself, and the separator suffix keeps a sibling
                // such as share2 from passing for share.
                if (tp.equals(bp) || tp.startsWith(bp + File.separator)) {
                    return target;
                }
            } catch (Throwable ignored) {

            }
            return null;
        }
        return null;
    }

    static final class Root {
        final String name;
        final File dir;
        Root(String name, File dir) {
            this.name = name;
            this.dir = dir;
        }
    }

    /**
     * The XML is parsed on every call; a parse error ends the scan and keeps the roots read so
     * far.
     */
    List<Root> roots() {
        List<Root> out = new ArrayList<Root>();
        Context ctx = getContext();
        if (ctx == null) {
            return out;
        }
        XmlResourceParser parser = null;
        try {
            parser = ctx.getResources().getXml(R.xml.file_paths);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                // Entries that lack a name or path attribute are skipped.
                if (name == null || path == null) {
                    continue;
                }
                File base = baseFor(ctx, tag);
                if (base == null) {
                    continue;
                }
                // The path attribute is resolved relative to the base directory of its tag.
                out.add(new Root(name, new File(base, path)));
            }
        } catch (Throwable ignored) {

        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (Throwable ignored) {

                }
            }
        }
        return out;
    }

    /**
     * Tags not listed here, and bases Android reports as null, such as unavailable external
     * storage, yield null, and the entry is skipped.
     */
    static File baseFor(Context ctx, String tag) {
        if ("files-path".equals(tag)) {
            return ctx.getFilesDir();
        }
        if ("cache-path".equals(tag)) {
            return ctx.getCacheDir();
        }
        if ("external-path".equals(tag)) {
            return Environment.getExternalStorageDirectory();
        }
        if ("external-files-path".equals(tag)) {
            return ctx.getExternalFilesDir(null);
        }
        if ("external-cache-path".equals(tag)) {
            return ctx.getExternalCacheDir();
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File f = fileOf(uri);
        // Directories and unresolved URIs are both reported as missing files.
        if (f == null || !f.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        int kind = InstallPlan.openMode(mode);
        boolean rw = kind == InstallPlan.MODE_READ_WRITE || kind == InstallPlan.MODE_WRITE;
        // For the open modes InstallPlan maps to MODE_READ_WRITE or MODE_WRITE, a writable open is
        // tried first. If it fails, the file is opened read-only instead of throwing.
        if (rw) {
            try {
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (Throwable t) {

            }
        }
        // Every other mode InstallPlan returns, and any writable open that failed, ends here with
        // a read-only descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
