/*
 * Holds both ends of a Bluetooth file transfer. On the sending side, tooBig checks the size limit,
 * sha256 hashes the whole file, parts counts CHUNK-sized pieces, and readChunk with b64 turns
 * piece number i into frame text. On the receiving side, In takes begin once, then part for each
 * piece from seq 0 upward, then finish. finish closes the stream, compares the byte count and hash
 * with what begin was told, and deletes the file on any mismatch.
 */
package com.dw.bluetalk;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/** 블루투스 파일 전송의 규칙: 20MB 상한, 조각 나누기, SHA-256 확인, 받는 쪽 조립(In). */
public final class BtFile {
    /**
     * 20 × 1024 × 1024 bytes.
     */
    public static final long MAX = 20971520L;
    /** 한 part 프레임에 싣는 원본 바이트 수. */
    public static final int CHUNK = 12 * 1024;

    private BtFile() {}

    /**
     * A size exactly equal to MAX passes; only larger sizes are refused.
     */
    public static boolean tooBig(long size) { return size > MAX; }

    public static String sizeText(long bytes) { return ApkFile.sizeText(bytes); }

    /** 파일의 SHA-256(소문자 hex). 읽지 못하면 "". */
    public static String sha256(File f) {
        // Any exception, such as a missing file or an unavailable algorithm, ends in the catch
        // below and yields "".
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder b = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
            // 32-byte digest becomes 64 characters.
            for (byte x : md.digest()) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Ceiling division. For 30000 bytes, (30000 + 12287) / 12288 = 3 parts: 12288, 12288 and 5424
     * bytes. A size of 0 gives 0 parts.
     */
    public static int parts(long size) { return (int) ((size + CHUNK - 1) / CHUNK); }

    public static byte[] readChunk(File f, int index) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long off = (long) index * CHUNK;
            // The length is the smaller of CHUNK and the bytes left from off. It is floored at 0,
            // so an index past the end gives an empty array instead of a negative size. For 30000
            // bytes, index 2 starts at 24576 and reads 5424 bytes.
            byte[] out = new byte[(int) Math.max(0, Math.min(CHUNK, raf.length() - off))];
            raf.seek(off);
            raf.readFully(out);
            return out;
        }
    }

    /**
     * NO_WRAP keeps the encoded text free of line breaks.
     */
    public static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }

    /** 받는 파일 하나. part 는 순서대로(0, 1, 2…) 와야 한다. */
    public static final class In {
        /**
         * The strings start as "" so callers can read them before begin runs.
         */
        public String id = "", name = "", error = "";
        public File file;
        private long size, got;
        private String sha = "";
        /**
         * next is the seq that part expects next, and got counts the bytes written so far.
         */
        private int next;
        private OutputStream out;

        /**
         * All fields are stored before validation, so id and name are still set when begin fails.
         * FileOutputStream truncates any existing file of the same name in dir.
         */
        public boolean begin(File dir, String id, String name, long size, String sha) {
            this.id = id == null ? "" : id;
            this.name = Fmt.safeName(name);
            this.size = size;
            this.sha = sha == null ? "" : sha;
            // A negative announced size is refused along with an oversized one.
            if (size < 0 || tooBig(size)) {
                error = "블루투스로는 " + sizeText(MAX) + "까지 받을 수 있습니다 (" + sizeText(size) + ")";
                return false;
            }
            try {
                dir.mkdirs();
                file = new File(dir, this.name);
                out = new FileOutputStream(file);
                return true;
            } catch (IOException e) {
                error = "받을 파일을 만들지 못했습니다";
                return false;
            }
        }

        /**
         * Checks run in order: a stream is open, seq equals next, the Base64 decodes, and the
         * announced size is not exceeded. Any failure sets error and returns false without moving
         * next or got, and the stream stays open for cancel.
         */
        public boolean part(int seq, String base64) {
            if (out == null) { error = "받는 중인 파일이 없습니다"; return false; }
            if (seq != next) { error = "조각 순서가 맞지 않습니다 (" + next + "번 대신 " + seq + "번)"; return false; }
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // For example, with size 30000 and got 24576, a 6000-byte piece would reach 30576,
                // so it is refused before anything is written.
                if (got + data.length > size) { error = "알린 크기보다 많이 왔습니다"; return false; }
                out.write(data);
                got += data.length;
                next++;
                return true;
            } catch (Exception e) {
                error = "조각이 깨졌습니다";
                return false;
            }
        }

        /**
         * A size of 0 or less reports 100. got * 100 is computed in long, so it cannot overflow at
         * 20 MB; 15000 of 30000 gives 50.
         */
        public int percent() { return size <= 0 ? 100 : (int) (got * 100 / size); }

        /** 다 받았으면 "", 아니면 이유(크기나 SHA-256 이 다름). */
        public String finish() {
            // The stream is closed before the checks so every written byte is in the file when it
            // is hashed.
            close();
            if (got != size) return fail("크기가 맞지 않습니다 (" + sizeText(got) + " / " + sizeText(size) + ")");
            if (!sha256(file).equalsIgnoreCase(sha)) return fail("SHA-256 이 맞지 않습니다");
            return "";
        }

        /**
         * Can be called more than once, because close skips a null stream.
         */
        public void cancel(String why) {
            close();
            if (file != null) file.delete();
            error = why == null ? "" : why;
        }

        private String fail(String why) {
            cancel(why);
            return why;
        }

        /**
         * Close errors are ignored and out is always cleared, so a later part call reports that no
         * file is being received.
         */
        private void close() {
            if (out != null) try { out.close(); } catch (IOException ignored) {}
            out = null;
        }
    }
}
