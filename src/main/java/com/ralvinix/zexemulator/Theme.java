/*
 * Holds the app-wide colour palette in static fields and offers helpers that turn dp and sp values
 * into pixels and build rounded, stroked, gradient and ripple drawables. init picks the dark or
 * light palette from the stored "theme_mode" preference and the system night-mode flag, so it must
 * run before any colour is read. pressable adds a small shrink-on-touch animation to any view.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

public final class Theme {

    private Theme() {}

    /**
     * Starts as true but init overwrites it, and systemBars in Ui reads it to choose the bar icon
     * style.
     */
    public static boolean dark = true;

    /**
     * All of these are zero, which is fully transparent, until init runs, and they are copied into
     * views and drawables when those are built, so views built before a later init call keep the
     * old colours.
     */
    public static int BG, SURFACE, SURFACE_ALT, TEXT, TEXT_DIM, ACCENT,
            ACCENT_TEXT, ACCENT2, ON_ACCENT, SUCCESS, WARN, DIVIDER, SCRIM;

    public static void init(Context c) {
        // A mode of 0 always gives dark and 2 follows the system night flag; any other stored
        // value, such as 1, gives light.
        int mode = Prefs.getInt(c, "theme_mode", 0);
        boolean sysNight = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        dark = mode == 0 || (mode == 2 && sysNight);
        if (dark) {
            BG           = 0xFF0B1020;
            SURFACE      = 0xFF141C2F;
            SURFACE_ALT  = 0xFF1E2A47;
            TEXT         = 0xFFFFFFFF;
            TEXT_DIM     = 0xFF9DA9C7;
            ACCENT       = 0xFF2878FF;
            ACCENT_TEXT  = 0xFF19D5E8;
            ACCENT2      = 0xFF19D5E8;
            ON_ACCENT    = 0xFFFFFFFF;
            SUCCESS      = 0xFF3DDC97;
            WARN         = 0xFFFFB84D;
            DIVIDER      = 0xFF25314F;
            SCRIM        = 0xCC050814;
        } else {
            BG           = 0xFFF2F5FB;
            SURFACE      = 0xFFFFFFFF;
            SURFACE_ALT  = 0xFFE4EAF7;
            TEXT         = 0xFF0B1020;
            TEXT_DIM     = 0xFF4F5B7A;
            ACCENT       = 0xFF1F63E6;
            ACCENT_TEXT  = 0xFF1F63E6;
            ACCENT2      = 0xFF0E9FB3;
            ON_ACCENT    = 0xFFFFFFFF;
            SUCCESS      = 0xFF0F8F5C;
            WARN         = 0xFFB86E00;
            DIVIDER      = 0xFFD5DDEE;
            SCRIM        = 0xCC0B1020;
        }
    }

    public static int dp(Context c, int v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values, for
        // example 1 dp at density 2.75 gives 3.25 and then 3 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float dpf(Context c, float v) {
        // Unlike dp, this keeps the fraction, which suits stroke widths and other float sizes.
        return v * c.getResources().getDisplayMetrics().density;
    }

    public static float sp(Context c, float v) {
        return android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP, v,
                c.getResources().getDisplayMetrics());
    }

    /**
     * Replaces the top byte with a and keeps the RGB bits, so alpha(0xFF2878FF, 0x33) gives
     * 0x332878FF; a should be within 0 to 255 because higher bits are shifted out.
     */
    public static int alpha(int color, int a) {
        return (a << 24) | (color & 0x00FFFFFF);
    }

    public static GradientDrawable fill(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public static GradientDrawable stroke(int color, int strokeColor, int strokePx, int radius) {
        GradientDrawable d = fill(color, radius);
        d.setStroke(strokePx, strokeColor);
        return d;
    }

    public static GradientDrawable brandGradient(int radius) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFF2878FF, 0xFF19D5E8});
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * The opaque white mask only gives the ripple its rounded outline, and its colour is never
     * drawn; the ripple tint is the given colour at alpha 0x33.
     */
    public static Drawable rippleOver(Drawable content, int color, int radiusForMask) {
        return new RippleDrawable(
                ColorStateList.valueOf(alpha(color, 0x33)), content, fill(0xFFFFFFFF, radiusForMask));
    }

    public static Drawable ripple(int color, int radiusForMask) {
        return new RippleDrawable(
                ColorStateList.valueOf(alpha(color, 0x33)), null, fill(0xFFFFFFFF, radiusForMask));
    }

    /**
     * Replaces any touch listener already on the view, and returning false lets the event go on to
     * the view's normal click and ripple handling.
     */
    public static void pressable(android.view.View v) {
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View view, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                }
                return false;
            }
        });
    }
}
