package com.ralvinix.zexemulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of BiosManager and Engine that booting and the BIOS screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Before
    public void setUp() {
        Host.reset();
        DocsProvider.serve();
    }

    private static BiosManager.Entry entry(String name, boolean valid, String region) {
        BiosManager.Entry e = new BiosManager.Entry();
        e.name = name;
        e.valid = valid;
        e.region = region;
        return e;
    }

    @Test
    public void candidatesPutThePreferenceFirstAndSkipInvalidImages() {
        List<BiosManager.Entry> all = Arrays.asList(entry("eu", true, "EU"), entry("jp", true, "JP"),
                entry("us", true, "US"), entry("bad", false, "US"), entry("cn", true, "CN"));
        assertEquals(Arrays.asList("jp", "us", "eu", "cn"), BiosManager.candidates(all, "JP", "EU"));
        assertEquals(Arrays.asList("eu", "us", "jp", "cn"), BiosManager.candidates(all, "AUTO", "EU"));
        assertEquals("us", BiosManager.choose(all, "AUTO", null));
        assertNull(BiosManager.choose(Arrays.asList(entry("bad", false, "US")), "AUTO", "US"));
    }

    @Test
    public void serialPrefixGivesTheRegion() {
        assertEquals("US", BiosManager.regionForSerial("slus-20001"));
        assertEquals("EU", BiosManager.regionForSerial("SCED-50001"));
        assertEquals("JP", BiosManager.regionForSerial("SLPM-65432"));
        assertEquals("ASIA", BiosManager.regionForSerial("SCKA-20001"));
        assertNull(BiosManager.regionForSerial("ABCD-12345"));
        assertNull(BiosManager.regionForSerial("SLU"));
        assertNull(BiosManager.regionForSerial(null));
    }

    @Test
    public void installBundledCopiesOnlyMissingOrWrongSizedImages() throws Exception {
        File apk = new File(Host.app().getCacheDir(), "bundle.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/bios/scph.bin"));
            z.write(Host.bios("0230AC20040614"));
            z.putNextEntry(new ZipEntry("assets/bios/readme.txt"));
            z.write(1);
        }
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        ContextWrapper bundled = new ContextWrapper(Host.app()) {
            @Override public AssetManager getAssets() { return am; }
        };
        File target = new File(BiosManager.dir(bundled), "scph.bin");
        assertEquals(1, BiosManager.installBundled(bundled));
        assertEquals(Arrays.asList("scph.bin"), Arrays.asList(BiosManager.dir(bundled).list()));
        assertTrue(BiosInfoParser.parse(target).valid);
        Host.write(target, new byte[BiosInfoParser.EXPECTED_SIZE]);
        BiosManager.installBundled(bundled);
        assertFalse(BiosInfoParser.parse(target).valid);
        Host.write(target, new byte[10]);
        BiosManager.installBundled(bundled);
        assertTrue(BiosInfoParser.parse(target).valid);
    }

    @Test
    public void importNamesTheFileAndLeavesNothingOfARejectedImage() {
        Host.write(new File(DocsProvider.base, "ok.bin"), Host.bios("0200EC20000101"));
        Host.write(new File(DocsProvider.base, "bad.bin"), Host.bios("0200EX20000101"));
        File dir = BiosManager.dir(Host.app());
        assertNull(BiosManager.importFrom(Host.app(), DocsProvider.doc("ok.bin"), "My BIOS/(EU)"));
        assertNull(BiosManager.importFrom(Host.app(), DocsProvider.doc("ok.bin"), null));
        assertEquals("unexpected type letter: X", BiosManager.importFrom(Host.app(), DocsProvider.doc("bad.bin"), "bad.bin"));
        String[] files = dir.list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"My_BIOS__EU_.bin", "bios-eu.bin"}, files);
    }

    private static void status(String state, long time) throws Exception {
        File f = new File(Host.app().getFilesDir(), "engine_status.txt");
        Files.write(f.toPath(), ("state=" + state + "\nbuild=b7\ndetail=d\n").getBytes());
        f.setLastModified(time);
    }

    @Test
    public void statusReadsTheLibraryAndTheLastBoot() throws Exception {
        Host.installCore(false);
        File dir = new File(Host.app().getApplicationInfo().nativeLibraryDir);
        Host.write(new File(dir, "libother.so"), new byte[1]);
        Engine.Status s = Engine.status(Host.app());
        assertEquals(Engine.MISSING, s.state);
        assertEquals("missing libemucore_4k.so; native dir has: libother.so", s.detail);

        Host.installCore(true);
        File lib = new File(dir, "libemucore_4k.so");
        lib.setLastModified(1_000_000_000_000L);
        assertEquals(Engine.UNTESTED, Engine.status(Host.app()).state);
        status("ok", 1_000_000_000_000L);
        s = Engine.status(Host.app());
        assertEquals(Engine.READY, s.state);
        assertEquals("b7", s.build);
        status("fail", 1_000_000_001_000L);
        assertEquals(Engine.FAILED, Engine.status(Host.app()).state);
        status("ok", 999_999_999_000L);
        assertEquals(Engine.UNTESTED, Engine.status(Host.app()).state);
    }

    @Test
    public void createMemoryCardMakesTheCardThroughTheCore() {
        File card = new File(Host.app().getCacheDir(), "cards/Mcd009.ps2");
        card.getParentFile().mkdirs();
        assertTrue(Engine.createMemoryCard(card.getPath()));
        assertTrue(card.length() > 0);
    }
}
