/*
 * Stores int, boolean and string settings as one JSON object in a file in the app's files
 * directory. Getters go through snapshot, which keeps one parsed JSONObject in static fields and
 * re-parses only when the file's modification time or length changes. Setters go through write,
 * which re-reads the file under a cross-process file lock, adds one key, writes and syncs a
 * temporary file, renames it over the live file, then clears the cache. While no file exists,
 * reads import values from SharedPreferences, and that import is only saved once some put runs.
 * Failures are swallowed, so getters fall back to the caller's default.
 */
package com.ralvinix.zexemulator;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;

import org.json.JSONObject;

/**
 * File-backed key/value prefs. Every read and write goes through a single JSON
 * file (zex_prefs.json) in app storage; reads are cached and re-read whenever
 * the file's modification time or length changes.
 */
public final class Prefs {

    /**
     * Guards the three cache fields and serialises writes inside this process; the file lock in
     * write covers other processes.
     */
    private static final Object LOCK = new Object();
    private static JSONObject cache;
    /**
     * The -1 values never equal what File returns, so the first snapshot always reads.
     */
    private static long cacheMod = -1L;
    private static long cacheLen = -1L;

    private Prefs() {}

    private static File file(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), "zex_prefs.json");
    }

    private static File lockFile(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), "zex_prefs.lock");
    }

    private static JSONObject readFile(Context c) {
        File f = file(c);
        // The migrated object is returned and cached but not written, so each put starts from
        // migrated values.
        if (!f.isFile()) return migrate(c);
        try {
            // The buffer is sized from the length at this moment; a shorter read stops at end of
            // stream.
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                while (off < b.length) {
                    int n = in.read(b, off, b.length - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(b, "UTF-8"));
        } catch (Throwable ignored) {
            // Any read or parse failure yields an empty object, so getters then return their
            // defaults.
            return new JSONObject();
        }
    }

    // Used while no prefs file exists: imports the scalar values from the
    // legacy SharedPreferences ("zex_prefs").
    private static JSONObject migrate(Context c) {
        JSONObject j = new JSONObject();
        try {
            Map<String, ?> all = c.getApplicationContext()
                    .getSharedPreferences("zex_prefs", Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                // Only types the getters can return are copied; longs, floats and string sets are
                // dropped.
                if (v instanceof Integer || v instanceof Boolean || v instanceof String) {
                    j.put(e.getKey(), v);
                }
            }
        } catch (Throwable ignored) {}
        return j;
    }

    private static JSONObject snapshot(Context c) {
        synchronized (LOCK) {
            File f = file(c);
            // For a missing file both values are 0, so the cache stays valid until the file
            // appears, e.g. mod 0 and len 0 match the stored pair on the second call.
            long mod = f.lastModified(), len = f.length();
            if (cache == null || mod != cacheMod || len != cacheLen) {
                cache = readFile(c);
                cacheMod = mod;
                cacheLen = len;
            }
            return cache;
        }
    }

    // Atomic + cross-process safe (file lock + fsync + rename).
    private static void write(Context c, String key, Object value) {
        synchronized (LOCK) {
            // Cross-process guard: without this, two processes writing at the
            // same time (read old -> write whole file) can drop each other's
            // keys. Lock released before this returns.
            FileChannel ch = null;
            FileLock lock = null;
            try {
                ch = new RandomAccessFile(lockFile(c), "rw").getChannel();
                lock = ch.lock();
                // Reads from disk rather than the cache, so keys written by another process since
                // the last snapshot are kept.
                JSONObject j = readFile(c);
                j.put(key, value);
                File tmp = new File(file(c).getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(j.toString().getBytes("UTF-8"));
                    out.getFD().sync(); // durable before replacing the live file
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file(c))) {
                    // Fallback for when rename cannot replace an existing target: delete it, then
                    // retry.
                    file(c).delete();
                    tmp.renameTo(file(c));
                }
                cache = null; // next read re-reads from disk
            } catch (Throwable ignored) {
            } finally {
                try { if (lock != null) lock.release(); } catch (Throwable ig) {}
                try { if (ch != null) ch.close(); } catch (Throwable ig) {}
            }
        }
    }

    public static int getInt(Context c, String k, int def) {
        try { return snapshot(c).optInt(k, def); } catch (Throwable t) { return def; }
    }
    public static void putInt(Context c, String k, int v) { write(c, k, v); }
    public static boolean getBool(Context c, String k, boolean def) {
        try { return snapshot(c).optBoolean(k, def); } catch (Throwable t) { return def; }
    }
    public static void putBool(Context c, String k, boolean v) { write(c, k, v); }
    public static String getString(Context c, String k, String def) {
        try {
            JSONObject j = snapshot(c);
            // The has check makes a missing key return def directly instead of going through
            // optString.
            return j.has(k) ? j.optString(k, def) : def;
        } catch (Throwable t) { return def; }
    }
    public static void putString(Context c, String k, String v) { write(c, k, v); }
}
