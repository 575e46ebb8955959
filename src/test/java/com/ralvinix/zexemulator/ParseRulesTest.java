/*
 * Unit tests of BiosInfoParser and the GameEntry name helpers, which need no activity. BIOS images
 * are built with Host.bios and Host.entry. Each broken case leaves out or damages one part, and
 * the expected error names that part.
 */
package com.ralvinix.zexemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules behind a BIOS check and a game's library entry. */
public class ParseRulesTest {
    private static final int SIZE = BiosInfoParser.EXPECTED_SIZE;

    private static String error(byte[] image) { return BiosInfoParser.parse(image).error; }

    @Test
    public void validBiosGivesVersionRegionTypeAndDate() {
        BiosInfoParser.Result r = BiosInfoParser.parse(Host.bios("0230AC20040614"));
        assertTrue(r.valid);
        assertEquals("v2.30", r.versionString());
        assertEquals("US", r.region);
        assertEquals('C', r.typeLetter);
        assertEquals("20040614", r.buildDate);
    }

    @Test
    public void brokenBiosImagesGiveTheirErrors() {
        // The size check comes before any search for the ROMDIR.
        assertEquals("size 10 != " + SIZE, error(new byte[10]));
        assertEquals("ROMDIR not found", error(new byte[SIZE]));
        byte[] noVer = new byte[SIZE];
        // A RESET entry alone gives a ROMDIR but no ROMVER entry.
        Host.entry(noVer, 0x2000, "RESET", 0x2700);
        assertEquals("ROMVER not found", error(noVer));
        byte[] badSize = new byte[SIZE];
        Host.entry(badSize, 0x2000, "RESET", 0x2700);
        // A ROMVER entry of 20 bytes, rather than the 16 that Host.bios writes, is rejected.
        Host.entry(badSize, 0x2010, "ROMVER", 20);
        assertEquals("bad ROMVER entry", error(badSize));
        // This case damages only the version digits, and the next one damages only the type
        // letter.
        assertEquals("bad version digits: 02X0", error(Host.bios("02X0AC20040614")));
        assertEquals("unexpected type letter: X", error(Host.bios("0230AX20040614")));
    }

    @Test
    public void gameNamesGiveTitleSerialKindAndSize() {
        assertEquals("Game Name", GameEntry.cleanTitle("Game_Name [SLUS-12345].iso"));
        // A name that is only a bracket tag plus an extension is returned unchanged.
        assertEquals("[x].iso", GameEntry.cleanTitle("[x].iso"));
        // Serials are upper-cased, with the separators dropped and a dash placed after the four
        // letters.
        assertEquals("SCES-50118", GameEntry.extractSerial("sces_501.18 game.iso"));
        assertEquals("SLPM-65432", GameEntry.extractSerial("[slpm65432]"));
        assertEquals("", GameEntry.extractSerial("no serial.iso"));
        assertTrue(GameEntry.isGameFile("A.ISO") && GameEntry.isGameFile("a.cso") && GameEntry.isGameFile("a.gz"));
        assertFalse(GameEntry.isGameFile("a.txt"));
        assertTrue(GameEntry.isImageFile("a.JPEG") && GameEntry.isImageFile("a.webp"));
        assertFalse(GameEntry.isImageFile("a.gif"));
        assertEquals("-", GameEntry.humanSize(0));
        // 1572864 bytes is 1.5 MiB, shown rounded to a whole "2 MB". 1610612736 bytes is 1.5 GiB,
        // shown with two decimals.
        assertEquals("2 MB", GameEntry.humanSize(1572864));
        assertEquals("1.50 GB", GameEntry.humanSize(1610612736L));
    }
}
