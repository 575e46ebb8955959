/*
 * Robolectric tests of the control layout editor. open builds LayoutEditActivity and takes the pad
 * from its content, and drag moves the D-pad with a single touch gesture. Each test then checks
 * what Done or Back leaves in LayoutStore.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Landscape at mdpi, where one dp is one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class LayoutEditTest {
    private LayoutEditActivity a;

    @Before
    public void setUp() { Host.reset(); }

    private PadView open(Intent i) {
        a = Robolectric.buildActivity(LayoutEditActivity.class, i).setup().get();
        // The editor's root holds the faint name, the pad, then the controls.
        return (PadView) ((ViewGroup) Host.content(a)).getChildAt(1);
    }

    /** Drags the D-pad by (100, -50). */
    private static void drag(PadView pad) {
        // The unit is 0.105 of the pad's shorter side. The touch starts 0.6 + 1.8 = 2.4 units from
        // the left edge, at half the height, where the D-pad is expected to sit.
        float unit = Math.min(pad.getWidth(), pad.getHeight()) * 0.105f;
        float x = unit * 0.6f + unit * 1.8f, y = pad.getHeight() * 0.5f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move of +100 pixels in x and -50 in y is what changes the exported layout.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 100, y - 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 100, y - 50, 0));
    }

    @Test
    public void doneOnANewLayoutAsksANameSavesAndActivatesIt() {
        // No name extra is given, so the layout is new and Done must ask for a name.
        PadView pad = open(new Intent());
        String def = pad.exportLayout();
        drag(pad);
        Host.click(a.getWindow().getDecorView(), "Done");
        Host.clickInDialog("Save");
        // The name offered is "Control 1" when no layouts exist yet.
        assertEquals(List.of("Control 1"), LayoutStore.names(a));
        assertEquals("Control 1", LayoutStore.active(a));
        // The stored layout must differ from the default exported before the drag.
        assertNotEquals(def, LayoutStore.get(a, "Control 1"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOnAChangedLayoutAsksBeforeDiscarding() {
        LayoutStore.put(Host.app(), "Mine", "{}");
        drag(open(new Intent().putExtra("name", "Mine")));
        // A changed layout must not close on Back until the user confirms.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(Host.dialogText().contains("Discard changes?"));
        Host.clickInDialog("Discard");
        assertTrue(a.isFinishing());
        // Discarding leaves the stored text as it was.
        assertEquals("{}", LayoutStore.get(a, "Mine"));
    }
}
