/*
 * Loads game cover art into bitmaps off the UI thread and keeps them in a byte-bounded LRU cache.
 * load checks the cache first; on a miss it decodes on a two-thread pool and posts the result to
 * the main thread. decode prefers a custom cover file and falls back to the cover URI. It samples
 * down in two passes, first reading only the bounds to pick a power-of-two scale and then decoding
 * at that scale.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cover art loading with display-sized decoding and an LRU cache, decoded off
 * the UI thread.
 */
public final class Covers {

    public interface Callback {
        void onCover(Bitmap bitmap);
    }

    /**
     * The 16 MiB limit counts bitmap bytes, not entries, because sizeOf returns each bitmap's byte
     * count. The worker threads and the main thread share this cache.
     */
    static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Covers() {}

    /**
     * The key includes both cover fields, so changing either field produces a new key. The old
     * bitmap stays cached until drop or eviction removes it.
     */
    private static String key(GameEntry entry) {
        return entry.id + "|" + entry.customCover + "|" + entry.coverUri;
    }

    public static boolean has(GameEntry entry) {
        return !entry.customCover.isEmpty() || !entry.coverUri.isEmpty();
    }

    public static void drop(GameEntry entry) {
        CACHE.remove(key(entry));
    }

    /** Delivers the bitmap to callback.onCover: at once if cached, else on the main thread once decoded. */
    public static void load(final Context context, final GameEntry entry, final int reqWidth, final Callback callback) {
        final String key = key(entry);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            callback.onCover(cached);
            return;
        }
        // With no cover set, or later when decoding yields null, the callback is never called at
        // all.
        if (!has(entry)) return;
        POOL.execute(new Runnable() {
            public void run() {
                final Bitmap bmp = decode(context, entry, reqWidth);
                // The worker thread fills the cache, and the callback itself always runs on the
                // main looper through MAIN.
                if (bmp != null) CACHE.put(key, bmp);
                MAIN.post(new Runnable() {
                    public void run() {
                        if (bmp != null) callback.onCover(bmp);
                    }
                });
            }
        });
    }

    static Bitmap decode(Context context, GameEntry entry, int reqWidth) {
        try {
            if (!entry.customCover.isEmpty()) {
                // If the custom file is missing, the code falls through to coverUri. A null
                // context tells open() that the source is a plain file path.
                File file = new File(Library.get(context).coversDir(), entry.customCover);
                if (file.isFile()) {
                    return sample(null, file.getAbsolutePath(), reqWidth);
                }
            }
            if (!entry.coverUri.isEmpty()) {
                return sample(context, entry.coverUri, reqWidth);
            }
        } catch (Throwable t) {
            ErrLog.e("Covers", "decode failed", t);
        }
        return null;
    }

    private static Bitmap sample(Context context, String source, int reqWidth) throws Exception {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        open(context, source, probe);
        int scale = 1;
        // Doubles the scale while the halved width still reaches reqWidth, so the result is never
        // narrower than requested. Example: width 1000 and reqWidth 200 give scale 4, a
        // 250-pixel-wide decode. A failed probe (width 0) keeps scale 1.
        while (probe.outWidth > 0 && probe.outWidth / (scale * 2) >= reqWidth) {
            scale *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        return open(context, source, opts);
    }

    private static Bitmap open(Context context, String source, BitmapFactory.Options opts) throws Exception {
        // The bounds probe opens the source a second time, because the first stream is closed
        // after reading the header.
        if (context == null) {
            return BitmapFactory.decodeFile(source, opts);
        }
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(source));
        if (in == null) return null;
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }
}
