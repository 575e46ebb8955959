/*
 * Manages BIOS images under the app's internal "bios" directory. Bundled assets are copied there
 * by installBundled, and user-picked files are validated by BiosInfoParser before being renamed
 * into place. scan then parses every .bin file into an Entry list sorted by name. candidates and
 * choose rank the valid entries by region, starting from an explicit preference or a region
 * guessed from a disc serial through regionForSerial.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * BIOS file handling. The shipped images live in assets/bios and get copied
 * to files/bios/ in internal storage, where imported images are kept as well.
 */
public final class BiosManager {

    /**
     * A display snapshot of one file in the directory. region, version and error are copied from
     * the parser's Result, and version stays empty when the file is not valid.
     */
    public static final class Entry {
        public String name;
        public long size;
        public boolean valid;
        public String region = "OTHER";
        public String version = "";
        public String error = "";
    }

    private BiosManager() {}

    /**
     * Creates the directory on each call if it is missing, so callers can build paths in it right
     * away. The mkdirs result is not checked.
     */
    public static File dir(Context context) {
        File d = new File(context.getFilesDir(), "bios");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Copy bundled BIOS images that are missing or of the wrong size; returns how many are bundled. */
    public static int installBundled(Context context) {
        int copied = 0;
        try {
            String[] assets = context.getAssets().list("bios");
            if (assets == null) return 0;
            for (String name : assets) {
                // The extension test is case-insensitive, so "X.BIN" is handled as well.
                if (!name.toLowerCase().endsWith(".bin")) continue;
                copied++;
                File target = new File(dir(context), name);
                // Files already present at exactly the expected size are left untouched. Any other
                // file with that name is overwritten by the copy.
                if (target.isFile() && target.length() == BiosInfoParser.EXPECTED_SIZE) continue;
                InputStream in = context.getAssets().open("bios/" + name);
                try {
                    copy(in, target);
                } finally {
                    in.close();
                }
            }
        } catch (Throwable t) {
            // Any failure stops the loop, and the count reached so far is returned.
            ErrLog.e("Bios", "installBundled failed", t);
        }
        return copied;
    }

    /** Copy a user-picked file into internal storage after validating it; returns null or an error message. */
    public static String importFrom(Context context, Uri uri, String displayName) {
        // The temporary file sits in the target directory, so the later rename stays on the same
        // filesystem. Because its name does not end in ".bin", scan ignores it.
        File tmp = new File(dir(context), ".import.tmp");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return "cannot open file";
            try {
                copy(in, tmp);
            } finally {
                in.close();
            }
            BiosInfoParser.Result parsed = BiosInfoParser.parse(tmp);
            if (!parsed.valid) {
                tmp.delete();
                return parsed.error;
            }
            String name = displayName;
            if (name == null || name.isEmpty()) {
                // With no display name, the name is built from the detected region, for example
                // "EU" gives "bios-eu.bin".
                name = "bios-" + parsed.region.toLowerCase() + ".bin";
            }
            // Every character outside letters, digits, dot, underscore and hyphen becomes '_'. For
            // example "my bios (1).BIN" becomes "my_bios__1_.BIN", which keeps its extension
            // because the suffix check ignores case.
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            if (!name.toLowerCase().endsWith(".bin")) name += ".bin";
            File target = new File(dir(context), name);
            // An existing file with the same sanitised name is replaced by the new import.
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) {
                tmp.delete();
                return "rename failed";
            }
            return null;
        } catch (Throwable t) {
            tmp.delete();
            ErrLog.e("Bios", "import failed", t);
            // String.valueOf turns a null exception message into the text "null", so a failure
            // never returns null, which would mean success.
            return String.valueOf(t.getMessage());
        }
    }

    /**
     * Runs the full parser on every .bin file, which reads each one completely, so the cost grows
     * with the number of images. Invalid files are kept in the list with their error text.
     */
    public static List<Entry> scan(Context context) {
        List<Entry> entries = new ArrayList<Entry>();
        File[] files = dir(context).listFiles();
        if (files == null) return entries;
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".bin")) continue;
            Entry entry = new Entry();
            entry.name = file.getName();
            entry.size = file.length();
            BiosInfoParser.Result parsed = BiosInfoParser.parse(file);
            entry.valid = parsed.valid;
            entry.region = parsed.region;
            entry.version = parsed.valid ? parsed.versionString() : "";
            entry.error = parsed.error;
            entries.add(entry);
        }
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return entries;
    }

    public static int validCount(List<Entry> entries) {
        int count = 0;
        for (Entry entry : entries) if (entry.valid) count++;
        return count;
    }

    /** Valid BIOS file names, best match first for the given preferences. */
    public static List<String> candidates(List<Entry> entries, String preferred, String detectedRegion) {
        List<String> order = new ArrayList<String>();
        // "AUTO" or null defers to the detected region. Any other value is matched against
        // Entry.region, so a value that is not a region name matches nothing and the fixed order
        // decides.
        if (preferred != null && !preferred.equals("AUTO")) {
            order.add(preferred);
        } else if (detectedRegion != null) {
            order.add(detectedRegion);
        }
        // The fixed fallback order runs after the preferred region. A region that appears twice
        // adds no names twice because of the contains check. Example: with "AUTO", detected "JP"
        // and valid entries a (JP) and b (US), the result is [a, b]. Within one region, the
        // entries' list order is kept.
        order.add("US"); order.add("EU"); order.add("JP"); order.add("CN"); order.add("ASIA");
        order.add("OTHER");
        List<String> result = new ArrayList<String>();
        for (String region : order) {
            for (Entry entry : entries) {
                if (entry.valid && entry.region.equals(region) && !result.contains(entry.name)) {
                    result.add(entry.name);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no entry is valid.
     */
    public static String choose(List<Entry> entries, String preferred, String detectedRegion) {
        List<String> order = candidates(entries, preferred, detectedRegion);
        return order.isEmpty() ? null : order.get(0);
    }

    /**
     * Best-effort region guess from the disc serial (e.g. SLUS-00067 -> US).
     */
    public static String regionForSerial(String productCode) {
        // Only the first four characters are used, case-insensitively. Unknown prefixes and codes
        // shorter than four characters give null.
        if (productCode == null || productCode.length() < 4) return null;
        String prefix = productCode.substring(0, 4).toUpperCase();
        if (prefix.equals("SLUS") || prefix.equals("SCUS") || prefix.equals("PBPX")) return "US";
        if (prefix.equals("SLES") || prefix.equals("SCES") || prefix.equals("SCED")
                || prefix.equals("SLED")) return "EU";
        if (prefix.equals("SLPS") || prefix.equals("SLPM") || prefix.equals("SCPS")
                || prefix.equals("SCPM") || prefix.equals("SLAJ")) return "JP";
        if (prefix.equals("SLKA") || prefix.equals("SCKA")) return "ASIA";
        return null;
    }

    /**
     * The caller still owns the input stream and must close it. The output file is truncated or
     * created and is always closed, even when a read or write fails.
     */
    static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
