/*
 * Checks, with Robolectric on an 800x450 landscape screen, what L.t and L.f return for a language
 * preference and system locale, that Prefs values outlast Host.reset(), how LayoutStore names,
 * activates, deletes and cleans layouts, and how PadView turns touches into sink calls and
 * round-trips its layout JSON. Each test starts from Host.reset(), and the pad tests read back
 * whatever the sink in pad() recorded in the keys and axes maps.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the strings, the preferences, the saved layouts and the on-screen pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class UiRulesTest {
    private final Application c = Host.app();
    /**
     * Filled only by the sink installed in pad(), keeping the last value per key or axis code;
     * JUnit builds a new instance per test, so each test starts with empty maps.
     */
    private final Map<Integer, Boolean> keys = new HashMap<>();
    private final Map<Integer, Integer> axes = new HashMap<>();

    @Before
    public void setUp() { Host.reset(); }

    /**
     * The default locale is swapped only around L.init, so init sees the wanted system locale, and
     * it is restored before returning so later tests see the real one again.
     */
    private String lang(int pref, Locale system) {
        Locale before = Locale.getDefault();
        Locale.setDefault(system);
        Prefs.putInt(c, "lang", pref);
        L.init(c);
        Locale.setDefault(before);
        return L.t("cancel");
    }

    @Test
    public void languagePreferencePicksTheColumn() {
        // With pref 0 the expected text follows the system locale for French, a German system is
        // expected to give the Arabic text, pref 2 gives English even on a French system, and pref
        // 1 gives Arabic on a US system.
        assertEquals("Annuler", lang(0, Locale.FRANCE));
        assertEquals("إلغاء", lang(0, Locale.GERMANY));
        assertEquals("Cancel", lang(2, Locale.FRANCE));
        assertEquals("إلغاء", lang(1, Locale.US));
        // An unknown key is expected back unchanged as its own text.
        assertEquals("no_such_key", L.t("no_such_key"));
        lang(2, Locale.US);
        // A non-number argument for a %d placeholder is expected to leave the format string as it
        // is.
        assertEquals("Found %d games", L.f("scan_done", "many"));
    }

    @Test
    public void prefsSurviveAFreshReadAndFallBackToDefaults() {
        Prefs.putInt(c, "sort", 2);
        Prefs.putBool(c, "mute", true);
        Prefs.putString(c, "last_game", "g1");
        // Runs between the writes and the reads, so the asserts below expect the values to outlast
        // it, and absent keys to give the default passed in.
        Host.reset();
        assertEquals(2, Prefs.getInt(c, "sort", 0));
        assertTrue(Prefs.getBool(c, "mute", false));
        assertEquals("g1", Prefs.getString(c, "last_game", ""));
        assertEquals(7, Prefs.getInt(c, "missing", 7));
        assertEquals("d", Prefs.getString(c, "missing", "d"));
    }

    @Test
    public void layoutStoreKeepsNamesActiveAndCleanNames() {
        L.init(c);
        LayoutStore.put(c, "Control 1", "{\"a\":1}");
        LayoutStore.put(c, "Mine", "{}");
        assertEquals("{\"a\":1}", LayoutStore.get(c, "Control 1"));
        // Sorted before comparing, because the test does not rely on the order names() returns.
        assertEquals(Arrays.asList("Control 1", "Mine"), LayoutStore.names(c).stream().sorted().toList());
        // With "Control 1" taken, the next default name is expected to be "Control 2".
        assertEquals("Control 2", LayoutStore.nextDefaultName(c));
        LayoutStore.setActive(c, "Mine");
        assertEquals("{}", LayoutStore.activeJson(c));
        // Deleting the active layout is expected to clear the active name to "" and make
        // activeJson null.
        LayoutStore.delete(c, "Mine");
        assertEquals("", LayoutStore.active(c));
        assertNull(LayoutStore.activeJson(c));
        // Newlines and runs of blanks collapse to single spaces and the ends are trimmed; the
        // second case expects at most 23 characters kept.
        assertEquals("a b", LayoutStore.clean("  a\nb \n"));
        assertEquals("abcdefghijklmnopqrstuvw", LayoutStore.clean("abcdefghijklmnopqrstuvw xyz"));
    }

    private PadView pad() {
        PadView p = new PadView(c);
        p.setSink(new PadView.Sink() {
            @Override public void button(int k, boolean down) { keys.put(k, down); }
            @Override public void axis(int a, int v) { axes.put(a, v); }
        });
        // Laid out at the configured 800x450, so PadView's sizes derive from the 450 height the
        // tests below compute with.
        p.layout(0, 0, 800, 450);
        return p;
    }

    private static void touch(PadView p, int action, float x, float y) {
        p.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void padTouchesBecomeKeysAndFullStickDeflection() {
        PadView p = pad();
        // With height 450: unit 47.25, m 28.35, dx 113.4, dr 80.325; the touch lands at about
        // (153.6, 184.8), half a radius up and right of (113.4, 225), so Android's DPAD_UP (19)
        // and DPAD_RIGHT (22) go down and DOWN (20) and LEFT (21) stay untouched.
        float unit = 450 * 0.105f, m = unit * 0.6f, dx = m + unit * 1.8f, dr = unit * 1.7f;
        touch(p, MotionEvent.ACTION_DOWN, dx + dr * 0.5f, 225 - dr * 0.5f);
        assertEquals(Boolean.TRUE, keys.get(19));
        assertEquals(Boolean.TRUE, keys.get(22));
        assertFalse(keys.containsKey(20) || keys.containsKey(21));
        // Release is expected as explicit false entries, not as removed keys.
        touch(p, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Boolean.FALSE, keys.get(19));
        assertEquals(Boolean.FALSE, keys.get(22));

        // sx 216, sy about 357.9; the move of 5 units (236.25 px) to the right goes past full
        // deflection, so axis 111 is expected clamped at 32767 and the others at 0.
        float sx = 800 * 0.27f, sy = 450 - m - unit * 1.35f;
        touch(p, MotionEvent.ACTION_DOWN, sx, sy);
        touch(p, MotionEvent.ACTION_MOVE, sx + unit * 5, sy);
        assertEquals(Integer.valueOf(32767), axes.get(111));
        assertEquals(Integer.valueOf(0), axes.get(110));
        assertEquals(Integer.valueOf(0), axes.get(112));
        assertEquals(Integer.valueOf(0), axes.get(113));
        touch(p, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Integer.valueOf(0), axes.get(111));
    }

    @Test
    public void exportedLayoutLoadsBackAndBadJsonGivesTheDefault() {
        PadView p = pad();
        // Taken before any edit, so it is the default layout the bad JSON must fall back to.
        String def = p.exportLayout();
        p.setEditMode(true);
        float unit = 450 * 0.105f, x = unit * 0.6f + unit * 1.8f;
        // In edit mode a touch at (113.4, 225) selects the element there and the move drags it 200
        // px right and 75 px up, so resizeSelected has a selection and returns true.
        touch(p, MotionEvent.ACTION_DOWN, x, 225);
        touch(p, MotionEvent.ACTION_MOVE, x + 200, 150);
        assertTrue(p.resizeSelected(1.5f));
        String moved = p.exportLayout();
        PadView q = pad();
        q.loadLayout(moved);
        assertEquals(moved, q.exportLayout());
        // One non-number in the dpad array is expected to reject the whole layout and give back
        // the default, not a partly loaded one.
        q.loadLayout("{\"dpad\": [0.5, \"oops\"]}");
        assertEquals(def, q.exportLayout());
    }
}
