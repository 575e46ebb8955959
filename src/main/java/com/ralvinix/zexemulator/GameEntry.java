/*
 * Holds one library game's metadata and paths, plus static helpers that derive a display title and
 * a product serial from a file name, classify file names by extension and format a byte size for
 * display.
 */
package com.ralvinix.zexemulator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Metadata + paths of one library entry. */
public final class GameEntry {
    public String id = "";
    public String fileName = "";     // bare file name only
    public String title = "";
    public String serial = "";       // PS2 product serial, e.g. SCES-50118
    public String treeUri = "";
    public long size;
    public long modified;
    public long added;
    /** Auto-discovered cover URI. */
    public String coverUri = "";
    /** User's explicit cover pick. */
    public String customCover = "";

    public static String cleanTitle(String fileName) {
        String base = fileName;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        // Removes square-bracketed tags, turns underscores into spaces and collapses whitespace;
        // e.g. "Game_Name [USA].iso" becomes "Game Name". If nothing is left, the raw file name is
        // returned.
        base = base.replaceAll("\\[[^\\]]*\\]", " ")
                   .replace('_', ' ')
                   .replaceAll("\\s+", " ").trim();
        return base.isEmpty() ? fileName : base;
    }

    private static final Pattern SERIAL =
        Pattern.compile("([A-Z]{4})[-_ .]?(\\d{3})[._]?(\\d{2})");

    public static String extractSerial(String name) {
        Matcher m = SERIAL.matcher(name.toUpperCase(Locale.US));
        // Only the first match counts and is normalised to four letters, a dash and five digits;
        // e.g. "sces_501.18.iso" upper-cases to SCES_501.18 and yields SCES-50118.
        if (m.find()) return m.group(1) + "-" + m.group(2) + m.group(3);
        return "";
    }

    public static boolean isGameFile(String n) {
        n = n.toLowerCase(Locale.US);
        return n.endsWith(".iso") || n.endsWith(".chd") || n.endsWith(".cso")
            || n.endsWith(".zso") || n.endsWith(".gz");
    }

    public static boolean isImageFile(String n) {
        n = n.toLowerCase(Locale.US);
        return n.endsWith(".jpg") || n.endsWith(".jpeg")
            || n.endsWith(".png") || n.endsWith(".webp");
    }

    /** Name without extension, lower-cased. */
    public static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot (dot == 0) is not treated as an extension, so ".iso" stays whole.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base.toLowerCase(Locale.US);
    }

    public static String humanSize(long bytes) {
        if (bytes <= 0) return "-";
        double mb = bytes / (1024.0 * 1024.0);
        // Below 1024 MiB whole megabytes are shown, otherwise gigabytes to two places; 1610612736
        // bytes is 1536 MB and prints 1.50 GB.
        if (mb < 1024) return String.format(Locale.US, "%.0f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }
}
