/*
 * Robolectric tests of SettingsActivity, whose page extra decides what it shows. A null name opens
 * the hub, and general, graphics, audio, controls, system and about each open one page. A test
 * opens a page through page, drives it by clicking visible texts, then checks Prefs, LayoutStore,
 * BiosManager or files on disk. Picker flows are answered with DocsProvider document URIs, and the
 * test waits for the toast that ends them.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The activity most recently opened by page; root and click both act on it.
     */
    private SettingsActivity a;

    @Before
    public void setUp() {
        // Clears static caches so that prefs and layouts from earlier tests do not leak in.
        Host.reset();
        Host.installCore(true);
        DocsProvider.serve();
    }

    private SettingsActivity page(String name) {
        a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("page", name)).setup().get();
        return a;
    }

    private View root() { return a.getWindow().getDecorView(); }

    private void click(String text) { Host.click(root(), text); }

    /** The switch in the row labelled so. */
    private Switch switchOf(String label) {
        for (android.widget.TextView t : Host.texts(root())) {
            if (!t.getText().toString().equals(label)) continue;
            // Expects the label to sit in a container inside the row, with the switch as the row's
            // last child.
            ViewGroup row = (ViewGroup) t.getParent().getParent();
            return (Switch) row.getChildAt(row.getChildCount() - 1);
        }
        throw new AssertionError(label);
    }

    private void pickAndWait(String button, String docId, String toast) {
        click(button);
        // The import button starts a picker for a result. Answering it with OK and a document URI
        // imitates the user's choice.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(DocsProvider.doc(docId)));
        // The import finishes asynchronously, so its toast text marks when it is done.
        Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hubOpensEachOfItsSixPages() {
        String[][] pages = {{"General", "general"}, {"Graphics", "graphics"}, {"Audio", "audio"},
                {"Controls", "controls"}, {"System", "system"}, {"About", "about"}};
        page(null);
        for (String[] p : pages) {
            click(p[0]);
            Intent next = shadowOf(a).getNextStartedActivity();
            // Each hub entry starts another SettingsActivity that carries its page name.
            assertEquals(p[1], next.getStringExtra("page"));
            Activity opened = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            // The opened page's first visible text is its title, which matches the hub label.
            assertTrue(Host.screen(opened).startsWith(p[0] + "\n"));
        }
    }

    @Test
    public void languageChipSavesAndBringsHomeBackInThatLanguage() {
        // The numbers are the lang pref each chip stores: 3 for French, 1 for Arabic and 2 for
        // English.
        assertTrue(Host.screen(chooseLanguage("Français", 3)).contains("Bibliothèque"));
        // Arabic must also turn the home layout right to left, and English must turn it back.
        assertEquals(View.LAYOUT_DIRECTION_RTL, Host.content(chooseLanguage("العربية", 1)).getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_LTR, Host.content(chooseLanguage("English", 2)).getLayoutDirection());
    }

    /** Picks a language chip on the General page and opens the home screen it brings back. */
    private Activity chooseLanguage(String chip, int pref) {
        page("general");
        click(chip);
        // Choosing a language ends with settings finishing, which may be posted, so this waits for
        // it.
        Host.waitFor(() -> a.isFinishing());
        // The pref is read with a default of 0, so a result of 0 would mean nothing was saved.
        assertEquals(pref, Prefs.getInt(a, "lang", 0));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is built from the intent that settings started.
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    @Test
    public void graphicsAndAudioSaveTheirChoices() {
        page("graphics");
        click("Vulkan");
        switchOf("FPS counter").performClick();
        // Choosing Vulkan stores backend value 2.
        assertEquals(2, Prefs.getInt(a, "gfx_backend", 0));
        assertTrue(Prefs.getBool(a, "fps", false));
        page("audio");
        switchOf("Mute").performClick();
        assertTrue(Prefs.getBool(a, "mute", false));
    }

    @Test
    public void controlsPageActivatesEditsAndDeletesLayouts() {
        LayoutStore.put(Host.app(), "Mine", "{}");
        page("controls");
        // A plain click makes the layout active.
        click("Mine");
        assertEquals("Mine", LayoutStore.active(a));
        for (android.widget.TextView t : Host.texts(root()))
            if (t.getText().toString().equals("Mine")) t.performLongClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LayoutEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Mine", edit.getStringExtra("name"));
        click("Delete a saved layout…");
        // Picking the name only selects it; nothing is deleted until Delete confirms.
        Host.clickInDialog("Mine");
        assertEquals(List.of("Mine"), LayoutStore.names(a));
        Host.clickInDialog("Delete");
        assertTrue(LayoutStore.names(a).isEmpty());
        // Deleting the active layout leaves no layout active.
        assertEquals("", LayoutStore.active(a));
    }

    @Test
    public void systemImportsValidBiosAndRejectsOthers() {
        Host.write(new File(DocsProvider.base, "b/My BIOS (US).bin"), Host.bios("0230AC20040614"));
        Host.write(new File(DocsProvider.base, "b/short.bin"), new byte[100]);
        page("system");
        pickAndWait("Import BIOS", "b/My BIOS (US).bin", "BIOS imported");
        // A short file is refused with the parser's size message, where 4194304 is the 4 MiB BIOS
        // size.
        pickAndWait("Import BIOS", "b/short.bin", "File rejected: size 100 != 4194304");
        String s = Host.screen(page("system"));
        // The imported copy's name has spaces and brackets turned into underscores, and its row
        // shows the region, the version and the word Valid.
        assertTrue(s, s.contains("My_BIOS__US_.bin\nUS  v2.30\nValid"));
        // Only the valid image was kept.
        assertEquals(1, BiosManager.scan(a).size());
    }

    @Test
    public void memoryCardsAreListedAndDeletedAfterConfirmation() throws Exception {
        File card = new File(Engine.dataDir(Host.app()), "memcards/Mcd002.ps2");
        card.getParentFile().mkdirs();
        // setLength gives an 8650752-byte card, which is 8.25 MiB and is listed as "8 MB".
        try (RandomAccessFile f = new RandomAccessFile(card, "rw")) { f.setLength(8650752); }
        page("system");
        assertTrue(Host.screen(a).contains("Mcd002.ps2\n8 MB"));
        Host.described(root(), "Delete").performClick();
        // The first press only asks; the card stays until the dialog's Delete is pressed.
        assertTrue(card.exists());
        Host.clickInDialog("Delete");
        assertFalse(card.exists());
    }

    @Test
    public void aboutShowsLicenceAndTheErrorLog() {
        page("about");
        click("Licenses");
        assertTrue(Host.dialogText().contains("GNU GENERAL PUBLIC LICENSE"));
        Host.dialog().dismiss();
        ErrLog.i("Test", "something went wrong");
        click("View log");
        assertTrue(Host.dialogText().contains("I/Test"));
        assertTrue(Host.dialogText().contains("something went wrong"));
        Host.dialog().dismiss();
        // After clearing, the log view shows its empty message instead of the earlier lines.
        click("Clear log");
        click("View log");
        assertTrue(Host.dialogText().contains("The log is empty"));
    }
}
