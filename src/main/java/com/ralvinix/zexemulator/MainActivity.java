/*
 * Builds the game library home screen entirely in code, as a single ListView. Its non-selectable
 * header holds the brand row, the hero banner, the two stat cards, the add buttons, the search
 * row, the sort chips, the scan notice and the library title. GamesAdapter supplies rows of game
 * cards, and an empty-state footer follows them. The library snapshot flows through applyFilter
 * into the shown list, and the adapter slices that list into rows of columns() cards. BIOS
 * installs, rescans, imports and custom covers run in order on the single-thread bg executor and
 * post back through the ui handler, while the cover lookup uses its own thread guarded by
 * fetching. Picker results are dispatched by request code, and coverTarget carries the chosen game
 * across the image picker and across activity recreation.
 */
package com.ralvinix.zexemulator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library home screen: overview cards, add buttons and a searchable
 *  grid of games. */
public class MainActivity extends Activity {
    /**
     * Request codes let onActivityResult tell which picker returned: game files, a folder tree, or
     * a cover image.
     */
    private static final int REQ_ISO = 1;
    private static final int REQ_TREE = 2;
    private static final int REQ_COVER = 3;

    /**
     * Static, so it outlives activity recreation in the same process; a recreate() after a theme
     * or language change does not replay the splash.
     */
    private static boolean splashShown;

    /**
     * Main-looper handler; background jobs post their view updates through it because views may
     * only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued jobs (BIOS install, rescan, imports, cover saves) run one at a
     * time in submission order.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private ListView list;
    private GamesAdapter adapter;
    private LinearLayout emptyBox;
    private ProgressBar progress;
    private TextView scanLabel, statGames, statBios, libTitle;
    private FrameLayout heroHolder;
    private EditText search;

    /**
     * Filtered and sorted subset of the library that the grid shows; applyFilter rebuilds it and
     * GamesAdapter reads it by index.
     */
    private final List<GameEntry> shown = new ArrayList<>();
    /**
     * Trimmed, lowercased search text; an empty string means no filtering.
     */
    private String query = "";
    /**
     * Chip index: 0 sorts by title ascending, 1 by size largest first, 2 by most recently added;
     * it is persisted under "sort".
     */
    private int sort;
    /**
     * Game whose cover is being picked; set before the image picker opens and read when REQ_COVER
     * returns.
     */
    private GameEntry coverTarget;
    /**
     * Theme and language signature captured when the views were built, compared again in onResume.
     */
    private String uiSig = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Helpers are initialised before build(), which reads Theme colours, Fonts and L strings
        // while creating views.
        ErrLog.init(this);
        Fonts.init(this);
        L.init(this);
        Theme.init(this);
        Ui.systemBars(this, Theme.BG);
        uiSig = currentSig();
        sort = Prefs.getInt(this, "sort", 0);

        // build() must come first: reload's applyFilter writes into libTitle, emptyBox and
        // adapter, which only exist afterwards.
        build();
        reload();
        // A cover pick in progress outlives recreation: its game is found again by id.
        String cover = b == null ? null : b.getString("coverTarget");
        // If the saved id no longer matches any game (for example it was removed), coverTarget
        // stays null and the returning pick is ignored.
        if (cover != null) for (GameEntry g : Library.get(this).snapshot()) if (g.id.equals(cover)) coverTarget = g;

        // Bundled BIOS files are installed off the main thread, then the status card is refreshed
        // so its count includes them.
        bg.execute(() -> {
            BiosManager.installBundled(MainActivity.this);
            ui.post(this::refreshStatus);
        });

