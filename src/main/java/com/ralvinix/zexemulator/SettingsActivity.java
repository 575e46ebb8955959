/*
 * Builds the emulator's settings screen in code: either a hub of category rows or one category
 * page, chosen by the "page" intent extra. onCreate prepares the shared helpers, then build()
 * creates the header and an empty scrolling container that the page builders fill through
 * section(). Each control writes its value straight to Prefs when it changes, so there is no save
 * step. Category rows start this same activity again with a page extra, so each page is its own
 * activity instance on the back stack. Results from the layout editor and the document picker
 * arrive in onActivityResult, which recreates the activity so it rebuilds from the stored state.
 */
package com.ralvinix.zexemulator;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Null means the hub. Any value not matched in build() adds nothing to content, while
     * pageTitle() still shows the about title.
     */
    private String page;
    /**
     * Set in build() before any page builder runs; every section and row method appends to it, so
     * it must exist first.
     */
    private LinearLayout content;
    /**
     * Bound to the main looper. It defers goHome out of a chip callback and carries BIOS import
     * results back from the worker thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Passed to startActivityForResult so onActivityResult can tell the layout editor's result
     * from the BIOS file picker's.
     */
    private static final int REQ_BIOS = 11, REQ_EDIT = 12;
    /**
     * These strings are what gets stored for the region; the position of each must match the label
     * array in bios(), because the selected chip index is used directly as an index into this
     * array.
     */
    private static final String[] REGIONS = {"AUTO", "US", "EU", "JP", "CN"};

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The helpers are initialised before build() because it reads Theme colours and L strings;
        // Theme.init must also come before Ui.systemBars, which takes Theme.BG.
        ErrLog.init(this);
        Fonts.init(this);
        L.init(this);
        Theme.init(this);
        Ui.systemBars(this, Theme.BG);
        // Missing when launched without the extra, which selects the hub.
        page = getIntent().getStringExtra("page");
        build();
    }

    private void build() {
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Theme.BG);
        L.applyDirection(root);

        LinearLayout header = Ui.hbox(this);
        Ui.pad(header, this, 8, 8, 16, 8);
        FrameLayout back = Icons.iconButton(this, "ic_back",
                Theme.TEXT, Theme.BG, L.t("back"));
        back.setOnClickListener(v -> finish());
        // In right-to-left layouts the back icon is mirrored so it points toward the reading
        // start.
        if (L.rtl()) back.setScaleX(-1f);
        header.addView(back);
        TextView title = Ui.text(this, pageTitle(), 22, Theme.TEXT, true);
        LinearLayout.LayoutParams tp = Ui.lp(Ui.WRAP, Ui.WRAP);
        tp.setMarginStart(Ui.dp(this, 8));
        header.addView(title, tp);
        root.addView(header, Ui.lp(Ui.MATCH, Ui.WRAP));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(this);
        Ui.pad(content, this, 16, 8, 16, 32);
        scroll.addView(content, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
        // A height of 0 with weight 1 makes the scroll area take all the space left under the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1f));
        setContentView(root);

        // The system and about pages each stack two sections, which is why section() shows
        // headings on those pages.
        if (page == null) hub();
        else if (page.equals("general")) general();
        else if (page.equals("graphics")) graphics();
        else if (page.equals("audio")) audio();
        else if (page.equals("controls")) controls();
        else if (page.equals("system")) { bios(); cards(); }
        else if (page.equals("about")) { about(); log(); }
    }

    /**
     * Mirrors the dispatch in build(); anything that is not null or a known page falls through to
     * the about title.
     */
    private String pageTitle() {
        if (page == null) return L.t("settings");
        if (page.equals("general")) return L.t("sec_general");
        if (page.equals("graphics")) return L.t("sec_graphics");
        if (page.equals("audio")) return L.t("sec_audio");
        if (page.equals("controls")) return L.t("sec_controls");
        if (page.equals("system")) return L.t("sec_system");
        return L.t("sec_about");
    }

    private void hub() {
        addCat("general", "ic_settings", "sec_general", "cat_general_sub");
        addCat("graphics", "ic_image", "sec_graphics", "cat_graphics_sub");
        addCat("audio", "ic_volume", "sec_audio", "cat_audio_sub");
        addCat("controls", "ic_gamepad", "sec_controls", "cat_controls_sub");
        addCat("system", "ic_save", "sec_system", "cat_system_sub");
        addCat("about", "ic_info", "sec_about", "cat_about_sub");
    }

    private void addCat(String target, String icon, String titleKey, String subKey) {
        LinearLayout row = Ui.hbox(this);
        // The ripple colour is TEXT at alpha 34 of 255, drawn over a rounded SURFACE fill. With a
        // null mask, the ripple is clipped to that rounded content layer.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(Theme.alpha(Theme.TEXT, 34)),
                Theme.fill(Theme.SURFACE, Ui.dp(this, 16)), null);
        row.setBackground(ripple);
        Ui.pad(row, this, 16, 14, 16, 14);
        row.setMinimumHeight(Ui.dp(this, 72));
        row.setClickable(true); row.setFocusable(true);

        row.addView(Icons.badge(this, icon, Theme.ACCENT_TEXT,
                Theme.alpha(Theme.ACCENT, 51), 44, 24));
        LinearLayout stack = Ui.vbox(this);
        stack.addView(Ui.text(this, L.t(titleKey), 16, Theme.TEXT, true));
        TextView sub = Ui.text(this, L.t(subKey), 12, Theme.TEXT_DIM, false);
        stack.addView(sub, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 2));
        LinearLayout.LayoutParams sp = Ui.lpw(Ui.WRAP, 1f);
        sp.setMarginStart(Ui.dp(this, 14));
        row.addView(stack, sp);
        // The back arrow is mirrored to act as a forward chevron
        ImageView chev = Icons.image(this, "ic_back", Theme.TEXT_DIM, 20);
        // Flipped in left-to-right layouts and left as is in right-to-left ones, so the chevron
        // always points the opposite way from the header's back button.
        chev.setScaleX(!L.rtl() ? -1f : 1f);
        row.addView(chev);
        // Each row opens a new instance of this activity for its page, so back returns to the hub.
        row.setOnClickListener(v -> {
            Intent it = new Intent(SettingsActivity.this, SettingsActivity.class);
            it.putExtra("page", target);
            startActivity(it);
        });
        Theme.pressable(row);
        content.addView(row, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 12));
    }

    private LinearLayout section(String name) {
        // Single-category pages already name the category in their title, so the heading is
        // dropped. The hub, system and about pages keep headings because system and about hold two
        // sections each.
        boolean inPage = page != null && !page.equals("system") && !page.equals("about");
        if (!inPage)
            content.addView(Ui.sectionTitle(this, name), Ui.lpt(this, Ui.WRAP, Ui.WRAP, 24));
        LinearLayout card = Ui.card(this);
        content.addView(card, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        return card;
    }

    private void label(LinearLayout card, String text, int topDp) {
        card.addView(Ui.text(this, text, 15, Theme.TEXT, false), Ui.lpt(this, Ui.WRAP, Ui.WRAP, topDp));
    }

    private void note(LinearLayout card, String text, int topDp) {
        card.addView(Ui.text(this, text, 12, Theme.TEXT_DIM, false), Ui.lpt(this, Ui.MATCH, Ui.WRAP, topDp));
    }

    private void chips(LinearLayout card, String[] items, int sel, Ui.Pick cb) {
        card.addView(Ui.chips(this, items, sel, cb), Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
    }

    private void general() {
        LinearLayout c = section(L.t("sec_general"));
        label(c, L.t("language"), 0);
        String[] langs = {L.t("lang_auto"), L.t("lang_ar"),
                L.t("lang_en"), L.t("lang_fr")};
        // The chip index itself is stored, so the order of langs defines what each saved value
        // means.
        chips(c, langs, Prefs.getInt(this, "lang", 0), i -> {
            Prefs.putInt(SettingsActivity.this, "lang", i);
            // Posted rather than called so the chip's callback returns before this activity
            // finishes and MainActivity is reopened.
            ui.post(SettingsActivity.this::goHome);
        });
        label(c, L.t("theme"), 16);
        String[] themes = {L.t("theme_dark"), L.t("theme_light"),
                L.t("theme_system")};
        chips(c, themes, Prefs.getInt(this, "theme_mode", 0), i -> {
            Prefs.putInt(SettingsActivity.this, "theme_mode", i);
            ui.post(SettingsActivity.this::goHome);
        });
    }

    private void goHome() {
        Intent it = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, every activity above it,
        // including any settings pages, is removed; finish() also ends this one.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    private void editLayout(String name) {
        Intent it = new Intent(this, LayoutEditActivity.class);
        // With no name the extra is left out, which is how both the add button and the default
        // chip open the editor.
        if (name != null) it.putExtra("name", name);
        startActivityForResult(it, REQ_EDIT);
    }

    private void bios() {
        LinearLayout c = section(L.t("sec_bios"));
        label(c, L.t("bios_region"), 0);
        String[] labels = {
                L.t("region_auto"), L.t("region_us"),
                L.t("region_eu"), L.t("region_jp"),
                L.t("region_cn")
        };
        // Maps the stored region string back to a chip index. For example, "JP" gives 3. A value
        // not in REGIONS leaves sel at 0, which is AUTO.
        String cur = Prefs.getString(this, "bios_region", "AUTO");
        int sel = 0;
        for (int i = 0; i < REGIONS.length; i++)
            if (REGIONS[i].equals(cur)) sel = i;
        chips(c, labels, sel, i ->
                Prefs.putString(SettingsActivity.this, "bios_region", REGIONS[i]));

        c.addView(Ui.switchRow(this, L.t("fastboot"), null,
                Prefs.getBool(this, "fastboot", true),
                on -> Prefs.putBool(SettingsActivity.this, "fastboot", on)),
                Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));

        c.addView(Ui.divider(this), Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        label(c, L.t("bios_files"), 16);
        // Valid entries show their region and version under the file name; invalid ones show their
        // error text instead.
        List<BiosManager.Entry> biosList = BiosManager.scan(this);
        if (biosList.isEmpty())
            c.addView(Ui.text(this, L.t("bios_none"), 14, Theme.WARN, false),
                    Ui.lpt(this, Ui.WRAP, Ui.WRAP, 8));
        for (BiosManager.Entry e : biosList) {
            LinearLayout row = Ui.hbox(this);
            row.setMinimumHeight(Ui.dp(this, 48));
            LinearLayout stack = Ui.vbox(this);
            stack.addView(Ui.text(this, e.name, 14, Theme.TEXT, false));
            stack.addView(Ui.text(this,
                    e.valid ? (e.region + "  " + e.version) : e.error,
                    12, Theme.TEXT_DIM, false), Ui.lpt(this, Ui.WRAP, Ui.WRAP, 2));
            row.addView(stack, Ui.lpw(Ui.WRAP, 1f));
            row.addView(Ui.text(this,
                    L.t(e.valid ? "bios_valid" : "bios_invalid"), 13,
                    e.valid ? Theme.SUCCESS : Theme.WARN, true));
            c.addView(row, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 4));
        }
        LinearLayout imp = Icons.button(this, "ic_add", L.t("bios_import"), false);
        imp.setOnClickListener(v -> {
            // The picker accepts any MIME type; the chosen document comes back under REQ_BIOS.
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            startActivityForResult(it, REQ_BIOS);
        });
        c.addView(imp, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));
        note(c, L.t("bios_note"), 12);
    }

    private void graphics() {
        LinearLayout c = section(L.t("sec_graphics"));
        label(c, L.t("backend"), 0);
        String[] be = {L.t("backend_auto"), L.t("backend_gl"),
                L.t("backend_vk"), L.t("backend_sw")};
        chips(c, be, Prefs.getInt(this, "gfx_backend", 0),
                i -> Prefs.putInt(SettingsActivity.this, "gfx_backend", i));

        label(c, L.t("resolution"), 16);
        // gfx_scale is stored as 1 to 4 and the chip index is scale minus 1, clamped to 0..3. A
        // stored 6 selects index 3 (4x), a stored 0 selects index 0, and the callback writes i + 1
        // back.
        int scaleIdx = Math.max(0, Math.min(3, Prefs.getInt(this, "gfx_scale", 1) - 1));
        String[] sc = {L.t("res_native"), "2x", "3x", "4x"};
        chips(c, sc, scaleIdx, i ->
                Prefs.putInt(SettingsActivity.this, "gfx_scale", i + 1));

        label(c, L.t("aspect"), 16);
        final String[] aspects = {L.t("aspect_stretch"), L.t("aspect_auto"), "4:3", "16:9",
                "10:7", "21:9", "20:9", "19.5:9"};
        // Stored as an index with a default of 2, which is "4:3"; reordering this array would
        // change what saved values mean.
        chips(c, aspects, Prefs.getInt(this, "aspect", 2),
                i -> Prefs.putInt(SettingsActivity.this, "aspect", i));

        c.addView(Ui.switchRow(this, L.t("fps_counter"), null,
                Prefs.getBool(this, "fps", false),
                on -> Prefs.putBool(SettingsActivity.this, "fps", on)),
                Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));
        note(c, L.t("perf_note"), 8);
    }

    private void audio() {
        LinearLayout c = section(L.t("sec_audio"));
        // Volume ranges from 0 to 100 and defaults to 100 when nothing is stored.
        c.addView(Ui.sliderRow(this, L.t("volume"), 0, 100,
                Prefs.getInt(this, "vol", 100), "%",
                v -> Prefs.putInt(SettingsActivity.this, "vol", v)));
        c.addView(Ui.switchRow(this, L.t("mute"), null,
                Prefs.getBool(this, "mute", false),
                on -> Prefs.putBool(SettingsActivity.this, "mute", on)),
                Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
    }

    private void controls() {
        LinearLayout c = section(L.t("sec_controls"));
        // Opacity is limited to 20..100 with a default of 70; size below is 60..140 with a default
        // of 100.
        c.addView(Ui.sliderRow(this, L.t("ctrl_opacity"), 20, 100,
                Prefs.getInt(this, "ctrl_opacity", 70), "%",
                v -> Prefs.putInt(SettingsActivity.this, "ctrl_opacity", v)));
        c.addView(Ui.sliderRow(this, L.t("ctrl_size"), 60, 140,
                Prefs.getInt(this, "ctrl_size", 100), "%",
                v -> Prefs.putInt(SettingsActivity.this, "ctrl_size", v)),
                Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));

        label(c, L.t("ctl_saved_layouts"), 16);
        final List<String> names = LayoutStore.names(this);
        if (!names.isEmpty()) {
            // Index 0 is the built-in default, so chip i maps to names.get(i - 1). For example,
            // with names [A, B] and B active, sel becomes 2.
            String[] items = new String[names.size() + 1];
            items[0] = L.t("ctl_default");
            for (int j = 0; j < names.size(); j++) items[j + 1] = names.get(j);
            String active = LayoutStore.active(this);
            int sel = 0;
            for (int j = 0; j < names.size(); j++)
                if (names.get(j).equals(active)) sel = j + 1;
            // The first callback sets the active layout, storing "" for the default; the second
            // opens the editor, with no name for the default.
            c.addView(Ui.chips(this, items, sel,
                    i -> LayoutStore.setActive(SettingsActivity.this, i == 0 ? "" : names.get(i - 1)),
                    i -> editLayout(i == 0 ? null : names.get(i - 1))),
                    Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        } else {
            note(c, L.t("ctl_none_saved"), 8);
        }
        LinearLayout add = Icons.button(this, "ic_add", L.t("ctl_add"), false);
        add.setOnClickListener(v -> editLayout(null));
        c.addView(add, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        if (!names.isEmpty()) {
            LinearLayout del = Icons.button(this, "ic_delete", L.t("ctl_delete"), false);
            del.setOnClickListener(v -> {
                String[] arr = names.toArray(new String[0]);
                // The menu items come from names in the same order, so idx indexes names directly.
                Ui.menu(SettingsActivity.this, L.t("ctl_delete"), arr, idx -> {
                    String n = names.get(idx);
                    Ui.confirm(SettingsActivity.this, L.t("ctl_delete"),
                            L.f("ctl_delete_q", n), L.t("delete"), () -> {
                                LayoutStore.delete(SettingsActivity.this, n);
                                // Recreating the activity rebuilds the layout chips and drops the
                                // deleted name.
                                recreate();
                            });
                });
            });
            c.addView(del, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        }
        note(c, L.t("ctl_long_press"), 8);
        c.addView(Ui.switchRow(this, L.t("haptic"), null,
                Prefs.getBool(this, "haptic", true),
                on -> Prefs.putBool(SettingsActivity.this, "haptic", on)),
                Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
    }

    private void cards() {
        LinearLayout c = section(L.t("sec_cards"));
        // listFiles returns null when the directory is missing or unreadable, which is treated the
        // same as having no cards. Entries that are not files are skipped.
        File dir = new File(Engine.dataDir(this), "memcards");
        File[] files = dir.listFiles();
        boolean any = false;
        if (files != null) for (File f : files) {
            if (!f.isFile()) continue;
            any = true;
            LinearLayout row = Ui.hbox(this);
            row.setMinimumHeight(Ui.dp(this, 48));
            LinearLayout stack = Ui.vbox(this);
            stack.addView(Ui.text(this, f.getName(), 14, Theme.TEXT, false));
            stack.addView(Ui.text(this, GameEntry.humanSize(f.length()), 12, Theme.TEXT_DIM, false),
                    Ui.lpt(this, Ui.WRAP, Ui.WRAP, 2));
            row.addView(stack, Ui.lpw(Ui.WRAP, 1f));
            FrameLayout del = Icons.iconButton(this, "ic_delete", Theme.WARN, Theme.SURFACE, L.t("delete"));
            // Each listener captures its own f. The result of delete() is not checked, and
            // recreate() rebuilds the list from what is actually on disk.
            del.setOnClickListener(v -> Ui.confirm(SettingsActivity.this, L.t("delete"),
                    L.f("card_delete_q", f.getName()), L.t("delete"), () -> {
                        // noinspection ResultOfMethodCallIgnored
                        f.delete();
                        recreate();
                    }));
            row.addView(del);
            c.addView(row, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 4));
        }
        if (!any)
            c.addView(Ui.text(this, L.t("cards_none"), 14, Theme.TEXT_DIM, false));
        note(c, L.t("cards_note"), 12);
    }

    private void log() {
        LinearLayout c = section(L.t("sec_log"));
        LinearLayout view = Icons.button(this, "ic_info", L.t("log_view"), false);
        view.setOnClickListener(v -> {
            // The text is read once when the dialog opens, so the copy action copies exactly this
            // snapshot rather than re-reading the log.
            final String text = ErrLog.read(24000);
            TextView tv = Ui.text(SettingsActivity.this,
                    text.isEmpty() ? L.t("log_empty") : text,
                    11, Theme.TEXT_DIM, false);
            tv.setTextIsSelectable(true);
            tv.setTypeface(Typeface.MONOSPACE);
            Ui.dialog(SettingsActivity.this, L.t("sec_log"), tv,
                    L.t("copy"), () -> {
                        ClipboardManager cm = (ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Example log", text));
                        Toast.makeText(SettingsActivity.this, L.t("copied"), Toast.LENGTH_SHORT).show();
                    }, L.t("close"), null);
        });
        c.addView(view);
        LinearLayout clear = Icons.button(this, "ic_delete", L.t("log_clear"), false);
        clear.setOnClickListener(v -> {
            // After clearing, the next view shows the empty-log placeholder.
            ErrLog.clear();
            Toast.makeText(this, L.t("ok"), Toast.LENGTH_SHORT).show();
        });
        c.addView(clear, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
    }

    private void about() {
        LinearLayout c = section(L.t("sec_about"));
        LinearLayout row = Ui.hbox(this);
        LogoView logo = new LogoView(this);
        row.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout stack = Ui.vbox(this);
        stack.addView(Ui.text(this, L.t("app_name"), 18, Theme.TEXT, true));
        stack.addView(Ui.text(this, L.t("version") + " 1.0", 12, Theme.TEXT_DIM, false),
                Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4));
        LinearLayout.LayoutParams sp = Ui.lpw(Ui.WRAP, 1f);
        sp.setMarginStart(Ui.dp(this, 12));
        row.addView(stack, sp);
        c.addView(row);
        note(c, L.t("license_note"), 16);
        LinearLayout lic = Icons.button(this, "ic_info", L.t("licenses"), false);
        lic.setOnClickListener(v -> {
            String body;
            try {
                // Reads the bundled license asset in 8 KB chunks until read returns 0 or less,
                // which happens at end of stream. Any failure replaces the body with the short
                // license name.
                InputStream in = getAssets().open("licenses/COPYING.GPLv3");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] bb = new byte[8192]; int n;
                while ((n = in.read(bb)) > 0) bo.write(bb, 0, n);
                in.close();
                body = bo.toString("UTF-8");
            } catch (Throwable e) { body = "GPL-3.0"; }
            TextView tv = Ui.text(SettingsActivity.this,
                    "ARMSX2 / PCSX2 - GPL-3.0\n" + "https://github.com/ARMSX2/ARMSX2\n" + "\n" + body,
                    11, Theme.TEXT_DIM, false);
            // Forced left to right so the license text keeps its layout in right-to-left
            // languages.
            tv.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            Ui.dialog(SettingsActivity.this, L.t("licenses"), tv, L.t("close"), null, null, null);
        });
        c.addView(lic, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));

        ZexBadge badge = new ZexBadge(this, 36, ZexBadge.STYLE_WIPE, Theme.TEXT_DIM, Theme.TEXT, Theme.ACCENT2, Theme.ACCENT);
        LinearLayout.LayoutParams bp = Ui.lpt(this, Ui.WRAP, Ui.WRAP, 24);
        bp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        c.addView(badge, bp);
        badge.play(300L);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any result from the layout editor, including a cancel, rebuilds the page so the saved
        // layout list is current.
        if (req == REQ_EDIT) { recreate(); return; }
        // Cancelled or empty picks are ignored; only a successful BIOS pick with a URI continues.
        if (req != REQ_BIOS || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The content query and the import do I/O, so they run on a worker thread and post back to
        // the main thread for UI work.
        new Thread(() -> {
            String name = null;
            Cursor cur = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            // The display name is taken from the first row's only column. It stays null if the
            // provider returns nothing, and importFrom still receives it.
            if (cur != null) { try { if (cur.moveToFirst()) name = cur.getString(0); } finally { cur.close(); } }
            // A null result means success; otherwise the returned string is shown in the failure
            // toast.
            final String err = BiosManager.importFrom(SettingsActivity.this, uri, name);
            ui.post(() -> {
                Toast.makeText(SettingsActivity.this,
                        err == null ? L.t("bios_imported") : L.f("bios_import_fail", err),
                        Toast.LENGTH_LONG).show();
                // Recreating the activity rebuilds the BIOS list so the imported file and its
                // validation status appear.
                recreate();
            });
        }).start();
    }
}
