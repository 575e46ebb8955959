/*
 * Runs one emulated game: a background thread boots the engine while the window builds its views,
 * and the VM thread starts only once the engine is ready and a surface exists, whichever arrives
 * last. Touch input from the on-screen pad and hardware gamepad keys and axes are all sent to the
 * core through button() and axis(), which drop everything until both engineOk and vmStarted are
 * set. Three UI modes share the screen and gate input and resuming: the pause menu (open while
 * pauseMenu is non-null), the controls editor (editing), and dialogs. gamePause() and gameResume()
 * call the core only when the paused flag changes, and resumeIfIdle() lets the game run again only
 * when none of these modes is open. When the VM thread ends, the boot screen returns with the
 * result and a back button.
 */
package com.ralvinix.zexemulator;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import kr.co.tordevex.pcsx2.NativeApp;

/** Hosts one game: hands its SurfaceView to the core, runs the VM thread, draws the on-screen
 *  pad + overlay. */
public class EmuActivity extends Activity implements SurfaceHolder.Callback, PadView.Sink, NativeApp.VmListener {
    /**
     * Worker threads post their results here so that every view change and every flag change tied
     * to views happens on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String gameUri, gameTitle, gameSerial;

    private FrameLayout root;
    private SurfaceView surface;
    private PadView pad;
    private LinearLayout overlay;
    private View ctlBtn, pauseBtn;   // top icon buttons (hidden in edit mode)
    private LinearLayout editBar;    // shown in edit mode
    private LinearLayout pauseMenu;
    private LinearLayout bootBox;
    private ProgressBar bootBar;
    private TextView bootText;

    /**
     * engineOk is set once the boot succeeds, vmStarted is set once by tryStart() and never
     * cleared, and userQuit stops the ended screen from appearing after a quit the user asked for.
     */
    private volatile boolean engineOk = false, vmStarted = false, userQuit = false;
    private boolean editing = false;
    /**
     * This is the layout JSON that was active when the edit began, so Cancel can reload exactly
     * that layout.
     */
    private String editStartLayout;   // active layout json when edit began, restorable on Cancel
    /**
     * These hold the surface and size from the last surfaceChanged, so pushSurface() can send them
     * again when the engine finishes booting after the surface arrived.
     */
    private Surface curSurface;
    private int curW, curH;
    /**
     * paused mirrors the core's pause state so repeated pause or resume requests reach the core
     * once, and failShown stops a second failure or ended message from being added to the boot
     * screen.
     */
    private boolean surfaceValid, paused, failShown;
    private Thread vmThread;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ErrLog.init(this);
        Fonts.init(this);
        L.init(this);
        Theme.init(this);
        // The extras are read before build() runs because build() shows gameTitle on the boot
        // screen when it is non-null.
        gameUri = getIntent().getStringExtra("uri");
        gameTitle = getIntent().getStringExtra("title");
        gameSerial = getIntent().getStringExtra("serial");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draw under the display cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        immersive();
        build();
        // Resume when a dialog closes and nothing else is open.
        Ui.onDialogClosed = () -> resumeIfIdle();
        // Without a uri the boot thread never starts, so engineOk stays false and the VM can never
        // start. Only the failure screen with its back button is left.
        if (gameUri == null) { bootFail("no game"); return; }
        ErrLog.i("Emu", "launching " + gameTitle + " (" + gameSerial + ") uri=" + gameUri);
        // Boot the engine off the UI thread.
        new Thread(() -> {
            // Engine.boot runs on the zex-boot thread. Its result is handled on the main thread,
            // where the surface fields and the start flags live.
            final Engine.BootResult r = Engine.boot(this, gameSerial);
            ui.post(() -> {
                if (!r.ok) { bootFail(r.error); return; }
                engineOk = true;
                // The surface may already have arrived while booting, and its surfaceChanged call
                // skipped pushSurface because engineOk was still false, so it is pushed here.
                // tryStart() then starts the VM if the surface is valid.
                NativeApp.setListener(EmuActivity.this);
                if (surfaceValid) pushSurface();
                tryStart();
            });
        }, "zex-boot").start();
    }

    private void immersive() {
        // The sticky immersive flags hide the status and navigation bars, and the layout flags let
        // the content draw under them without resizing when they briefly show.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    /**
     * The system bars can come back after focus moves away, for example to a dialog, so the flags
     * are set again each time focus returns.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    private void build() {
        // The root FrameLayout stacks its children in the order they are added: surface, pad, top
        // bar, edit bar, then the boot screen on top. The pause menu is added later above all of
        // them.
        root = new FrameLayout(this); root.setBackgroundColor(0xFF000000); L.applyDirection(root);
        surface = new SurfaceView(this); surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        pad = new PadView(this);
        pad.setSink(this);
        // Both values come from the same preferences the edit-mode sliders write, using the same
        // defaults of 70 and 100.
        pad.configure(Prefs.getInt(this, "ctrl_opacity", 70), Prefs.getInt(this, "ctrl_size", 100));
        pad.loadLayout(LayoutStore.activeJson(this));
        root.addView(pad, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        // Top bar: pause and controls buttons (48dp, 0.85 alpha); long-press on the gamepad
        // opens the controls menu.
        LinearLayout tl = new LinearLayout(this);
        tl.setOrientation(LinearLayout.HORIZONTAL);
        pauseBtn = Icons.iconButton(this, "ic_pause", 0xFFFFFFFF, 0x99141C2F, L.t("pause_btn"));
        pauseBtn.setOnClickListener(v -> showPause());
        ctlBtn = Icons.iconButton(this, "ic_gamepad", 0xFFFFFFFF, 0x99141C2F, L.t("controls_toggle"));
        // Tapping toggles the pad's visibility, and the button dims to half alpha while the pad is
        // hidden.
        ctlBtn.setOnClickListener(v -> { boolean sh = !pad.isPadShown(); pad.setShown(sh); v.setAlpha(sh ? 1f : .5f); });
        ctlBtn.setOnLongClickListener(v -> { controlsMenu(); return true; });
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        ip.setMarginEnd(Ui.dp(this, 8));
        tl.addView(pauseBtn, ip); tl.addView(ctlBtn, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        flp.topMargin = Ui.dp(this, 8);
        overlay = tl;
        root.addView(tl, flp);
        tl.setAlpha(0.85f);

        // Edit-mode bar (hidden until editing): hint, sliders, resize/reset/cancel/done buttons.
        editBar = Ui.vbox(this); editBar.setGravity(Gravity.CENTER_HORIZONTAL);
        editBar.setBackground(Theme.fill(0xCC141C2F, Ui.dp(this, 16)));
        Ui.pad(editBar, this, 12, 8, 12, 8);
        TextView hint = Ui.text(this, L.t("ctl_edit_hint"), 12, 0xFFFFFFFF, false); hint.setGravity(Gravity.CENTER);
        editBar.addView(hint);
        // Persisted sliders, applied live to the pad.
        LinearLayout sliders = Ui.hbox(this);
        // The opacity slider spans 20 to 100 and the size slider spans 60 to 140. Each change is
        // saved, then configure is called with the new value and the other value read back from
        // preferences.
        sliders.addView(miniSlider(L.t("ctrl_opacity"), 20, 100, Prefs.getInt(this, "ctrl_opacity", 70), v -> {
            Prefs.putInt(this, "ctrl_opacity", v); pad.configure(v, Prefs.getInt(this, "ctrl_size", 100));
        }), Ui.lpw(Ui.WRAP, 1));
        LinearLayout.LayoutParams slp = Ui.lpw(Ui.WRAP, 1); slp.setMarginStart(Ui.dp(this, 16));
        sliders.addView(miniSlider(L.t("ctrl_size"), 60, 140, Prefs.getInt(this, "ctrl_size", 100), v -> {
            Prefs.putInt(this, "ctrl_size", v); pad.configure(Prefs.getInt(this, "ctrl_opacity", 70), v);
        }), slp);
        editBar.addView(sliders, Ui.lpt(this, Ui.dp(this, 420), Ui.WRAP, 4));
        LinearLayout brow = Ui.hbox(this); brow.setGravity(Gravity.CENTER);
        // The buttons scale the selected control by 0.9 or 1.1. When resizeSelected returns false,
        // nothing is selected and a hint toast shows instead.
        brow.addView(editButton("\u2212", false, () -> { if (!pad.resizeSelected(0.9f)) toast(L.t("ctl_select_first")); }));
        brow.addView(editButton("+", false, () -> { if (!pad.resizeSelected(1.1f)) toast(L.t("ctl_select_first")); }));
        brow.addView(editButton(L.t("ctl_reset"), false, pad::resetLayout));
        brow.addView(editButton(L.t("cancel"), false,
            () -> { pad.loadLayout(editStartLayout); stopEdit(); }));
        brow.addView(editButton(L.t("ctl_done"), true, this::finishEdit));
        editBar.addView(brow, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 6));
        FrameLayout.LayoutParams editBarLp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        editBarLp.topMargin = Ui.dp(this, 6);
        editBar.setVisibility(View.GONE);
        root.addView(editBar, editBarLp);

        // Boot screen: covers the game while it starts; boot failures show a message here.
        bootBox = Ui.vbox(this); bootBox.setGravity(Gravity.CENTER); bootBox.setBackgroundColor(0xFF0B1020);
        // Because the box is clickable it takes touches while it covers the screen, so they never
        // reach the pad underneath.
        bootBox.setClickable(true);
        bootBox.addView(new LogoView(this), new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));
        bootText = Ui.text(this, L.t("booting"), 16, 0xFFFFFFFF, true); bootText.setGravity(Gravity.CENTER);
        bootBox.addView(bootText, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 16));
        if (gameTitle != null) { TextView g = Ui.text(this, gameTitle, 13, 0xFF9DA9C7, false); g.setGravity(Gravity.CENTER);
            bootBox.addView(g, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 4)); }
        bootBar = new ProgressBar(this); bootBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFF19D5E8));
        bootBox.addView(bootBar, Ui.lpt(this, Ui.dp(this, 32), Ui.dp(this, 32), 16));
        root.addView(bootBox, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        setContentView(root);
    }

    private void bootFail(String msg) {
        ErrLog.i("Emu", "boot failed: " + msg);
        // The progress bar is hidden here, and tryStart()'s delayed fade checks it, so the failure
        // message is never faded out.
        failShown = true; bootBar.setVisibility(View.GONE);
        bootText.setText(L.t("boot_failed"));
        // A null message becomes an empty TextView so the layout of the failure screen stays the
        // same.
        TextView e = Ui.text(this, msg == null ? "" : msg, 12, 0xFF9DA9C7, false);
        e.setGravity(Gravity.CENTER); e.setMaxWidth(Ui.dp(this, 480));
        bootBox.addView(e, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 8));
        addBackButton();
    }

    /** Shared teardown path: the "vm ended" screen needs the same way out as boot failure. */
    private void addBackButton() {
        LinearLayout back = Icons.button(this, "ic_back", L.t("back"), true);
        back.setOnClickListener(v -> finish());
        // The back button only finishes the activity, and onDestroy then does the teardown.
        bootBox.addView(back, Ui.lpt(this, Ui.dp(this, 200), Ui.WRAP, 24));
    }

    private void toast(String m) { android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show(); }

    // --- surface -----------------------------------------------------------------------------
    @Override public void surfaceCreated(SurfaceHolder h) { surfaceValid = true; }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        // Each size or format change sends the surface again once the engine is ready. Before
        // that, the values are only stored for the boot thread's result to use.
        surfaceValid = true; curSurface = h.getSurface(); curW = w; curH = ht;
        if (engineOk) { pushSurface(); tryStart(); }
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // curSurface is kept after destruction. pushSurface() rejects it through isValid(), and
        // tryStart() rejects it through surfaceValid.
        surfaceValid = false;
        if (engineOk) { try { NativeApp.onNativeSurfaceDestroyed(); } catch (Throwable t) { ErrLog.e("Emu", "onNativeSurfaceDestroyed", t); } }
    }
    private void pushSurface() {
        try {
            if (curSurface == null || !curSurface.isValid()) return;
            NativeApp.onNativeSurfaceChanged(curSurface, curW, curH);
            // From API 30 the display's real refresh rate is sent to the core, and below that, or
            // without a display, 60 Hz is assumed.
            float hz = (Build.VERSION.SDK_INT >= 30 && getDisplay() != null) ? getDisplay().getRefreshRate() : 60f;
            NativeApp.setDisplayRefreshRate(hz);
        } catch (Throwable t) { ErrLog.e("Emu", "pushSurface failed", t); }
    }

    /**
     * Both the boot result and surfaceChanged reach this, and the checks let only the first call
     * made with both ready start the VM. Later calls return because vmStarted is set.
     */
    private synchronized void tryStart() {
        if (vmStarted || !engineOk || !surfaceValid || curSurface == null) return;
        vmStarted = true;
        vmThread = new Thread(() -> {
            boolean ok = false; String err = "";
            // runVMThread blocks for the whole game session, so this thread lives until the VM
            // stops. A throw counts as failure, with ok left false.
            try { ok = NativeApp.runVMThread(gameUri); } catch (Throwable t) { ErrLog.e("Emu", "runVMThread threw", t); }
            try { err = NativeApp.getLastBootError(); } catch (Throwable ignored) {}
            if (err == null) err = "";
            ErrLog.i("Emu", "runVMThread returned " + ok + " lastBootError=" + err);
            // A native dump is written whenever the run reports failure or leaves a boot error,
            // including a run that returned true but set an error.
            if (!ok || !err.isEmpty()) ErrLog.dumpNative("Emu");
            final boolean fok = ok; final String ferr = err;
            // After a quit the user asked for, userQuit is already true, so the ended screen does
            // not flash while the activity closes.
            ui.post(() -> { if (!userQuit) showEnded(fok, ferr); });
        }, "zex-vm");
        vmThread.start();
        // After 1500 ms the boot screen fades over 300 ms. The end action hides it only if alpha
        // is still 0, so a box that showEnded() restored to full alpha stays visible.
        ui.postDelayed(() -> { // fade the boot screen out once the VM has had time to start,
            // unless a failure is being shown on it.
            if (bootBox != null && bootBox.getParent() != null && !isFinishing() && bootBar.getVisibility() == View.VISIBLE)
                bootBox.animate().alpha(0f).setDuration(300).withEndAction(() -> { if (bootBox.getAlpha() == 0f) bootBox.setVisibility(View.GONE); }).start();
        }, 1500);
    }

    /** VM thread exited: bring the boot screen back with the result and a way out. */
    private void showEnded(boolean ok, String err) {
        // Any running fade is cancelled and the box is restored to full opacity before the early
        // return. This keeps an existing failure message on screen even when the fade was still
        // running.
        bootBox.animate().cancel(); bootBox.setAlpha(1f); bootBox.setVisibility(View.VISIBLE);
        if (failShown) return; // boot failure already shown
        failShown = true; bootBar.setVisibility(View.GONE);
        // ok picks the message: true means the game stopped normally, false means it failed. Any
        // error text is shown under the message either way.
        bootText.setText(L.t(ok ? "game_stopped" : "boot_failed"));
        if (err != null && !err.isEmpty()) {
            TextView e = Ui.text(this, err, 12, 0xFF9DA9C7, false);
            e.setGravity(Gravity.CENTER); e.setMaxWidth(Ui.dp(this, 480));
            bootBox.addView(e, Ui.lpt(this, Ui.WRAP, Ui.WRAP, 8));
        }
        addBackButton();
    }

    @Override public void onVmPaused(boolean isPaused) { }

    // --- input -------------------------------------------------------------------------------
    @Override public void button(int keyCode, boolean down) {
        // Events from the on-screen pad and from hardware are dropped until the VM is running,
        // which also makes the release loops in releaseHardwarePad() do nothing before start.
        if (!engineOk || !vmStarted) return;
        try { NativeApp.setPadButton(keyCode, 0, down); } catch (Throwable ignored) {}
    }
    @Override public void axis(int axisCode, int value) {
        if (!engineOk || !vmStarted) return;
        // Axis values go through the same call as buttons, with the value as the second argument
        // and a press flag that is true for any value above zero.
        try { NativeApp.setPadButton(axisCode, value, value > 0); } catch (Throwable ignored) {}
    }

    // Hardware gamepad keys that are forwarded to the core.
    private static boolean isPadKey(int kc) {
        // The D-pad range UP..RIGHT and the L1..R2 range depend on those key codes being
        // consecutive in KeyEvent.
        return (kc >= KeyEvent.KEYCODE_DPAD_UP && kc <= KeyEvent.KEYCODE_DPAD_RIGHT)
            || kc == KeyEvent.KEYCODE_BUTTON_A || kc == KeyEvent.KEYCODE_BUTTON_B
            || kc == KeyEvent.KEYCODE_BUTTON_X || kc == KeyEvent.KEYCODE_BUTTON_Y
            || (kc >= KeyEvent.KEYCODE_BUTTON_L1 && kc <= KeyEvent.KEYCODE_BUTTON_R2)
            || kc == KeyEvent.KEYCODE_BUTTON_THUMBL || kc == KeyEvent.KEYCODE_BUTTON_THUMBR
            || kc == KeyEvent.KEYCODE_BUTTON_START || kc == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode();
        if (kc == KeyEvent.KEYCODE_BACK) { // consumed on down and up; on release it finishes
            // editing, closes the pause menu, or opens it.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (editing) finishEdit();
                else if (pauseMenu != null) hidePause();
                else showPause();
            }
            return true;
        }
        int src = e.getSource();
        // Pad keys are matched by source, so the same key codes coming from a keyboard-like source
        // fall through to normal handling.
        boolean pad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (src & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        // While a menu or the editor is open the keys go to the normal UI handling instead.
        if (pad && isPadKey(kc) && pauseMenu == null && !editing) {
            // Auto-repeat events are still consumed, but only the first down and the up are
            // forwarded, so the core sees one press and one release per key.
            if (e.getRepeatCount() == 0)
                button(kc, e.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * These mirror the last state sent for the hat and the analog triggers, so a motion event only
     * produces button calls when a threshold crossing changes that state.
     */
    private int hatX = 0, hatY = 0; private boolean ltDown, rtDown;
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Only joystick moves are handled here, and every other generic motion event keeps its
        // default handling.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || e.getAction() != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(e);
        if (pauseMenu != null || editing) return super.dispatchGenericMotionEvent(e); // a held stick must not keep moving the game under a menu
        // Axes carry the same codes as the on-screen pad; thresholded analogs become presses.
        stick(new int[]{110, 111, 112, 113}, e.getAxisValue(MotionEvent.AXIS_X),  e.getAxisValue(MotionEvent.AXIS_Y));
        float rx = e.getAxisValue(MotionEvent.AXIS_Z), ry = e.getAxisValue(MotionEvent.AXIS_RZ);
        // Some controllers report the right stick on Z/RZ and others on RX/RY, so the second pair
        // is used only when the first reads exactly zero on both axes.
        if (rx == 0 && ry == 0) { rx = e.getAxisValue(MotionEvent.AXIS_RX); ry = e.getAxisValue(MotionEvent.AXIS_RY); }
        stick(new int[]{120, 121, 122, 123}, rx, ry);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat is reduced to -1, 0 or 1 with a 0.5 threshold. For example, hx changing from -1
        // to +1 in one event releases LEFT and then presses RIGHT.
        int nhx = hx < -0.5f ? -1 : (hx > 0.5f ? 1 : 0), nhy = hy < -0.5f ? -1 : (hy > 0.5f ? 1 : 0);
        if (nhx != hatX) { if (hatX == -1) button(KeyEvent.KEYCODE_DPAD_LEFT, false); if (hatX == 1) button(KeyEvent.KEYCODE_DPAD_RIGHT, false);
            if (nhx == -1) button(KeyEvent.KEYCODE_DPAD_LEFT, true); if (nhx == 1) button(KeyEvent.KEYCODE_DPAD_RIGHT, true); hatX = nhx; }
        if (nhy != hatY) { if (hatY == -1) button(KeyEvent.KEYCODE_DPAD_UP, false); if (hatY == 1) button(KeyEvent.KEYCODE_DPAD_DOWN, false);
            if (nhy == -1) button(KeyEvent.KEYCODE_DPAD_UP, true); if (nhy == 1) button(KeyEvent.KEYCODE_DPAD_DOWN, true); hatY = nhy; }
        // Trigger pressure is the larger of the trigger axis and the brake or gas axis. It becomes
        // an L2 or R2 press above 0.5 and is sent only when the state changes.
        float l = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE));
        float r = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
        boolean nl = l > .5f, nr = r > .5f;
        if (nl != ltDown) { ltDown = nl; button(KeyEvent.KEYCODE_BUTTON_L2, nl); }
        if (nr != rtDown) { rtDown = nr; button(KeyEvent.KEYCODE_BUTTON_R2, nr); }
        return true;
    }

    /**
     * This applies a 0.15 dead zone and rescales the rest to 0..32767. For example, 0.575 gives
     * (0.425 / 0.85) * 32767, which truncates to 16383, 1.0 gives 32767, and 0.1 gives 0.
     */
    private static int mag(float v) { float m = Math.abs(v); return m <= 0.15f ? 0 : (int)(Math.min(1f, (m - 0.15f) / 0.85f) * 32767f); }
    private void stick(int[] c, float sx, float sy) {
        // The codes are ordered up, right, down, left. Negative Y, which points up in Android's
        // coordinates, goes to c[0], and positive X goes to c[1]. The opposite direction of each
        // axis is sent 0, so reversing the stick clears the old direction.
        axis(c[0], sy < 0 ? mag(sy) : 0); axis(c[1], sx > 0 ? mag(sx) : 0);
        axis(c[2], sy > 0 ? mag(sy) : 0); axis(c[3], sx < 0 ? mag(sx) : 0);
    }

    /** Release everything that might still be latched when input stops going to the game:
        a D-pad direction held across an Options press would read as held by the core forever. */
    private void releaseHardwarePad() {
        // The loop covers the codes from KEYCODE_DPAD_UP to KEYCODE_DPAD_RIGHT, the same range
        // that isPadKey() forwards.
        for (int k = KeyEvent.KEYCODE_DPAD_UP; k <= KeyEvent.KEYCODE_DPAD_RIGHT; k++) button(k, false); // d-pad via keys
        for (int k : new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
                KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
                KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT}) button(k, false);
        for (int c = 110; c <= 113; c++) axis(c, 0);         // left stick
        for (int c = 120; c <= 123; c++) axis(c, 0);         // right stick
        // Resetting the mirrors means the first motion event after resuming compares against
        // neutral, so a hat or trigger that is still held is sent as a fresh press.
        hatX = hatY = 0; ltDown = rtDown = false;            // mirrors of the motion-path axes
    }

    // --- lifecycle ---
    @Override protected void onPause() {
        super.onPause();
        // When the app goes to the background during play, the core is told and the pause menu
        // opens. onResume only clears the background flag, so the game stays paused until the user
        // picks Resume.
        if (engineOk && vmStarted && !userQuit) {
            try { NativeApp.setAppBackgrounded(true); } catch (Throwable ignored) {}
            if (pauseMenu == null && !isFinishing()) showPause();
        }
    }
    @Override protected void onResume() { super.onResume(); if (engineOk && vmStarted) { try { NativeApp.setAppBackgrounded(false); } catch (Throwable ignored) {} }}
    @Override protected void onDestroy() {
        super.onDestroy();
        // userQuit is set before shutdown so the VM thread's ended screen is skipped. The join
        // waits at most 2.5 s.
        try { if (engineOk && vmStarted) { userQuit = true; NativeApp.shutdown(); if (vmThread != null) vmThread.join(2500); } } catch (Throwable ignored) {}
        android.os.Process.killProcess(android.os.Process.myPid()); // the process ends with the activity
    }

    private void startEdit() {
        if (editing) return; // already editing
        editing = true;
        editStartLayout = LayoutStore.activeJson(this);
        // The pad is forced visible because editing a hidden pad is not possible, and the toggle
        // button's alpha is set to match.
        pad.setShown(true); if (ctlBtn != null) ctlBtn.setAlpha(1f);   // must be on screen to edit
        gamePause();                       // the game waits while editing
        pad.setEditMode(true);
        // The top bar is hidden while the edit bar is shown, so the pause and controls buttons
        // cannot be used during the edit.
        overlay.setVisibility(View.GONE); editBar.setVisibility(View.VISIBLE);
    }
    private void stopEdit() {
        editing = false; pad.setEditMode(false);
        editBar.setVisibility(View.GONE); overlay.setVisibility(View.VISIBLE);
        // Editing may have been entered from a menu, so the game restarts only if nothing else is
        // still open.
        resumeIfIdle(); // back to gameplay only if nothing else is up
    }
    /** Done in edit mode: the current layout is the selected preset (autosave + close); only an
        unsaved default layout asks for a name first. Cancel restores the pre-edit layout. */
    private void finishEdit() {
        if (!editing) return;
        // An edit with no changes closes without saving, even when the default layout is active.
        if (!pad.isEditDirty()) { stopEdit(); return; }   // nothing moved: just close
        String active = LayoutStore.active(this);
        // A named preset that is active is overwritten with the edited geometry at once. Only the
        // default layout, whose active name is empty, goes through the naming dialog.
        if (!active.isEmpty()) { LayoutStore.put(this, active, pad.exportLayout());
            stopEdit(); toast(L.f("ctl_saved", active)); return; }
        askName(L.t("ctl_save_q"), LayoutStore.nextDefaultName(this),
            L.t("ctl_save"), L.t("ctl_discard"),
            () -> { pad.loadLayout(null); stopEdit(); },
            n -> { LayoutStore.put(this, n, pad.exportLayout()); LayoutStore.setActive(this, n);
                stopEdit(); toast(L.f("ctl_saved", n)); });
    }

    // Resume the game only when no editor, pause menu or dialog is open and the activity is not
    // finishing. Safe to call with menus open, so nested dialogs (load -> confirm -> out)
    // resume exactly once, when the stack fully closes.
    private void resumeIfIdle() {
        // onCreate registers this as Ui.onDialogClosed, so the checks here decide whether a
        // closing dialog lets the game continue.
        if (editing || pauseMenu != null || Ui.openDialogs > 0 || isFinishing()) return;
        gameResume();
    }

    // --- pause menu (shows on focus loss / back, hides on resume) ----------------------------
    private void showPause() {
        // No menu opens before the engine has booted, because there is no core to pause or drive
        // from it.
        if (pauseMenu != null || !engineOk) return;
        gamePause();
        // Both the on-screen pad and the hardware mirrors are released before the menu covers the
        // game.
        pad.releaseAll();
        releaseHardwarePad(); // no input may be latched while paused: holding Options with a
        // D-pad direction down must not leave that direction held when the game resumes.
        pauseMenu = Ui.vbox(this); pauseMenu.setBackgroundColor(Theme.SCRIM); pauseMenu.setGravity(Gravity.CENTER);
        // A clickable full-screen scrim stops touches from reaching the pad or the top bar under
        // the menu.
        pauseMenu.setClickable(true);
        LinearLayout panel = Ui.card(this);
        panel.setBackground(Theme.fill(0xFF141C2F, Ui.dp(this, 16))); Ui.pad(panel, this, 24, 24, 24, 24);

        TextView head = Ui.text(this, L.t("paused"), 20, 0xFFFFFFFF, true); head.setGravity(Gravity.CENTER);
        panel.addView(head);
        if (gameTitle != null) { TextView g = Ui.text(this, gameTitle, 12, 0xFF9DA9C7, false); g.setGravity(Gravity.CENTER);
            panel.addView(g, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 4)); }

        LinearLayout resume = Icons.button(this, "ic_play", L.t("resume"), true);
        resume.setOnClickListener(v -> hidePause());
        panel.addView(resume, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 16));
        LinearLayout ctl = Icons.button(this, "ic_gamepad", L.t("ctl_menu_title"), false);
        // hidePause(false) closes the menu without resuming, so the game stays paused while the
        // controls menu opens.
        ctl.setOnClickListener(v -> { hidePause(false); controlsMenu(); });
        panel.addView(ctl, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        LinearLayout save = Icons.button(this, "ic_save", L.t("save_state"), false);
        // The pause menu stays open behind the slot picker, and slotMenu() removes it only when a
        // slot is picked.
        save.setOnClickListener(v -> slotMenu(true));
        panel.addView(save, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        LinearLayout load = Icons.button(this, "ic_download", L.t("load_state"), false);
        load.setOnClickListener(v -> slotMenu(false));
        panel.addView(load, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));
        LinearLayout quit = Icons.button(this, "ic_stop", L.t("quit_game"), false);
        quit.setOnClickListener(v -> Ui.confirm(this, L.t("quit_game"), L.t("quit_q"),
            L.t("quit_game"), this::quitGame));
        panel.addView(quit, Ui.lpt(this, Ui.MATCH, Ui.WRAP, 8));

        // Resolution presets, applied live via renderUpscalemultiplier.
        panel.addView(Ui.text(this, L.t("resolution"), 13, 0xFF9DA9C7, false), Ui.lpt(this, Ui.WRAP, Ui.WRAP, 16));
        panel.addView(chipRow(new String[]{L.t("res_native"), "2x", "3x", "4x"},
            Math.max(0, Math.min(3, Prefs.getInt(this, "gfx_scale", 1) - 1)), sel -> {
            int s = sel + 1; Prefs.putInt(this, "gfx_scale", s);
            try { NativeApp.renderUpscalemultiplier(s); }
            catch (Throwable t) { ErrLog.e("Emu", "live resolution failed", t); }
        }), Ui.lpt(this, Ui.MATCH, Ui.WRAP, 6));
        panel.addView(Ui.text(this, L.t("aspect"), 13, 0xFF9DA9C7, false), Ui.lpt(this, Ui.WRAP, Ui.WRAP, 12));
        // Aspect presets; the chip index is passed to the core as-is.
        panel.addView(chipRow(new String[]{L.t("aspect_stretch"), L.t("aspect_auto"),
            "4:3", "16:9", "10:7", "21:9", "20:9", "19.5:9"},
            Prefs.getInt(this, "aspect", 2), sel -> {
            Prefs.putInt(this, "aspect", sel);
            try { NativeApp.setAspectRatio(sel); }
            catch (Throwable t) { ErrLog.e("Emu", "live aspect failed", t); }
        }), Ui.lpt(this, Ui.MATCH, Ui.WRAP, 6));

        // Scroll instead of clipping on short screens.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setVerticalScrollBarEnabled(false); sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(panel, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
        // The panel is fixed at 320 dp wide, with 12 dp above and below so the scroll view does
        // not touch the screen edges.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(Ui.dp(this, 320), Ui.WRAP);
        slp.topMargin = Ui.dp(this, 12); slp.bottomMargin = Ui.dp(this, 12);
        pauseMenu.addView(sv, slp);
        root.addView(pauseMenu, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
    }

    /** A horizontally scrolling preset row; selection repaints and reports via cb. */
    private View chipRow(String[] labels, int sel, Ui.Pick cb) {
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(this); hs.addView(row, new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        for (int i = 0; i < labels.length; i++) {
            TextView chip = Ui.text(this, labels[i], 13, 0xFFFFFFFF, false); chip.setGravity(Gravity.CENTER);
            chip.setClickable(true);
            Ui.pad(chip, this, 12, 0, 12, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.dp(this, 40));
            lp.setMarginEnd(Ui.dp(this, 6)); row.addView(chip, lp);
            styleChip(chip, i == sel);
            final int idx = i;
            // A tap restyles every chip in the row, so exactly one looks selected, and then
            // reports the tapped index.
            chip.setOnClickListener(v -> { for (int k = 0; k < row.getChildCount(); k++)
                styleChip((TextView) row.getChildAt(k), k == idx); cb.onPick(idx); });
        }
        return hs;
    }
    private void styleChip(TextView c, boolean on) {
        c.setBackground(on ? Theme.stroke(Theme.alpha(0xFF2878FF, 85), 0xFF2878FF, Ui.dp(this, 1), Ui.dp(this, 10))
                           : Theme.stroke(0xFF1E2A47, 0xFF25314F, Ui.dp(this, 1), Ui.dp(this, 10)));
        c.setTypeface(on ? Fonts.bold() : Fonts.regular());
    }
    private void hidePause() { hidePause(true); }
    /**
     * The menu can be removed without resuming. With resume true, resumeIfIdle() still refuses
     * while the editor or a dialog is open.
     */
    private void hidePause(boolean resume) { if (pauseMenu != null) { root.removeView(pauseMenu); pauseMenu = null; } if (resume) resumeIfIdle(); }

    // --- controls editor ---------------------------------------------------------------------
    /** The one controls menu: presets (tap applies) ✓marked, Edit mode, Save as…, Delete…
        Reached from the pause menu and the top-bar button (long-press jumps straight here). */
    private void controlsMenu() {
        if (editing) return;
        // The game stays paused while the menu is up, and closing it is left to the onDialogClosed
        // hook, which calls resumeIfIdle().
        pad.releaseAll(); gamePause();
        java.util.List<String> names = LayoutStore.names(this);
        String active = LayoutStore.active(this);
        // There are n presets plus four fixed rows. With n = 2, index 0 is the default, indexes 1
        // and 2 are the presets, 3 is Edit, 4 is Save as and 5 is Delete.
        String[] items = new String[names.size() + 4];
        // The check mark goes on the default row when the active name is empty, and otherwise on
        // the preset whose name equals it.
        items[0] = (active.isEmpty() ? "\u2713 " : "") + L.t("ctl_default");
        for (int i = 0; i < names.size(); i++)
            items[1 + i] = (names.get(i).equals(active) ? "\u2713 " : "") + names.get(i);
        items[names.size() + 1] = L.t("ctl_edit");
        items[names.size() + 2] = L.t("ctl_save_as");
        items[names.size() + 3] = L.t("ctl_delete");
        Ui.menu(this, L.t("ctl_menu_title"), items, sel -> {
            if (sel == 0) applyLayout("");
            else if (sel <= names.size()) applyLayout(names.get(sel - 1));
            else if (sel == names.size() + 1) startEdit();
            else if (sel == names.size() + 2) saveAs();
            else deleteMenu();
        });
    }

    /** Select a preset ("" = default) and reflect it live: load it and show the pad. */
    private void applyLayout(String name) {
        String json = null;
        // If the named preset has no stored JSON, the method returns before changing the active
        // name or the pad.
        if (!name.isEmpty()) { json = LayoutStore.get(this, name); if (json == null) return; }
        LayoutStore.setActive(this, name);
        // A null JSON loads the default layout, and the pad is forced visible so the change shows
        // right away.
        pad.loadLayout(json); pad.setShown(true); if (ctlBtn != null) ctlBtn.setAlpha(1f);
        toast(L.f("ctl_applied", name.isEmpty() ? L.t("ctl_default") : name));
    }

    /** Save the pad's current geometry as a named preset and activate it. */
    private void saveAs() {
        askName(L.t("ctl_name_title"), LayoutStore.nextDefaultName(this),
            L.t("ctl_save"), L.t("cancel"), null, n -> {
            // The current pad geometry is saved, even if it has not been edited, and the new name
            // becomes the active preset.
            LayoutStore.put(this, n, pad.exportLayout()); LayoutStore.setActive(this, n);
            toast(L.f("ctl_saved", n));
        });
    }

    private void deleteMenu() {
        java.util.List<String> names = LayoutStore.names(this);
        // With no saved presets, no delete menu is shown.
        if (names.isEmpty()) return;
        Ui.menu(this, L.t("ctl_delete"), names.toArray(new String[0]), sel -> {
            String n = names.get(sel);
            Ui.confirm(this, L.t("ctl_delete"), L.f("ctl_delete_q", n),
                L.t("delete"), () -> {
                    // wasActive is read before the delete, so a deleted active preset switches the
                    // pad back to the default layout straight away.
                    boolean wasActive = n.equals(LayoutStore.active(this));
                    LayoutStore.delete(this, n);
                    if (wasActive) pad.loadLayout(null);   // fell back to default
                });
        });
    }

    /** Name entry dialog on the theme; saved through cb when accepted. */
    private void askName(String title, String initial, String okLabel, String cancelLabel,
                         Runnable onCancel, NameCb cb) {
        android.widget.EditText in = new android.widget.EditText(this);
        in.setText(initial); in.setSingleLine(true); in.setTextColor(Theme.TEXT); in.setTextSize(16);
        in.selectAll();
        Ui.dialog(this, title, in, okLabel, () -> {
            // The typed name is passed through LayoutStore.clean, and if the result is empty, cb
            // is not called.
            String n = LayoutStore.clean(in.getText().toString());
            if (!n.isEmpty()) cb.got(n);
        }, cancelLabel, onCancel);
    }
    private interface NameCb { void got(String name); }

    // --- lifecycle actions ---
    /** Tear the core down off-thread, then close. */
    private void quitGame() {
        // userQuit is set before the worker starts, so the VM thread's ended screen cannot appear
        // while the app shuts down.
        userQuit = true;
        new Thread(() -> {
            try {
                if (engineOk) NativeApp.shutdown();
                // The VM thread gets up to 5 s to exit before finish() runs on the main thread,
                // and the main thread is never blocked by the join.
                if (vmThread != null) vmThread.join(5000);
            } catch (Throwable t) { ErrLog.e("Emu", "quit failed", t); }
            ui.post(this::finish);
        }, "zex-quit").start();
    }

    /**
     * Both methods do nothing before the engine has booted. A failing native call still flips the
     * flag and only logs the error.
     */
    private void gamePause() { if (engineOk && !paused) { paused = true; try { NativeApp.pause(); } catch (Throwable t) { ErrLog.e("Emu", "pause failed", t); } } }
    private void gameResume() { if (engineOk && paused) { paused = false; try { NativeApp.resume(); } catch (Throwable t) { ErrLog.e("Emu", "resume failed", t); } } }

    private View editButton(String text, boolean primary, Runnable r) {
        // The button is created without an icon and gets 4 dp margins on each side.
        LinearLayout b = Icons.button(this, null, text, primary); b.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP); lp.setMarginStart(Ui.dp(this, 4)); lp.setMarginEnd(Ui.dp(this, 4));
        b.setLayoutParams(lp); return b;
    }

    private View miniSlider(String label, int min, int max, int val, Ui.Slide cb) {
        LinearLayout c = Ui.vbox(this);
        final TextView t = Ui.text(this, label + "  " + val + "%", 12, 0xFFFFFFFF, false);
        c.addView(t);
        // The SeekBar runs from 0 to max - min and is shifted by min. For example, opacity 70 in
        // 20..100 is progress 50, and progress 50 reads back as 70.
        SeekBar s = new SeekBar(this); s.setMax(max - min); s.setProgress(val - min);
        s.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF19D5E8)); s.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFF19D5E8));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label updates on every change, but the callback only runs for changes made by
            // the user.
            public void onProgressChanged(SeekBar b, int p, boolean u) { t.setText(label + "  " + (min + p) + "%"); if (u) cb.onValue(min + p); }
            public void onStartTrackingTouch(SeekBar b) { }
            public void onStopTrackingTouch(SeekBar b) { }
        });
        c.addView(s, new LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(this, 36))); return c;
    }

    /** Save/load slot picker. */
    private void slotMenu(boolean save) {
        final int slots = 4;
        String[] items = new String[slots];
        for (int i = 0; i < slots; i++) items[i] = L.f("slot", i + 1);
        Ui.menu(this, L.t(save ? "save_state" : "load_state"), items, sel -> {
            // Slots are numbered from 1 for the core, so menu index 0 maps to slot 1.
            final int slot = sel + 1;
            // The pause menu is removed without going through resumeIfIdle, and the game is
            // resumed directly, because the save or load runs against a running VM.
            hidePause(false); gameResume();     // state ops run against a live, unpaused VM
            new Thread(() -> {
                boolean ok;
                // The save or load runs on its own thread, and a throw is reported as failure. The
                // result toast is posted back to the main thread.
                try { ok = save ? NativeApp.saveStateToSlot(slot) : NativeApp.loadStateFromSlot(slot); }
                catch (Throwable t) { ErrLog.e("Emu", "state op failed", t); ok = false; }
                final boolean ook = ok;
                ui.post(() -> android.widget.Toast.makeText(EmuActivity.this,
                    ook ? L.f(save ? "state_saved" : "state_loaded", slot) : L.t("state_failed"),
                    android.widget.Toast.LENGTH_SHORT).show());
            }, "zex-state").start();
        });
    }
}
