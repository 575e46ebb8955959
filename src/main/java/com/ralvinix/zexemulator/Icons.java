/*
 * Builds tinted icons from drawable resources found by name, and small views around them. get
 * resolves, mutates, tints and sizes the drawable, returning null for an unknown name. image,
 * iconButton and badge all take their icons from get, so an unknown name leaves an empty but still
 * sized ImageView. button and iconButton put a ripple in the foreground color over a shape
 * background and register with Theme.pressable, while badge is a plain circle.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Icon helpers. Icons are drawables in res/drawable, looked up by name and
 * tinted at runtime. Helpers here build icon views, icon buttons and labelled
 * icon buttons consistently.
 */
public final class Icons {

    private Icons() {}

    /**
     * Adds 0.5 before the int cast so positive results round to nearest: at density 1.5, 15 dp
     * gives 22.5 + 0.5 = 23 px.
     */
    public static int dp(Context c, int dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Returns a tinted icon by resource name, or null if missing. */
    public static Drawable get(Context c, String name, int tint, int sizeDp) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists.
        if (id == 0) return null;
        // mutate() gives this drawable its own state, so tinting it does not recolor other
        // drawables loaded from the same resource.
        Drawable d = c.getResources().getDrawable(id).mutate();
        // A tint of 0 keeps the drawable's original colors.
        if (tint != 0) d.setTint(tint);
        int px = dp(c, sizeDp);
        d.setBounds(0, 0, px, px);
        return d;
    }

    public static ImageView image(Context c, String name, int tint, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageDrawable(get(c, name, tint, sizeDp));
        int px = dp(c, sizeDp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        v.setLayoutParams(lp);
        return v;
    }

    /** A labelled button: icon + label, themed and ripple-pressable. */
    public static LinearLayout button(Context c, String icon, String label, boolean primary) {
        int fg = primary ? Theme.ON_ACCENT : Theme.TEXT;
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        GradientDrawable base = primary
                ? Theme.brandGradient(dp(c, 12))
                : Theme.stroke(Theme.SURFACE, Theme.DIVIDER, dp(c, 1), dp(c, 12));
        // The ripple color is the foreground at alpha 0x33, drawn over the chosen base shape.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(fg, 0x33)),
                base, null));
        if (icon != null) b.addView(image(c, icon, fg, 20));
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(fg);
        t.setTextSize(15 * Fonts.scale());
        t.setTypeface(Fonts.bold());
        // The 8 dp left gap separates the label from the icon and is dropped for text-only
        // buttons.
        t.setPadding(icon != null ? dp(c, 8) : 0, 0, 0, 0);
        t.setSingleLine(true);
        b.addView(t);
        Theme.pressable(b);
        return b;
    }

    /** A circular bare icon button. */
    public static FrameLayout iconButton(Context c, String icon, int fg, int bgColor,
                                         String contentDesc) {
        FrameLayout b = new FrameLayout(c);
        b.setClickable(true);
        b.setFocusable(true);
        b.setContentDescription(contentDesc);
        int size = dp(c, 48);
        // A corner radius of half the 48 dp side turns the fill into a circle.
        GradientDrawable bg = Theme.fill(bgColor, size / 2);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(fg, 0x33)),
                bg, null));
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(get(c, icon, fg, 24));
        b.addView(iv, new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        Theme.pressable(b);
        return b;
    }

    /** A small icon badge (icon on a tinted circle). */
    public static FrameLayout badge(Context c, String icon, int fg, int bgColor, int outerDp, int iconDp) {
        FrameLayout f = new FrameLayout(c);
        // A radius of outerDp/2 makes the fill a circle; unlike iconButton this view is not
        // clickable and has no ripple.
        f.setBackground(Theme.fill(bgColor, dp(c, outerDp) / 2));
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(get(c, icon, fg, iconDp));
        f.addView(iv, new FrameLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, outerDp), dp(c, outerDp)));
        return f;
    }
}
