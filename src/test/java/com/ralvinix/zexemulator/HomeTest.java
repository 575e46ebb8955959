/*
 * Robolectric tests of the home screen. Each test writes zero-filled game files under
 * DocsProvider.base and adds them to the Library singleton, either directly or through a picker
 * button, then opens MainActivity and reads the grid back as card titles. The picker flow is
 * imitated by clicking a button and handing a result intent back to the activity. Background work
 * posts to the main looper, so assertions come after Host.waitFor or order, which idle the looper.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The very tall screen lets the list lay out every grid row as a child view. cards depends on
 * this, since a ListView only creates children for the rows that fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class HomeTest {
    /**
     * Kept so a test can recreate, pause or resume the same activity after home() has returned it.
     */
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        // Without this, static caches such as the Library singleton and the Prefs cache would
        // carry entries over from the previous test.
        Host.reset();
        // Puts the core library in place, so a press on a card gets past the engine check unless a
        // test removes the library again.
        Host.installCore(true);
        DocsProvider.serve();
    }

    /**
     * Only the byte count matters here, so the contents are zeros. The id is a path relative to
     * DocsProvider.base and may include subfolders, which Host.write creates.
     */
    private static void game(String id, int size) { Host.write(new File(DocsProvider.base, id), new byte[size]); }

    private MainActivity home() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // The condition is already true, so this only idles the main looper once and runs whatever
        // setup posted.
        Host.waitFor(() -> true);
        return ctl.get();
    }

    private static Library lib() { return Library.get(Host.app()); }

    /** Answers the picker that the activity just started with these URIs. */
    private static void pick(Activity a, String button, Intent result) {
        Host.click(a.getWindow().getDecorView(), button);
        // The picker is started for a result. Its intent is taken back so that receiveResult
        // answers that exact request with RESULT_OK and the given data.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
    }

    private static void toast(String text) { Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** The game cards in the order the grid shows them. */
    private static List<View> cards(Activity a) {
        List<View> out = new ArrayList<>();
        ListView list = Host.find(a.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Grid rows are the horizontal ones; the header and the empty footer are vertical.
            View row = list.getChildAt(i);
            if (!(row instanceof LinearLayout) || ((LinearLayout) row).getOrientation() != LinearLayout.HORIZONTAL) continue;
            for (int k = 0; k < ((ViewGroup) row).getChildCount(); k++) {
                ViewGroup cell = (ViewGroup) ((ViewGroup) row).getChildAt(k);
                // Only cells holding exactly one view count as cards; cells with any other number
                // of children are left out.
                if (cell.getChildCount() == 1) out.add(cell.getChildAt(0));
            }
        }
        return out;
    }

    private static List<String> order(Activity a) {
        // Forces a new layout pass, so the list rebuilds its rows after a sort, search or library
        // change before they are read.
        a.getWindow().getDecorView().requestLayout();
        Host.waitFor(() -> true);
        List<String> out = new ArrayList<>();
        for (View c : cards(a)) out.add(c.getContentDescription().toString());
        return out;
    }

    @Test
    public void launcherOpensHomeWithGameCountAndBiosState() {
        // One valid BIOS image and one 10-byte file should give one ready image out of the two
        // found.
        Host.write(new File(BiosManager.dir(Host.app()), "us.bin"), Host.bios("0230AC20040614"));
        Host.write(new File(BiosManager.dir(Host.app()), "bad.bin"), new byte[10]);
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // Confirms that the launcher entry opens MainActivity, then starts the activity with that
        // very intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Host.waitFor(() -> Host.screen(a).contains("0\nGames\n1 of 2 ready\nBIOS"));
    }

    @Test
    public void addFolderFindsGamesInSubfoldersAndTheirCovers() throws Exception {
        game("games/Game_Name [SLUS-12345].iso", 3000);
        game("games/sub/Other_Game.iso", 1000);
        // This is not a game extension, so the scan below must leave it out of the count.
        game("games/readme.txt", 5);
        // A picture beside a game with the same base name is expected to become that game's cover.
        Files.copy(new File("src/main/res/drawable/ic_play.png").toPath(),
                new File(DocsProvider.base, "games/Game_Name [SLUS-12345].png").toPath());
        MainActivity a = home();
        pick(a, "Add folder", new Intent().setData(DocsProvider.tree("games")));
        toast("Found 2 games");
        List<GameEntry> g = lib().snapshot();
        assertEquals(2, g.size());
        // The snapshot order is not asserted, so the entry is picked by title. The underscores
        // became spaces, and the bracketed tag was taken out as the serial.
        GameEntry first = g.get(0).title.equals("Game Name") ? g.get(0) : g.get(1);
        assertEquals("SLUS-12345", first.serial);
        assertEquals("Other Game", (first == g.get(0) ? g.get(1) : g.get(0)).title);
        // The card's second child is treated as its cover view. It only turns visible once the
        // cover has loaded in the background.
        Host.waitFor(() -> {
            for (View c : cards(a))
                if (c.getContentDescription().equals("Game Name"))
                    return ((ViewGroup) c).getChildAt(1).getVisibility() == View.VISIBLE;
            return false;
        });

        // A tree with no folder behind it must end in an error toast rather than a count.
        pick(a, "Add folder", new Intent().setData(DocsProvider.tree("missing")));
        toast("Could not scan the folder");
    }

    @Test
    public void addGameTakesEveryPickedFile() {
        game("picked/One.iso", 10);
        game("picked/Two.chd", 20);
        MainActivity a = home();
        Intent result = new Intent();
        // Two URIs in one ClipData imitate a multi-select picker result, and each of them must be
        // added.
        ClipData clip = ClipData.newRawUri("games", DocsProvider.doc("picked/One.iso"));
        clip.addItem(new ClipData.Item(DocsProvider.doc("picked/Two.chd")));
        result.setClipData(clip);
        pick(a, "Add game", result);
        Host.waitFor(() -> order(a).size() == 2);
        // With no sort chosen, the cards come in title order.
        assertEquals(List.of("One", "Two"), order(a));
    }

    @Test
    public void refreshFindsNewGamesAndDropsGoneOnes() {
        game("games/A.iso", 1);
        game("games/B.iso", 1);
        // The library records the tree itself, so the later refresh rescans it and sees files
        // added or deleted after this call.
        lib().addTree(DocsProvider.tree("games"));
        game("games/sub/C.iso", 1);
        game("games/D.iso", 1);
        // The file is deleted before home opens, so only the refresh can notice that B is gone.
        new File(DocsProvider.base, "games/B.iso").delete();
        MainActivity a = home();
        Host.described(a.getWindow().getDecorView(), "Refresh library").performClick();
        toast("Found 3 games");
        assertEquals(List.of("A", "C", "D"), order(a));
    }

    @Test
    public void searchMatchesTitleOrSerial() {
        game("g/Alpha [SLUS-20001].iso", 1);
        game("g/Beta [SCES-50002].iso", 1);
        lib().addTree(DocsProvider.tree("g"));
        MainActivity a = home();
        EditText search = Host.find(a.getWindow().getDecorView(), EditText.class);
        // Matching ignores case and accepts a substring of the title.
        search.setText("alp");
        assertEquals(List.of("Alpha"), order(a));
        // This query matches only Beta's serial, SCES-50002, with case ignored.
        search.setText("sces-5");
        assertEquals(List.of("Beta"), order(a));
        search.setText("zzz");
        assertTrue(Host.screen(a).contains("No matching games"));
    }

    @Test
    public void sortBySizeAndRecentIsRemembered() throws Exception {
        game("g/Beta.iso", 3000);
        lib().addFile(DocsProvider.doc("g/Beta.iso"));
        // Short pauses give each add a distinct time, which makes the Recent order fixed.
        Thread.sleep(5);
        game("g/Alpha.iso", 500);
        lib().addFile(DocsProvider.doc("g/Alpha.iso"));
        Thread.sleep(5);
        game("g/Gamma.iso", 1000);
        lib().addFile(DocsProvider.doc("g/Gamma.iso"));
        MainActivity a = home();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), order(a));
        Host.click(a.getWindow().getDecorView(), "Size");
        // Size puts the largest first: Beta at 3000 bytes, Gamma at 1000 and Alpha at 500.
        assertEquals(List.of("Beta", "Gamma", "Alpha"), order(a));
        Host.click(a.getWindow().getDecorView(), "Recent");
        // Recreating the activity checks that the chosen sort was stored, and not just held by the
        // old instance.
        ctl.recreate();
        // The expected Recent order is the reverse of the order in which the games were added.
        assertEquals(List.of("Gamma", "Alpha", "Beta"), order(ctl.get()));
    }

    @Test
    public void gameMenuShowsDetailsSetsCoverAndRemoves() throws Exception {
        game("g/Game_Name [SLUS-12345].iso", 3 * 1024 * 1024);
        Files.copy(new File("src/main/res/drawable/ic_stop.png").toPath(), new File(DocsProvider.base, "g/pic.png").toPath());
        lib().addTree(DocsProvider.tree("g"));
        MainActivity a = home();
        cards(a).get(0).performLongClick();
        Host.clickInDialog("Details");
        String details = Host.dialogText();
        assertTrue(details, details.contains("Size: 3 MB\nSerial: SLUS-12345\nGame_Name [SLUS-12345].iso"));

        cards(a).get(0).performLongClick();
        Host.clickInDialog("Set cover");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(DocsProvider.doc("g/pic.png")));
        // The cover is copied in the background, so this waits until the entry names its cover
        // file.
        Host.waitFor(() -> !lib().snapshot().get(0).customCover.isEmpty());
        File cover = new File(lib().coversDir(), lib().snapshot().get(0).customCover);
        // Equal lengths show that the picture was copied in full into the covers folder.
        assertEquals(new File(DocsProvider.base, "g/pic.png").length(), cover.length());

        cards(a).get(0).performLongClick();
        Host.clickInDialog("Remove from library");
        assertEquals(0, lib().count());
        assertFalse(cover.exists());
        // Dropping the cached singleton forces the library to load again, which proves the removal
        // was stored.
        Host.reset();
        assertEquals(0, lib().count());
    }

    @Test
    public void bannerShowsLastPlayedElseFeatured() {
        game("g/Alpha.iso", 1);
        game("g/Beta.iso", 1);
        lib().addTree(DocsProvider.tree("g"));
        MainActivity a = home();
        // With no last-played game, the banner features a game from the library, here Alpha.
        assertTrue(Host.screen(a).contains("From your library\nAlpha"));
        // last_game holds the game's document URI as a string, the same value that a press on Play
        // stores.
        Prefs.putString(a, "last_game", DocsProvider.inTree("g", "g/Beta.iso").toString());
        // A pause and resume is enough for the banner to pick up the new pref.
        ctl.pause().resume();
        assertTrue(Host.screen(a).contains("Continue playing\nBeta"));
    }

    @Test
    public void playChecksEngineThenBiosThenStartsTheGame() {
        game("g/Alpha [SLUS-20001].iso", 1);
        lib().addTree(DocsProvider.tree("g"));
        // Removes the core library so that the first press fails at the engine check.
        Host.installCore(false);
        MainActivity a = home();
        cards(a).get(0).performClick();
        assertTrue(Host.dialogText().contains("PS2 engine not installed"));
        // Dismissed so that the next dialog becomes the latest one, which dialogText reads.
        Host.dialog().dismiss();

        Host.installCore(true);
        cards(a).get(0).performClick();
        // With the engine back but no BIOS files, the second check fails.
        assertTrue(Host.dialogText().contains("No valid BIOS"));
        Host.clickInDialog("Open Settings");
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("system", s.getStringExtra("page"));

        // A valid image placed where BiosManager looks lets the third press pass both checks.
        Host.write(new File(BiosManager.dir(a), "us.bin"), Host.bios("0230AC20040614"));
        cards(a).get(0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        String id = DocsProvider.inTree("g", "g/Alpha [SLUS-20001].iso").toString();
        assertEquals(EmuActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getStringExtra("uri"));
        assertEquals("SLUS-20001", play.getStringExtra("serial"));
        // Starting a game also records it as the last played, which is what drives the banner.
        assertEquals(id, Prefs.getString(a, "last_game", ""));
    }
}
