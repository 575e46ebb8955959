package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import kr.co.tordevex.pcsx2.NativeApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class EmuTest {
    private static final String GAME = "g/Game [SLES-50001].iso";
    private EmuActivity a;

    @Before
    public void setUp() {
        Host.reset();
        Host.installCore(true);
        DocsProvider.serve();
        Host.write(new File(DocsProvider.base, GAME), new byte[64]);
        NativeApp.surface = null;
        NativeApp.gameUri = null;
        NativeApp.settings.clear();
        NativeApp.padPressed.clear();
    }

    private void bios() {
        File dir = BiosManager.dir(Host.app());
        Host.write(new File(dir, "a_us.bin"), Host.bios("0230AC20040614"));
        Host.write(new File(dir, "b_jp.bin"), Host.bios("0250JC20050620"));
        Host.write(new File(dir, "c_eu.bin"), Host.bios("0220EC20030227"));
        Host.write(new File(dir, "d_bad.bin"), new byte[100]);
    }

    private EmuActivity start(Intent i) {
        a = Robolectric.buildActivity(EmuActivity.class, i).setup().get();
        return a;
    }

    /** Boots the game, gives the surface and waits until the core runs it. */
    private void play() {
        bios();
        String uri = DocsProvider.doc(GAME).toString();
        start(new Intent().putExtra("uri", uri).putExtra("title", "Game").putExtra("serial", "SLES-50001"));
        Host.giveSurface(a);
        Host.waitFor(() -> uri.equals(NativeApp.gameUri));
    }

    private View root() { return a.getWindow().getDecorView(); }

    private String screen() { return Host.screen(a); }

    private void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void bootPicksTheBiosTheRegionRanksFirstAndAppliesSettings() {
        Prefs.putInt(Host.app(), "gfx_backend", 2);
        Prefs.putBool(Host.app(), "fps", true);
        play();
        assertEquals("c_eu.bin", NativeApp.settings.get("Filenames/BIOS"));
        assertEquals("Vulkan", NativeApp.renderer);
        assertTrue(NativeApp.showFps);
        assertTrue(new File(Engine.dataDir(a), "memcards/Mcd001.ps2").isFile());
        assertTrue(screen().contains("Starting the engine"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(screen().contains("Starting the engine"));
    }

    @Test
    public void gameEndingShowsStoppedAndBack() {
        play();
        NativeApp.shutdown();
        Host.waitFor(() -> screen().contains("The game stopped"));
        Host.click(root(), "Back");
        assertTrue(a.isFinishing());
    }

    @Test
    public void onScreenPadReachesTheCoreAndHides() {
        play();
        PadView pad = Host.find(root(), PadView.class);
        float w = pad.getWidth(), h = pad.getHeight(), unit = Math.min(w, h) * 0.105f;
        float x = w - unit * 0.6f - unit * 2.1f, y = h * 0.46f + unit * 1.85f * 0.6f;
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(Boolean.TRUE, NativeApp.padPressed.get(KeyEvent.KEYCODE_BUTTON_A));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals(Boolean.FALSE, NativeApp.padPressed.get(KeyEvent.KEYCODE_BUTTON_A));

        View toggle = Host.described(root(), "Show / hide controls");
        toggle.performClick();
        assertFalse(pad.isPadShown());
        toggle.performClick();
        assertTrue(pad.isPadShown());
    }

    @Test
    public void hardwarePadKeysAndSticksReachTheCore() {
        play();
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B,
                0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertEquals(Boolean.TRUE, NativeApp.padPressed.get(KeyEvent.KEYCODE_BUTTON_B));
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, 1f);
        pc.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(Integer.valueOf(32767), NativeApp.padValue.get(111));
        assertEquals(Integer.valueOf(0), NativeApp.padValue.get(113));
        assertEquals(Boolean.TRUE, NativeApp.padPressed.get(KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test
    public void pauseMenuAppliesResolutionAndSavesAndLoadsSlots() {
        play();
        back();
        assertTrue(screen().contains("Paused"));
        assertTrue(NativeApp.paused);
        Host.click(root(), "3x");
        assertEquals(3f, NativeApp.upscale, 0f);
        Host.click(root(), "Save state");
        Host.clickInDialog("Slot 1");
        Host.waitFor(() -> "Saved to slot 1".equals(ShadowToast.getTextOfLatestToast()));
        back();
        Host.click(root(), "Load state");
        Host.clickInDialog("Slot 1");
        Host.waitFor(() -> "Loaded slot 1".equals(ShadowToast.getTextOfLatestToast()));
        back();
        Host.click(root(), "Resume");
        assertFalse(screen().contains("Paused"));
        assertFalse(NativeApp.paused);
    }

    @Test
    public void controlsMenuEditsSavesAppliesAndDeletesPresets() {
        play();
        PadView pad = Host.find(root(), PadView.class);
        String def = pad.exportLayout();
        View toggle = Host.described(root(), "Show / hide controls");

        toggle.performLongClick();
        Host.clickInDialog("Edit layout (move and resize)");
        float unit = Math.min(pad.getWidth(), pad.getHeight()) * 0.105f;
        float x = unit * 0.6f + unit * 1.8f, y = pad.getHeight() * 0.5f;
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 100, y - 50));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 100, y - 50));
        Host.click(root(), "Done");
        Host.clickInDialog("Save");
        assertEquals("Control 1", LayoutStore.active(a));
        assertNotEquals(def, LayoutStore.get(a, "Control 1"));

        toggle.performLongClick();
        Host.clickInDialog("Save current layout as…");
        Host.clickInDialog("Save");
        assertEquals(LayoutStore.get(a, "Control 1"), LayoutStore.get(a, "Control 2"));
        assertEquals("Control 2", LayoutStore.active(a));

        toggle.performLongClick();
        Host.clickInDialog("Default");
        assertEquals("", LayoutStore.active(a));
        assertEquals(def, pad.exportLayout());

        toggle.performLongClick();
        Host.clickInDialog("Delete a saved layout…");
        Host.clickInDialog("Control 1");
        Host.clickInDialog("Delete");
        assertEquals(java.util.List.of("Control 2"), LayoutStore.names(a));
    }

    @Test
    public void quitAsksThenShutsTheCoreDown() {
        play();
        back();
        Host.click(root(), "Quit game");
        Host.clickInDialog("Quit game");
        Host.waitFor(() -> a.isFinishing());
    }

    @Test
    public void bootFailuresShowTheReason() {
        start(new Intent());
        assertTrue(screen().contains("Could not start the game\nno game"));
        start(new Intent().putExtra("uri", DocsProvider.doc(GAME).toString()));
        Host.waitFor(() -> screen().contains("Could not start the game\nno valid BIOS in "));
    }
}
