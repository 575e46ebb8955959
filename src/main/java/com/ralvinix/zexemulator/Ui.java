/*
 * Builds the app's screens in code: styled text, linear boxes, cards, chip rows, switch and slider
 * rows, and modal dialogs, all coloured from the static Theme palette, so Theme.init must run
 * first. The row builders take small callback interfaces (Pick, Toggle, Slide) and call them from
 * the view listeners. dialog is the shared builder behind message, confirm and menu: it caps the
 * height, wraps the content in a scroll view, adds action buttons and keeps the static openDialogs
 * count up to date. When a dialog is dismissed, the onDialogClosed hook runs shortly afterwards on
 * the main thread. systemBars paints the status and navigation bars and switches their icon style
 * to match Theme.dark.
 */
package com.ralvinix.zexemulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public final class Ui {

    private Ui() {}

    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static int dp(Context c, int v) { return Theme.dp(c, v); }

    /**
     * The sp size is multiplied by Fonts.scale() before use, and the 1.25 line multiplier spaces
     * lines out because font padding is turned off.
     */
    public static TextView text(Context c, CharSequence s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp * Fonts.scale());
        t.setTextColor(color);
        t.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.25f);
        return t;
    }

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lpt(Context c, int w, int h, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(c, topDp);
        return p;
    }

    /**
     * A zero width with a weight makes a horizontal LinearLayout share out the leftover space, so
     * this only suits horizontal boxes.
     */
    public static LinearLayout.LayoutParams lpw(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    public static void pad(View v, Context c, int l, int t, int r, int b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        l.setBackground(Theme.fill(Theme.SURFACE, dp(c, 16)));
        pad(l, c, 16, 16, 16, 16);
        return l;
    }

    /**
     * The 1 px width keeps the view non-empty while only its height adds gap.
     */
    public static View spacer(Context c, int hDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, hDp)));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.DIVIDER);
        // Math.max keeps the line at least 1 px tall even when density is so low that 1 dp rounds
        // to 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1))));
        return v;
    }

    public static TextView sectionTitle(Context c, String s) {
        return text(c, s, 16, Theme.ACCENT_TEXT, true);
    }

    public interface Pick { void onPick(int index); }

    public static HorizontalScrollView chips(Context c, String[] items, int selected, Pick cb) {
        return chips(c, items, selected, cb, null);
    }

    /**
     * Builds a scrollable row with one chip per item and highlights the chip at selected; if
     * selected is out of range, no chip is highlighted at first. cb must not be null, because
     * every click calls it.
     */
    public static HorizontalScrollView chips(Context c, String[] items, int selected,
                                             Pick cb, Pick onLong) {
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = hbox(c);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(WRAP, WRAP);
        scroll.addView(row, sp);

        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            TextView chip = text(c, items[i], 14, Theme.TEXT, false);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(dp(c, 48));
            chip.setMinWidth(dp(c, 56));
            pad(chip, c, 16, 0, 16, 0);
            chip.setClickable(true);
            chip.setFocusable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, dp(c, 48));
            lp.setMarginEnd(dp(c, 8));
            row.addView(chip, lp);
            styleChip(c, chip, i == selected);
            // Returning true consumes the long press, so the click callback does not also fire.
            if (onLong != null) {
                chip.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) { onLong.onPick(idx); return true; }
                });
            }
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Restyles every child by its index, which holds because the row contains only
                    // these chips, added in item order.
                    for (int j = 0; j < row.getChildCount(); j++) {
                        styleChip(c, (TextView) row.getChildAt(j), j == idx);
                    }
                    cb.onPick(idx);
                }
            });
        }
        return scroll;
    }

    /**
     * Builds a fresh drawable on each call, so selecting a chip swaps its whole background instead
     * of changing a shared one.
     */
    private static void styleChip(Context c, TextView t, boolean selected) {
        GradientDrawable bg = selected
                ? Theme.stroke(Theme.alpha(Theme.ACCENT, 0x33), Theme.ACCENT, Ui.dp(c, 1), Ui.dp(c, 12))
                : Theme.stroke(Theme.SURFACE, Theme.DIVIDER, Ui.dp(c, 1), Ui.dp(c, 12));
        // With no mask layer, the ripple is clipped to the rounded stroked content under it.
        t.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(Theme.TEXT, 0x22)), bg, null));
        t.setTextColor(selected ? Theme.ACCENT_TEXT : Theme.TEXT);
        t.setTypeface(selected ? Fonts.bold() : Fonts.regular());
    }

    public interface Toggle { void onToggle(boolean on); }

    public static LinearLayout switchRow(Context c, String title, String desc, boolean checked, Toggle cb) {
        LinearLayout row = hbox(c);
        row.setMinimumHeight(dp(c, 56));
        LinearLayout texts = vbox(c);
        texts.addView(text(c, title, 15, Theme.TEXT, false));
        if (desc != null) texts.addView(text(c, desc, 12, Theme.TEXT_DIM, false),
                lpt(c, WRAP, WRAP, 4));
        row.addView(texts, lpw(WRAP, 1f));

        Switch sw = new Switch(c);
        sw.setChecked(checked);
        // ColorStateList.valueOf gives one colour for every state, so the tints do not follow the
        // checked state on their own and must be reset whenever it changes.
        sw.setThumbTintList(ColorStateList.valueOf(checked ? Theme.ACCENT : Theme.TEXT_DIM));
        sw.setTrackTintList(ColorStateList.valueOf(Theme.alpha(checked ? Theme.ACCENT : Theme.TEXT_DIM, 0x66)));
        // Recolours the thumb and track with the same rules used at build time, then passes the
        // new state to cb, which must not be null.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                ((Switch) b).setThumbTintList(
                        ColorStateList.valueOf(on ? Theme.ACCENT : Theme.TEXT_DIM));
                ((Switch) b).setTrackTintList(ColorStateList.valueOf(
                        Theme.alpha(on ? Theme.ACCENT : Theme.TEXT_DIM, 0x66)));
                cb.onToggle(on);
            }
        });
        row.addView(sw, new LinearLayout.LayoutParams(WRAP, WRAP));
        return row;
    }

    public interface Slide { void onValue(int value); }

    public static LinearLayout sliderRow(Context c, String title, int min, int max, int value,
                                         String unit, Slide cb) {
        LinearLayout col = vbox(c);
        final TextView label = text(c, title + "  " + value + unit, 15, Theme.TEXT, false);
        col.addView(label);
        SeekBar bar = new SeekBar(c);
        // SeekBar progress starts at 0, so the range is shifted by min; with min 50, max 200 and
        // value 100, the bar max is 150, the progress is 50, and a progress of 75 reports 125.
        bar.setMax(max - min);
        // Set before the listener is attached, so building the row sends no callback.
        bar.setProgress(value - min);
        bar.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        bar.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                label.setText(title + "  " + (min + p) + unit);
                // The label tracks every change, but cb only hears changes the user makes.
                if (fromUser) cb.onValue(min + p);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        col.addView(bar, new LinearLayout.LayoutParams(MATCH, dp(c, 48)));
        return col;
    }

    /**
     * Any of title, content, okText or cancelText may be null, and that part is then left out; the
     * onOk and onCancel runnables are optional too.
     */
    public static Dialog dialog(Activity act, String title, View content,
                                String okText, Runnable onOk, String cancelText, Runnable onCancel) {
        final Dialog d = new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = d.getWindow();
        // A transparent window background lets the rounded root drawable show at its corners.
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(0));

        // Caps the dialog height at 86% of the screen height.
        final int maxH = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.86f);
        // Forcing an AT_MOST spec of maxH keeps the root no taller than 86% of the screen; for
        // example, with a 2000 px screen the limit is 1720 px.
        LinearLayout root = new LinearLayout(act) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Theme.fill(Theme.SURFACE, dp(act, 16)));
        pad(root, act, 24, 24, 24, 16);

        if (title != null) root.addView(text(act, title, 18, Theme.TEXT, true));
        if (content != null) {
            ScrollView sv = new ScrollView(act);
            sv.addView(content);
            // Weight 1 inside the capped root lets the scroll view shrink so the buttons stay
            // visible when the content is taller than the space left.
            root.addView(sv, new LinearLayout.LayoutParams(MATCH, WRAP, 1f));
            ((LinearLayout.LayoutParams) sv.getLayoutParams()).topMargin =
                    dp(act, title != null ? 12 : 0);
        }
        LinearLayout btns = hbox(act);
        btns.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // Cancel is added before OK, so the OK button lands at the end edge of the row.
        if (cancelText != null) {
            TextView cb = actionText(act, cancelText, Theme.TEXT_DIM);
            cb.setOnClickListener(new View.OnClickListener() {
                // Runs onCancel only from this button; a dismissal by back press or by tapping
                // outside still fires the dismiss listener but not onCancel.
                @Override public void onClick(View v) { d.dismiss(); if (onCancel != null) onCancel.run(); }
            });
            btns.addView(cb);
        }
        if (okText != null) {
            TextView ob = actionText(act, okText, Theme.ACCENT_TEXT);
            ob.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { d.dismiss(); if (onOk != null) onOk.run(); }
            });
            btns.addView(ob);
        }
        root.addView(btns, lpt(act, MATCH, WRAP, 16));
        L.applyDirection(root);
        d.setContentView(root);
        if (w != null) {
            int screenW = act.getResources().getDisplayMetrics().widthPixels;
            // The width is the smaller of screen width minus 32 dp and 420 dp; at density 2 on a
            // 1080 px screen that is min(1016, 840), which gives 840 px.
            w.setLayout(Math.min(screenW - dp(act, 32), dp(act, 420)), WRAP);
        }
        // Counted before show and lowered once per dismissal, clamped at zero, so the value is the
        // number of dialogs from this builder still open.
        openDialogs++;
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dlg) {
                openDialogs = Math.max(0, openDialogs - 1);
                // The hook is read when the dialog is dismissed, not when it is built, so the
                // value set at that moment is the one that runs.
                Runnable closed = onDialogClosed;
                // Posting with a 120 ms delay on the main looper runs the hook after the dismissal
                // has finished, not inside the dismiss callback.
                if (closed != null) new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(closed, 120);
            }
        });
        d.show();
        return d;
    }

    /**
     * Global hook that runs after any dialog from this class is dismissed; null means nothing
     * runs.
     */
    public static Runnable onDialogClosed;
    /**
     * Read and written only through the dialog builder's show and dismiss steps.
     */
    public static int openDialogs = 0;

    public static Dialog message(Activity act, String title, String body, String ok, Runnable onOk) {
        return dialog(act, title, text(act, body, 14, Theme.TEXT_DIM, false), ok, onOk, null, null);
    }

    public static Dialog confirm(Activity act, String title, String body, String ok, Runnable onOk) {
        return dialog(act, title, text(act, body, 14, Theme.TEXT_DIM, false),
                ok, onOk, L.t("cancel"), null);
    }

    public static Dialog menu(Activity act, String title, String[] items, Pick cb) {
        LinearLayout col = vbox(act);
        // The one-element array lets the row listeners reach the dialog, which is only created
        // after all the rows exist.
        final Dialog[] holder = new Dialog[1];
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            TextView row = text(act, items[i], 15, Theme.TEXT, false);
            row.setMinHeight(dp(act, 48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Theme.alpha(Theme.TEXT, 0x22)), null,
                    Theme.fill(0xFFFFFFFF, dp(act, 12))));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Dismisses before calling cb, so cb can open another dialog without this one
                    // still on screen.
                    if (holder[0] != null) holder[0].dismiss();
                    cb.onPick(idx);
                }
            });
            col.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        holder[0] = dialog(act, title, col, null, null, L.t("close"), null);
        return holder[0];
    }

    private static TextView actionText(Context c, String s, int color) {
        TextView t = text(c, s, 15, color, true);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(c, 48));
        t.setMinWidth(dp(c, 64));
        pad(t, c, 16, 0, 16, 0);
        t.setClickable(true);
        t.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(color, 0x33)), null,
                Theme.fill(0xFFFFFFFF, dp(c, 12))));
        return t;
    }

    /**
     * Also sets the window background, so areas not covered by content show the same colour as the
     * bars.
     */
    public static void systemBars(Activity act, int color) {
        Window w = act.getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);
        w.setBackgroundDrawable(new ColorDrawable(color));
        // Reads the current flags and changes only the two light-bar bits, so the other visibility
        // flags stay as they were; in the light theme, setting them makes the bar icons dark.
        int flags = w.getDecorView().getSystemUiVisibility();
        if (!Theme.dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                     | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                     | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        w.getDecorView().setSystemUiVisibility(flags);
    }
}
