package com.ralvinix.zexemulator;

import android.content.Context;
import android.graphics.Typeface;

/**
 * One place that decides which font files (assets/fonts) to use, based on the
 * active language. RTL languages use Cairo; any LTR language uses Rajdhani.
 */
public final class Fonts {

    /**
     * These platform defaults are used until init; the Latin fields stay null until then.
     */
    private static Typeface arReg = Typeface.DEFAULT;
    private static Typeface arBold = Typeface.DEFAULT_BOLD;
    private static Typeface laReg = null;
    private static Typeface laBold = null;
    private static boolean loaded = false;

    private Fonts() {
    }

    private static Typeface load(Context ctx, String asset, Typeface fallback) {
        try {
            return Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** Safe to call again (no-op). */
    public static void init(Context ctx) {
        if (loaded) return;
        // Set before loading, so a failed font is not retried. Each failure falls back instead of
        // throwing.
        loaded = true;
        arReg = load(ctx, "fonts/cairo_regular.ttf", Typeface.DEFAULT);
        arBold = load(ctx, "fonts/cairo_bold.ttf", Typeface.DEFAULT_BOLD);
        // The Latin fonts fall back to the RTL pair just loaded, so after init neither can be
        // null.
        laReg = load(ctx, "fonts/rajdhani_regular.ttf", arReg);
        laBold = load(ctx, "fonts/rajdhani_bold.ttf", arBold);
    }

    /**
     * Before init, this returns the platform default.
     */
    public static Typeface regular() { return (!L.rtl() && laReg != null) ? laReg : arReg; }
    public static Typeface bold() { return (!L.rtl() && laBold != null) ? laBold : arBold; }

    /** Always Latin, regardless of language, when the Latin font is loaded. */
    public static Typeface latinRegular() { return laReg != null ? laReg : arReg; }
    public static Typeface latinBold() { return laBold != null ? laBold : arBold; }

    /**
     * Slight global size boost for the Latin font. 1.0 for RTL languages.
     */
    public static float scale() { return L.rtl() ? 1.0f : 1.12f; }
}