        // Splash appears once per process; setting the flag first means a recreate during the
        // splash will not show it again.
        if (!splashShown) { splashShown = true; showSplash(); }
    }

    /** Rebuild only if something that markup depends on changed while the
     *  activity was in the background (theme, language). recreate() stores
     *  the new signature in onCreate, so this cannot loop. */
    @Override protected void onResume() {
        super.onResume();
        L.init(this);
        Theme.init(this);
        // Example: switching from dark to light changes the prefix from "d" to "l", so the
        // activity rebuilds. The return skips refreshing views that are about to be discarded.
        if (!uiSig.equals(currentSig())) { recreate(); return; }
        refreshStatus();
        refreshHero();
    }

    /**
     * Theme flag "d" or "l" followed by whatever L.current() returns; any change in either part
     * alters the string.
     */
    private String currentSig() { return (Theme.dark ? "d" : "l") + L.current(); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the id is stored; onCreate resolves it back to a GameEntry from the library
        // snapshot.
        if (coverTarget != null) out.putString("coverTarget", coverTarget.id);
    }

    /**
     * shutdown() stops the executor from accepting new jobs but lets jobs already queued finish.
     */
    @Override protected void onDestroy() { super.onDestroy(); bg.shutdown(); }

    // --- layout --------------------------------------------------------

    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Theme.BG);
        // Applied to the root so right-to-left languages mirror the whole layout, except rows that
        // later force LTR.
        L.applyDirection(root);

        // One ListView is used for everything (header, grid rows, empty
        // footer); it only builds the rows actually on screen.
        list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        // Passing false makes the header non-selectable, so taps on its controls are not treated
        // as list item clicks.
        list.addHeaderView(buildHeader(), null, false);
        emptyBox = buildEmpty();
        // The footer is added once and only shown or hidden by applyFilter, so the list never has
        // to be re-wired.
        list.addFooterView(emptyBox, null, false);
        adapter = new GamesAdapter();
        list.setAdapter(adapter);

        root.addView(list, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        setContentView(root);
    }

    /** A TextView laid out as plain LTR Latin, so English brand text keeps
     *  the Latin font and direction inside an RTL layout. */
    private TextView latin(String s, int sp, int color, boolean bold) {
        TextView t = Ui.text(this, s, sp, color, bold);
        t.setTypeface(bold ? Fonts.latinBold() : Fonts.latinRegular());
        // The size is scaled 12% above the requested value, e.g. 22sp becomes about 24.6sp and
        // 12sp about 13.4sp.
        t.setTextSize(sp * 1.12f);
        t.setTextDirection(View.TEXT_DIRECTION_LTR);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    private View buildHeader() {
        LinearLayout h = Ui.vbox(this);
        Ui.pad(h, this, 16, 16, 16, 8);

        // Brand row. The wordmark is always Latin, and the row is forced
        // LTR so the settings button keeps its place after the title block.
        LinearLayout brand = Ui.hbox(this);
        // Forced LTR so the logo, title and settings button keep the same left-to-right order in
        // RTL languages.
        brand.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LogoView logo = new LogoView(this);
        brand.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout title = Ui.vbox(this);
        title.addView(latin("Northwind Emulator", 22, Theme.TEXT, true));
        title.addView(latin("by Northwind Labs", 12, Theme.TEXT_DIM, false),
                Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4));
        // Weight 1 gives the title block all the leftover width, which pushes the settings button
        // to the far edge.
        LinearLayout.LayoutParams tp = Ui.lpw(Ui.WRAP, 1f);
        tp.setMarginStart(Ui.dp(this, 12));
        brand.addView(title, tp);
        FrameLayout settings = Icons.iconButton(this, "ic_settings", Theme.TEXT, Theme.SURFACE, "Settings");
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        brand.addView(settings); // appended last, so it lands on the end edge
        h.addView(brand, Ui.lp(Ui.MATCH, Ui.WRAP));

        // Hero banner, filled in by refreshHero(), then the overview cards.
        heroHolder = new FrameLayout(this);
        // Stays hidden until refreshHero finds at least one game to feature.
        heroHolder.setVisibility(View.GONE);
        h.addView(heroHolder, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));

        LinearLayout stats = Ui.hbox(this);
        // Baseline alignment is turned off so the two cards line up by their tops rather than by
        // text baselines.
        stats.setBaselineAligned(false);
        statGames = new TextView(this);
        statBios = new TextView(this);
        View gamesCard = statCard("ic_gamepad", L.t("games"), statGames, null);
        // Only the BIOS card is clickable; it opens settings on the "system" page, where BIOS
        // files are managed.
        View biosCard = statCard("ic_save", L.t("bios"), statBios,
                v -> {
                    Intent s = new Intent(this, SettingsActivity.class);
                    s.putExtra("page", "system");
                    startActivity(s);
                });
        // Both cards have weight 1, so they split the width equally around an 8dp gap.
        LinearLayout.LayoutParams gamesLp = Ui.lpw(Ui.WRAP, 1f);
        gamesLp.setMarginEnd(Ui.dp(this, 8));
        stats.addView(gamesCard, gamesLp);
        stats.addView(biosCard, Ui.lpw(Ui.WRAP, 1f));
        h.addView(stats, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));

        LinearLayout actions = Ui.hbox(this);
        LinearLayout addGame = Icons.button(this, "ic_add", L.t("add_game"), true);
        addGame.setOnClickListener(v -> pickIso());
        LinearLayout addFolder = Icons.button(this, "ic_create_folder", L.t("add_folder"), false);
        // Folder picker with read and persistable flags; the chosen tree comes back under
        // REQ_TREE.
        addFolder.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), REQ_TREE));
        actions.addView(addGame, Ui.lpw(Ui.WRAP, 1f));
        LinearLayout.LayoutParams folderLp = Ui.lpw(Ui.WRAP, 1f);
        folderLp.setMarginStart(Ui.dp(this, 8));
        actions.addView(addFolder, folderLp);
        h.addView(actions, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));

        LinearLayout searchRow = Ui.hbox(this);
        searchRow.setBackground(Theme.fill(Theme.SURFACE, Ui.dp(this, 12)));
        Ui.pad(searchRow, this, 12, 0, 4, 0);
        searchRow.addView(Icons.image(this, "ic_search", Theme.TEXT_DIM, 20));
        search = new EditText(this);
        search.setHint(L.t("search_hint"));
        search.setHintTextColor(Theme.TEXT_DIM);
        search.setTextColor(Theme.TEXT);
        search.setTextSize(15);
        search.setTypeface(Fonts.regular());
        search.setSingleLine(true);
        search.setBackground(null);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {
                // Locale.US lowercasing keeps matching independent of the device locale, whose
                // case rules can differ. Each keystroke refilters at once.
                query = s.toString().trim().toLowerCase(Locale.US);
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        LinearLayout.LayoutParams sp = Ui.lpw(Ui.dp(this, 48), 1f);
        sp.setMarginStart(Ui.dp(this, 8));
        searchRow.addView(search, sp);
        FrameLayout refresh = Icons.iconButton(this, "ic_refresh", Theme.TEXT, Theme.SURFACE, L.t("refresh"));
        // Rescans every library entry, not just new files.
        refresh.setOnClickListener(v -> rescan());
        searchRow.addView(refresh);
        h.addView(searchRow, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));

        // Sort order chips; the choice is remembered.
        h.addView(Ui.chips(this, new String[]{
                L.t("sort_name"), L.t("sort_size"), L.t("sort_recent")
        }, sort, which -> {
            // The new index takes effect in applyFilter's comparator and is also saved for the
            // next launch.
            sort = which;
            Prefs.putInt(this, "sort", which);
            applyFilter();
        }), Ui.lpt(this, Ui.MATCH, Ui.WRAP, 12));

        // Scanning notice, hidden until a scan is running.
        LinearLayout scanRow = Ui.hbox(this);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Theme.ACCENT));
        scanRow.addView(progress, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        scanLabel = Ui.text(this, L.t("scanning"), 13, Theme.TEXT_DIM, false);
        LinearLayout.LayoutParams slp = Ui.lp(Ui.WRAP, Ui.WRAP);
        slp.setMarginStart(Ui.dp(this, 8));
        scanRow.addView(scanLabel, slp);
        // No field holds this row, so setScanning finds it through this tag.
        scanRow.setTag("scanRow");
        scanRow.setVisibility(View.GONE);
        h.addView(scanRow, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 12));

        libTitle = Ui.text(this, L.t("library"), 16, Theme.TEXT, true);
        h.addView(libTitle, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 16));
        return h;
    }

    private View statCard(String icon, String label, TextView value, View.OnClickListener onClick) {
        LinearLayout c = Ui.vbox(this);
        // The ripple is layered over the rounded surface fill to give press feedback.
        c.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(Theme.TEXT, 34)),
                Theme.fill(Theme.SURFACE, Ui.dp(this, 16)), null));
        Ui.pad(c, this, 12, 12, 12, 12);
        c.addView(Icons.badge(this, icon, Theme.ACCENT_TEXT,
                Theme.alpha(Theme.ACCENT, 51), 32, 18));
        value.setTextSize(14);
        value.setTypeface(Fonts.bold());
        value.setTextColor(Theme.TEXT);
        value.setIncludeFontPadding(false);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(value, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 12));
        c.addView(Ui.text(this, label, 11, Theme.TEXT_DIM, false), Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4));
        // Only cards given a listener become clickable, so the games card gives no press feedback.
        if (onClick != null) { c.setClickable(true); c.setOnClickListener(onClick); }
        return c;
    }

    private LinearLayout buildEmpty() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(box, this, 32, 32, 32, 48);
        box.addView(Icons.badge(this, "ic_gamepad", Theme.ACCENT_TEXT,
                Theme.alpha(Theme.ACCENT, 51), 72, 36));
        TextView t = Ui.text(this, L.t("empty_title"), 18, Theme.TEXT, true);
        t.setGravity(Gravity.CENTER);
        // The tags let applyFilter find these texts and switch between the empty-library and
        // no-results messages.
        t.setTag("emptyTitle");
        box.addView(t, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));
        TextView b = Ui.text(this, L.t("empty_body"), 14, Theme.TEXT_DIM, false);
        b.setGravity(Gravity.CENTER);
        b.setTag("emptyBody");
        box.addView(b, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        TextView note = Ui.text(this, L.t("perf_note"), 12, Theme.TEXT_DIM, false);
        note.setGravity(Gravity.CENTER);
        box.addView(note, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 24));
        return box;
    }

    // --- splash --------------------------------------------------------

    private void showSplash() {
        FrameLayout splash = new FrameLayout(this);
        // Clickable so taps are consumed by the splash instead of reaching the list beneath; its
        // click listener closes it.
        splash.setClickable(true);
        splash.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B1020, 0xFF10234F}));
        LinearLayout mid = Ui.vbox(this);
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        mid.addView(new LogoView(this), new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 112)));
        mid.addView(Ui.text(this, L.t("app_name"), 28, 0xFFFFFFFF, true),
                Ui.lpt(this, Ui.WRAP, Ui.WRAP, 24));
        mid.addView(Ui.text(this, L.t("by_zex"), 13, 0xFF9DA9C7, false),
                Ui.lpt(this, Ui.WRAP, Ui.WRAP, 8));
        splash.addView(mid, new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.CENTER));
        ZexBadge badge = new ZexBadge(this, 36, ZexBadge.STYLE_EMERGE, 0xFF9DA9C7, 0xFFFFFFFF, 0xFF19D5E8, 0xFF2878FF);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = Ui.dp(this, 48);
        splash.addView(badge, bp);
        L.applyDirection(splash);
        // Added to the root FrameLayout after the list, so it covers the list until it is removed.
        root.addView(splash, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Status bars take the splash colour while it shows and go back to Theme.BG once it is
        // removed.
        Ui.systemBars(this, 0xFF0B1020);
        badge.play(300);

        Runnable close = () -> {
            // Both a tap and the 2600 ms timer call close. The tag marks a fade already under way,
            // and a null parent means the splash is already gone, so the fade runs only once.
            if (splash.getParent() == null || splash.getTag() != null) return;
            splash.setTag("x");
            // Fades out over 300 ms; the splash is removed from root only when the fade ends.
            splash.animate().alpha(0f).setDuration(300).withEndAction(() -> {
                root.removeView(splash);
                Ui.systemBars(this, Theme.BG);
            }).start();
        };
        splash.setOnClickListener(v -> close.run()); // any tap skips the wait
        // Closes the splash on its own after 2.6 seconds if it was not tapped.
        ui.postDelayed(close, 2600);
    }

    // --- state ---------------------------------------------------------

    private void refreshStatus() {
        Library lib = Library.get(this);
        statGames.setText(String.valueOf(lib.count()));

        List<BiosManager.Entry> bios = BiosManager.scan(this);
        int ok = BiosManager.validCount(bios);
        // Example: three BIOS entries with one valid show the status string with 1 and 3 in the
        // success colour. Three with none valid use the warning colour, and no entries at all show
        // bios_none.
        if (bios.isEmpty()) {
            statBios.setText(L.t("bios_none"));
            statBios.setTextColor(Theme.WARN);
        } else {
            statBios.setText(L.f("bios_status", ok, bios.size()));
            statBios.setTextColor(ok > 0 ? Theme.SUCCESS : Theme.WARN);
        }
    }

    /** Tells the player plainly that the emulation engine is missing. */
    private void onEngineCard() {
        // Reached from play() when Engine reports MISSING, before any BIOS check.
        Ui.message(this, L.t("engine_missing_title"),
                L.t("engine_missing_body"), L.t("ok"), null);
    }

    // --- library actions ----------------------------------------------

    private void reload() { applyFilter(); refreshStatus(); refreshHero(); fetchCovers(); }

    /**
     * Read and written only on the UI thread: it is set in fetchCovers and cleared inside a
     * ui.post.
     */
    private boolean fetching;

    /** Look up missing box art in the background; only one lookup runs at
     *  a time. */
    private void fetchCovers() {
        if (fetching) return;
        fetching = true;
        // Runs on its own thread rather than bg, so a slow cover lookup does not hold up queued
        // scans and imports.
        new Thread(() -> {
            int got = 0;
            try { got = Library.get(this).fetchMissingCovers(); }
            catch (Throwable t) { ErrLog.e("Main", "fetchMissingCovers", t); }
            int finalGot = got;
            ui.post(() -> {
                fetching = false;
                // Redraws only when at least one cover was found and the activity is not
                // finishing.
                if (finalGot > 0 && !isFinishing()) {
                    adapter.notifyDataSetChanged(); refreshHero();
                }
            });
        }, "northwind-covers").start();
    }

    /* ---------- Hero ---------- */

    private GameEntry heroGame() {
        List<GameEntry> lib = Library.get(this).snapshot();
        if (lib.isEmpty()) return null;
        // play() writes this key each time a game is launched.
        String lastPlayed = Prefs.getString(this, "last_game", "");
        if (lastPlayed != null && !lastPlayed.isEmpty()) {
            for (GameEntry g : lib) if (lastPlayed.equals(g.id)) return g;
        }
        // Null means nothing was played yet or the stored id is no longer in the library;
        // refreshHero then falls back.
        return null;
    }

    /** Show the last-played game (falling back to the first with a cover). */
    private void refreshHero() {
        // Guards against a call made before build() has created the holder.
        if (heroHolder == null) return;
        // The banner is rebuilt from scratch on every call.
        heroHolder.removeAllViews();
        GameEntry g = heroGame();
        // Records whether the game came from the last-played setting, which picks the
        // "last_played" or "featured" label.
        boolean last = g != null;
        if (g == null) {
            List<GameEntry> snap = Library.get(this).snapshot();
            if (snap.isEmpty()) { heroHolder.setVisibility(View.GONE); return; }
            // Starts from the first game so the banner is filled even if no game has box art; the
            // loop swaps in the first game that has art.
            g = snap.get(0);
            // Prefer one we have box art for, else the first game so the
            // strip never looks empty.
            for (GameEntry x : snap) if (Covers.has(x)) { g = x; break; }
        }
        heroHolder.setVisibility(View.VISIBLE);
        float rad = Ui.dp(this, 20);

        FrameLayout hero = new FrameLayout(this);
        hero.setClickable(true);
        // A rounded outline with clipping also cuts the cover image's corners, not just the
        // background's.
        hero.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
            }
        });
        hero.setClipToOutline(true);
        // The gradient is chosen from a hash of the title, so a given title always gets the same
        // one of the six colours.
        int ga = Math.abs(g.title.hashCode()) % 6;
        int[] gradients = {0xFF2878FF, 0xFF19D5E8, 0xFF6A5BFF, 0xFF0FA3B1, 0xFF1D4ED8, 0xFF0E7490};
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{gradients[ga], 0xFF0B1020}));

        // Initials sit underneath the art; the ImageView covers them only once Covers.load
        // delivers a bitmap, so without a cover the initials remain visible.
        TextView fb = Ui.text(this, initials(g.title), 56, 0x44FFFFFF, true);
        fb.setGravity(Gravity.CENTER);
        hero.addView(fb, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setVisibility(View.GONE);
        hero.addView(art, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // The cover is requested at full screen width, since the banner spans the screen.
        Covers.load(this, g, getResources().getDisplayMetrics().widthPixels,
                bmp -> { art.setImageBitmap(bmp); art.setVisibility(View.VISIBLE); });

        // Label over a dark scrim, like a store banner.
        LinearLayout strip = Ui.hbox(this);
        strip.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00050814, 0xF2050814}));
        // The large top padding leaves room for the gradient to fade in above the text.
        Ui.pad(strip, this, 16, 40, 16, 16);
        LinearLayout meta = Ui.vbox(this);
        meta.addView(Ui.text(this, L.t(last ? "last_played" : "featured"), 12, 0xFF19D5E8, true));
        TextView n = Ui.text(this, g.title, 18, 0xFFFFFFFF, true);
        n.setMaxLines(2);
        n.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(n, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4));
        // Weight 1 lets the text take the remaining width and pushes the play badge to the end
        // edge.
        strip.addView(meta, Ui.lpw(Ui.WRAP, 1));
        FrameLayout playBadge = Icons.badge(this, "ic_play", 0xFFFFFFFF, 0xFF2878FF, 48, 26);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        pb.setMarginStart(Ui.dp(this, 12));
        strip.addView(playBadge, pb);
        hero.addView(strip, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.BOTTOM));

        // Final copy for the lambda, since g may have been reassigned above.
        final GameEntry gg = g;
        hero.setContentDescription(g.title);
        hero.setOnClickListener(v -> play(gg));
        Theme.pressable(hero);
        heroHolder.addView(hero, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(this, 190)));
    }

    private void applyFilter() {
        List<GameEntry> all = Library.get(this).snapshot();
        shown.clear();
        for (GameEntry g : all) {
            // A game is kept when the query is empty or appears in its lowercased title or serial.
            // Example: "ace" matches a title "Space Race".
            if (!query.isEmpty()
                    && !g.title.toLowerCase(Locale.US).contains(query)
                    && !g.serial.toLowerCase(Locale.US).contains(query)) continue;
            shown.add(g);
        }
        // Size and date sort in descending order, while title sorts ascending without regard to
        // case. Collections.sort is stable, so ties keep library order.
        Collections.sort(shown, (a, b) -> {
            if (sort == 1) return Long.compare(b.size, a.size);
            if (sort == 2) return Long.compare(b.added, a.added);
            return a.title.compareToIgnoreCase(b.title);
        });
        // The heading shows the label, two spaces, and the count of matching games in parentheses.
        libTitle.setText(L.t("library") + "  (" + shown.size() + ")");
        TextView t = emptyBox.findViewWithTag("emptyTitle");
        TextView b = emptyBox.findViewWithTag("emptyBody");
        // An empty library shows the welcome text. Otherwise an empty result is due to the search,
        // so "no_results" is shown with the body cleared.
        if (all.isEmpty()) {
            t.setText(L.t("empty_title"));
            b.setText(L.t("empty_body"));
        } else {
            t.setText(L.t("no_results"));
            b.setText("");
        }
        // The footer appears only when no game matches, whichever message it carries.
        emptyBox.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void setScanning(boolean on, String label) {
        // Searched through the list, because the scan row lives in the list's header view.
        View row = list.findViewWithTag("scanRow");
        if (row != null) row.setVisibility(on ? View.VISIBLE : View.GONE);
        // A null label leaves the current text unchanged, which is how callers hide the row.
        if (label != null) scanLabel.setText(label);
    }

    private void rescan() {
        setScanning(true, L.t("scanning"));
        bg.execute(() -> {
            // refreshAll's return value is reported in the toast once the scan ends.
            final int n = Library.get(this).refreshAll();
            ui.post(() -> {
                setScanning(false, null);
                Toast.makeText(this,
                        L.f("scan_done", n), Toast.LENGTH_SHORT).show();
                reload();
            });
        });
    }

    // --- import & play -------------------------------------------------

    private void pickIso() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_ISO);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers, or pickers that returned no data, end here for every request code.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_ISO) {
            final List<Uri> uris = new ArrayList<>();
            // A multiple selection arrives as ClipData, while a single pick may come only through
            // getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            setScanning(true, L.t("scanning"));
            bg.execute(() -> {
                // Files are added one after another on the worker, followed by a single reload on
                // the UI thread.
                for (Uri u : uris) Library.get(this).addFile(u);
                ui.post(() -> { setScanning(false, null); reload(); });
            });
        } else if (req == REQ_TREE && data.getData() != null) {
            final Uri tree = data.getData();
            setScanning(true, L.t("scanning"));
            bg.execute(() -> {
                final int n = Library.get(this).addTree(tree);
                ui.post(() -> {
                    setScanning(false, null);
                    // A negative count from addTree shows the scan_error message; otherwise the
                    // number found is reported.
                    Toast.makeText(this, n < 0 ? L.t("scan_error")
                            : L.f("scan_done", n), Toast.LENGTH_SHORT).show();
                    reload();
                });
            });
        } else if (req == REQ_COVER && data.getData() != null && coverTarget != null) {
            final Uri img = data.getData();
            // Captured now, so a later change to coverTarget cannot redirect this save.
            final GameEntry g = coverTarget;
            bg.execute(() -> {
                Library.get(this).setCustomCover(g, img);
                ui.post(() -> adapter.notifyDataSetChanged());
            });
        }
    }

    private void play(GameEntry g) {
        // Checks run in order: engine first, then BIOS. Only when both pass is the game recorded
        // and launched.
        if (Engine.status(this).state == Engine.MISSING) { onEngineCard(); return; }
        // No valid BIOS: point the player to the system settings.
        if (BiosManager.validCount(BiosManager.scan(this)) == 0) {
            Ui.message(this, L.t("bios_missing_title"),
                    L.t("bios_missing_body"),
                    L.t("open_settings"),
                    () -> {
                        Intent s = new Intent(this, SettingsActivity.class);
                        s.putExtra("page", "system");
                        startActivity(s);
                    });
            return;
        }
        // Saved before launch so that onResume's refreshHero shows this game as last played on
        // return.
        Prefs.putString(this, "last_game", g.id);
        Intent it = new Intent(this, EmuActivity.class);
        // The game's id is passed as the "uri" extra.
        it.putExtra("uri", g.id);
        it.putExtra("title", g.title);
        it.putExtra("serial", g.serial);
        startActivity(it);
    }

    private void gameMenu(GameEntry g) {
        Ui.menu(this, g.title, new String[]{
                L.t("play"), L.t("set_cover"),
                L.t("details"), L.t("remove")
        }, item -> {
            // Item indexes follow the array order: play, set cover, details, remove.
            if (item == 0) play(g);
            else if (item == 1) {
                // Stored before the picker opens and saved in onSaveInstanceState, so it survives
                // recreation while the picker is shown.
                coverTarget = g;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(i, REQ_COVER);
            } else if (item == 2) {
                Ui.message(this, g.title,
                        L.t("file_size") + ": " + GameEntry.humanSize(g.size) + "\n"
                                + L.t("serial") + ": " + (g.serial.isEmpty() ? "-" : g.serial) + "\n"
                                + g.fileName,
                        L.t("ok"), null);
            } else {
                // Removing the game then calling reload updates the grid, counts and hero banner
                // together.
                Library.get(this).removeAndSave(g);
                reload();
            }
        });
    }

    // --- grid ----------------------------------------------------------

    /** One column per 170dp of screen width, but never fewer than two. */
    private int columns() {
        // Example: a 411dp-wide screen gives 2 columns; 1000dp gives 5 (1000 / 170 = 5.88,
        // truncated).
        float dp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        return Math.max(2, (int) (dp / 170f));
    }

    private View card(final GameEntry g, int w) {
        // Portrait 3:4 box, e.g. a width of 300px gives a height of 400px.
        int h = w * 4 / 3;
        FrameLayout c = new FrameLayout(this);
        c.setClickable(true);
        c.setFocusable(true);
        float rad = Ui.dp(this, 16);
        c.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
            }
        });
        c.setClipToOutline(true);

        // Uses the same title hash and palette as the hero, so a game's card and banner share a
        // colour.
        int a = Math.abs(g.title.hashCode());
        int[] gradients = {0xFF2878FF, 0xFF19D5E8, 0xFF6A5BFF, 0xFF0FA3B1, 0xFF1D4ED8, 0xFF0E7490};
        int c1 = gradients[a % gradients.length];
        GradientDrawable art = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.alpha(c1, 255), 0xFF0B1020});
        art.setCornerRadius(rad);
        c.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), art, null));

        // Initials as a placeholder until the cover loads.
        TextView initials = Ui.text(this, initials(g.title), 40, 0x55FFFFFF, true);
        initials.setGravity(Gravity.CENTER);
        // The initials area is 64dp shorter than the card, so they sit centred above the bottom
        // text strip.
        c.addView(initials, new FrameLayout.LayoutParams(Ui.MATCH, h - Ui.dp(this, 64), Gravity.TOP));

        final ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setVisibility(View.GONE);
        c.addView(cover, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // The cover is requested at the card's pixel width.
        Covers.load(this, g, w, bmp -> { cover.setImageBitmap(bmp); cover.setVisibility(View.VISIBLE); });

        LinearLayout meta = Ui.hbox(this);
        meta.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00050814, 0xE6050814}));
        Ui.pad(meta, this, 12, 24, 12, 12);
        LinearLayout text = Ui.vbox(this);
        TextView t = Ui.text(this, g.title, 13, 0xFFFFFFFF, true);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(t);
        TextView sub = Ui.text(this, GameEntry.humanSize(g.size), 11, 0xCCFFFFFF, false);
        text.addView(sub, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4));
        meta.addView(text, Ui.lpw(Ui.WRAP, 1));
        // Round play badge on top of the box art.
        FrameLayout playBadge = Icons.badge(this, "ic_play", 0xFFFFFFFF, 0xFF2878FF, 40, 22);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
        pb.setMarginStart(Ui.dp(this, 8));
        meta.addView(playBadge, pb);
        c.addView(meta, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.BOTTOM));

        c.setLayoutParams(new FrameLayout.LayoutParams(Ui.MATCH, h));
        c.setContentDescription(g.title);
        c.setOnClickListener(v -> play(g));
        // Long press opens the game menu; returning true consumes it, so no click follows.
        c.setOnLongClickListener(v -> { gameMenu(g); return true; });
        Theme.pressable(c);
        return c;
    }

    /**
     * Example: "  super mario world" gives "SM". The empty token from the leading space is
     * skipped, and a blank title gives "?".
     */
    private static String initials(String title) {
        StringBuilder sb = new StringBuilder();
        for (String w : title.split("\\s+")) {
            if (w.isEmpty()) continue;
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (sb.length() >= 2) break;
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    // --- list adapter --------------------------------------------------

    private final class GamesAdapter extends BaseAdapter {
        @Override public int getCount() {
            int cols = columns();
            // Ceiling division: 7 games in 3 columns gives 3 rows, the last holding a single card.
            return (shown.size() + cols - 1) / cols; // one row of cards each
        }
        /**
         * Rows are built straight from shown, so no item object is needed.
         */
        @Override public Object getItem(int i) { return null; }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int row, View recycled, ViewGroup parent) {
            int cols = columns();
            LinearLayout r = (LinearLayout) recycled;
            // A recycled row is reused only if its cell count matches the current column count;
            // otherwise a new row is built.
            if (r == null || r.getChildCount() != cols) {
                r = new LinearLayout(MainActivity.this);
                r.setOrientation(LinearLayout.HORIZONTAL);
                Ui.pad(r, MainActivity.this, 16, 0, 16, 8);
                for (int i = 0; i < cols; i++) {
                    FrameLayout cell = new FrameLayout(MainActivity.this);
                    LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP, 1f);
                    if (i > 0) lp.setMarginStart(Ui.dp(MainActivity.this, 8));
                    r.addView(cell, lp);
                }
            }
            // Screen width minus 16dp side padding on each edge and 8dp between cells, split
            // evenly. Example: 1080px at density 3 gives 2 columns and (1080-96-24)/2 = 480px.
            int w = (getResources().getDisplayMetrics().widthPixels
                    - Ui.dp(MainActivity.this, 32) - Ui.dp(MainActivity.this, 8) * (cols - 1)) / cols;
            for (int i = 0; i < cols; i++) {
                FrameLayout cell = (FrameLayout) r.getChildAt(i);
                // Cells are cleared and get fresh cards on every bind. Slots past the end of shown
                // on the last row stay empty.
                cell.removeAllViews();
                int idx = row * cols + i;
                if (idx < shown.size()) cell.addView(card(shown.get(idx), w));
            }
            return r;
        }
    }
}
