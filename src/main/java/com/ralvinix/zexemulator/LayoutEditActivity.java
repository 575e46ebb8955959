/*
 * Lets the user edit a pad layout full-screen: a PadView in edit mode fills the screen under a
 * floating panel of opacity and size sliders and five buttons. The optional "name" extra picks the
 * saved layout to edit; without it a new layout is started. Slider moves are written to Prefs and
 * pushed into the pad at once. The layout itself reaches LayoutStore only through finishEdit. Both
 * finishEdit and onBackPressed first ask the pad whether anything changed, and only a save sets
 * RESULT_OK.
 */
package com.ralvinix.zexemulator;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-screen layout editor. Shows a {@link PadView} in edit mode with
 * opacity/size sliders and resize, reset, cancel and done actions. Saving
 * writes a named layout to {@link LayoutStore}.
 */
public class LayoutEditActivity extends Activity {

    private PadView pad;
    private String name; // null = brand new layout
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrLog.init(this);
        Fonts.init(this);
        L.init(this);
        Theme.init(this);
        // Read before build(), which uses it for the faint title and to choose which stored
        // layout, if any, the pad loads.
        name = getIntent().getStringExtra("name");
        build();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, for example after one of this screen's
        // dialogs closes.
        if (hasFocus) immersive();
    }

    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1020);
        L.applyDirection(root);
        // Layout name shown faintly behind the pad.
        TextView bg = Ui.text(this, name == null ? L.t("ctl_add") : name, 14, 0x33FFFFFF, false);
        bg.setGravity(Gravity.CENTER);
        root.addView(bg, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        pad = new PadView(this);
        pad.setSink(new PadView.Sink() {
            @Override
            public void button(int id, boolean pressed) { /* input is ignored while editing */ }
            @Override
            public void axis(int which, int value) { }
        });
        // Uses the same Prefs keys and defaults (70 and 100) that the sliders below read and
        // write.
        pad.configure(Prefs.getInt(this, "ctrl_opacity", 70), Prefs.getInt(this, "ctrl_size", 100));
        pad.loadLayout(name == null ? null : LayoutStore.get(this, name));
        pad.setEditMode(true);
        root.addView(pad, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        // ---- top controls ----
        LinearLayout top = Ui.vbox(this);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setBackground(Theme.fill(0xCC141C2F, Ui.dp(this, 16)));
        Ui.pad(top, this, 12, 8, 12, 8);

        TextView title = Ui.text(this, L.t("ctl_edit_hint"), 12, 0xFFFFFFFF, false);
        title.setGravity(Gravity.CENTER);
        top.addView(title);

        LinearLayout sliders = Ui.hbox(this);
        // Opacity spans 20–100 and size 60–140. Each callback saves its own value and rereads the
        // other from Prefs, because configure takes both: dragging size to 120 with opacity stored
        // at 70 calls configure(70, 120).
        sliders.addView(miniSlider(L.t("ctrl_opacity"), 20, 100,
                Prefs.getInt(this, "ctrl_opacity", 70), new Ui.Slide() {
            @Override
            public void onValue(int p) {
                Prefs.putInt(LayoutEditActivity.this, "ctrl_opacity", p);
                pad.configure(p, Prefs.getInt(LayoutEditActivity.this, "ctrl_size", 100));
            }
        }), Ui.lpw(Ui.WRAP, 1.0f));
        LinearLayout.LayoutParams sp = Ui.lpw(Ui.WRAP, 1.0f);
        sp.setMarginStart(Ui.dp(this, 16));
        sliders.addView(miniSlider(L.t("ctrl_size"), 60, 140,
                Prefs.getInt(this, "ctrl_size", 100), new Ui.Slide() {
            @Override
            public void onValue(int p) {
                Prefs.putInt(LayoutEditActivity.this, "ctrl_size", p);
                pad.configure(Prefs.getInt(LayoutEditActivity.this, "ctrl_opacity", 70), p);
            }
        }), sp);
        top.addView(sliders, Ui.lpt(this, Ui.dp(this, 420), Ui.WRAP, 4));

        // actions
        LinearLayout actions = Ui.hbox(this);
        actions.setGravity(Gravity.CENTER);
        actions.addView(editButton("\u2212", false, new Runnable() {
            public void run() {
                // Shrinks the selected control to 0.9 of its size; a false return means nothing is
                // selected, so the user is asked to select one first.
                if (!pad.resizeSelected(0.9f)) toast(L.t("ctl_select_first"));
            }
        }));
        actions.addView(editButton("+", false, new Runnable() {
            public void run() {
                if (!pad.resizeSelected(1.1f)) toast(L.t("ctl_select_first"));
            }
        }));
        actions.addView(editButton(L.t("ctl_reset"), false, new Runnable() {
            public void run() { pad.resetLayout(); }
        }));
        actions.addView(editButton(L.t("cancel"), false, new Runnable() {
            // Cancel goes through onBackPressed so unsaved changes get the same discard
            // confirmation as the back key.
            public void run() { onBackPressed(); }
        }));
        actions.addView(editButton(L.t("ctl_done"), true, new Runnable() {
            public void run() { finishEdit(); }
        }));
        top.addView(actions, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 6));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.topMargin = Ui.dp(this, 6);
        root.addView(top, lp);
        setContentView(root);
    }

    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }

    private View editButton(String label, boolean primary, final Runnable task) {
        LinearLayout b = Icons.button(this, null, label, primary);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { task.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP);
        lp.setMarginStart(Ui.dp(this, 4)); lp.setMarginEnd(Ui.dp(this, 4));
        b.setLayoutParams(lp);
        return b;
    }

    private View miniSlider(String label, int min, int max, int value, final Ui.Slide cb) {
        LinearLayout box = Ui.vbox(this);
        final TextView l = Ui.text(this, label + "  " + value + "%", 12, 0xFFFFFFFF, false);
        box.addView(l);
        SeekBar sb = new SeekBar(this);
        // SeekBar progress starts at 0, so the bar works in offsets from min. For size (60–140,
        // value 100), max becomes 80 and progress 40, and a reported progress of 40 maps back to
        // 100.
        sb.setMax(max - min);
        sb.setProgress(value - min);
        sb.setProgressTintList(ColorStateList.valueOf(0xFF19D5E8));
        sb.setThumbTintList(ColorStateList.valueOf(0xFF19D5E8));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                l.setText(label + "  " + (min + p) + "%");
                // The label follows every change, but the callback runs only for user drags, so
                // non-user progress changes never write Prefs.
                if (u) cb.onValue(min + p);
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) { }
            @Override
            public void onStopTrackingTouch(SeekBar s) { }
        });
        box.addView(sb, new LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(this, 36)));
        return box;
    }

    private void finishEdit() {
        // Nothing changed: close without saving and without setting a result.
        if (!pad.isEditDirty()) { finish(); return; }
        if (name != null) {
            // An existing layout is overwritten under its own name, and the active layout is left
            // as it was.
            LayoutStore.put(this, name, pad.exportLayout());
            toast(L.f("ctl_saved", name));
            setResult(RESULT_OK);
            finish();
            return;
        }
        final EditText et = new EditText(this);
        // Prefilled with an unused default name and fully selected, so typing replaces it.
        et.setText(LayoutStore.nextDefaultName(this));
        et.setSingleLine(true);
        et.setTextColor(Theme.TEXT);
        et.setTextSize(16);
        et.selectAll();
        Ui.dialog(this, L.t("ctl_name_title"), et, L.t("ctl_save"), new Runnable() {
            public void run() {
                // clean trims, turns newlines into spaces and cuts to 24 characters. An empty
                // result saves nothing and keeps the activity open, and a name already in use is
                // replaced because put overwrites that key.
                String n = LayoutStore.clean(et.getText().toString());
                if (n.isEmpty()) return;
                LayoutStore.put(LayoutEditActivity.this, n, pad.exportLayout());
                // A newly named layout becomes the active one.
                LayoutStore.setActive(LayoutEditActivity.this, n);
                toast(L.f("ctl_saved", n));
                setResult(RESULT_OK);
                finish();
            }
        }, L.t("cancel"), null);
    }

    @Override
    public void onBackPressed() {
        // An unchanged layout leaves normally; otherwise confirming the discard finishes without
        // saving and without RESULT_OK.
        if (!pad.isEditDirty()) { super.onBackPressed(); return; }
        Ui.confirm(this, L.t("ctl_edit_title"),
                L.t("ctl_discard_q"),
                L.t("ctl_discard"), new Runnable() {
            public void run() { finish(); }
        });
    }
}
