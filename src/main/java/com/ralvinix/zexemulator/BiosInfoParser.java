/*
 * Reads a BIOS image, from a file or a byte array, and pulls out its version, region letter, type
 * letter and build date without running any of its code. The file overload checks the length and
 * reads the whole image, then hands the bytes to the array overload. That overload finds the
 * "RESET" entry, walks the 16-byte directory entries from there while summing padded sizes to
 * locate the ROMVER record's data, and decodes that record. Every failure comes back as a Result
 * with an error message rather than as an exception.
 */
package com.ralvinix.zexemulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the metadata embedded in BIOS images without executing any BIOS code:
 * the ROMDIR table is located by its "RESET" entry within the first 512 KiB,
 * then walked to the ROMVER record (version digits + region + type + ASCII date).
 */
public final class BiosInfoParser {

    /**
     * Both overloads accept only images of exactly 4 MiB (4194304 bytes); any other size fails
     * before anything is parsed.
     */
    public static final int EXPECTED_SIZE = 4 * 1024 * 1024;

    /**
     * Starts out invalid, with '?' letters and region "OTHER". valid becomes true only once a
     * ROMVER record with an accepted type letter is decoded. A Result can hold an error alongside
     * fields that were already filled in.
     */
    public static final class Result {
        public boolean valid;
        public String error = "";
        public int sizeBytes;
        public int versionMajor;
        public int versionMinor;
        public char regionLetter = '?';
        public char typeLetter = '?';
        public String buildDate = "";
        public String region = "OTHER";

        public String versionString() {
            // Pads the minor number to two digits, so major 1 with minor 2 gives "v1.02" and minor
            // 10 gives "v1.10".
            return "v" + versionMajor + "." + (versionMinor < 10 ? "0" : "") + versionMinor;
        }
    }

    private BiosInfoParser() {}

    /**
     * IOException from length, open or read becomes an "io: ..." error instead of propagating. The
     * stream is closed in finally before the byte overload runs.
     */
    public static Result parse(File file) {
        Result result = new Result();
        try {
            long size = file.length();
            if (size != EXPECTED_SIZE) {
                result.error = "size " + size + " != " + EXPECTED_SIZE;
                // Clamped so that a file larger than 2 GiB reports Integer.MAX_VALUE rather than
                // wrapping to a negative int.
                result.sizeBytes = (int) Math.min(size, Integer.MAX_VALUE);
                return result;
            }
            byte[] data = new byte[EXPECTED_SIZE];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    // A single read may return fewer bytes than asked for, so the loop keeps going
                    // until the buffer is full or the stream ends.
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
                // Catches a file that became shorter between the length check and the read.
                if (read != data.length) {
                    result.error = "short read";
                    return result;
                }
            } finally {
                in.close();
            }
            return parse(data);
        } catch (IOException e) {
            result.error = "io: " + e.getMessage();
            return result;
        }
    }

    public static Result parse(byte[] data) {
        Result result = new Result();
        result.sizeBytes = data.length;
        if (data.length != EXPECTED_SIZE) {
            result.error = "size " + data.length + " != " + EXPECTED_SIZE;
            return result;
        }

        // Find the "RESET" entry at 16-byte aligned offsets
        int pos = 0;
        int romDirOffset = -1;
        // Only the first 512 KiB (0x80000) is searched, in steps of 16 bytes. The pos + 16 bound
        // also keeps the name and terminator reads in matches() within the array.
        while (pos + 16 <= 0x80000) {
            if (matches(data, pos, "RESET")) {
                romDirOffset = pos;
                break;
            }
            pos += 16;
        }
        if (romDirOffset < 0) {
            result.error = "ROMDIR not found";
            return result;
        }

        // Walk the directory chain to the ROMVER record (null-terminated name)
        long accum = 0;
        int cursor = romDirOffset;
        // Each 16-byte entry is read with its name at +0 and its size as a little-endian u32 at
        // +12. A zero first byte ends the table. The data of the entry at romDirOffset is taken to
        // start at image offset 0.
        while (cursor + 16 <= data.length && data[cursor] != 0) {
            long fileSize = readU32(data, cursor + 12);
            if (matches(data, cursor, "ROMVER")) {
                // the version record must be exactly 16 bytes
                if (fileSize != 16 || accum + 16 > data.length) {
                    result.error = "bad ROMVER entry";
                    return result;
                }
                // The int cast cannot wrap because accum + 16 has just been checked to be no
                // larger than data.length. The record is read as 4 version digits, a region byte,
                // a type byte, then 8 date characters.
                int recordOffset = (int) accum;
                String digits = readAscii(data, recordOffset, 4);
                try {
                    result.versionMajor = Integer.parseInt(digits.substring(0, 2));
                    result.versionMinor = Integer.parseInt(digits.substring(2, 4));
                } catch (NumberFormatException e) {
                    result.error = "bad version digits: " + digits;
                    return result;
                }
                result.regionLetter = (char) (data[recordOffset + 4] & 0xFF);
                result.typeLetter = (char) (data[recordOffset + 5] & 0xFF);
                result.buildDate = readAscii(data, recordOffset + 6, 8);
                result.region = regionFamily(result.regionLetter);
                // Only type letters 'C', 'D' and 'T' are accepted. Any other letter still returns
                // the decoded version, date and region, but with valid false.
                result.valid = result.typeLetter == 'C' || result.typeLetter == 'D'
                        || result.typeLetter == 'T';
                if (!result.valid) {
                    result.error = "unexpected type letter: " + result.typeLetter;
                }
                return result;
            }
            // entries are padded to a 16-byte boundary
            accum += (fileSize + 15) & 0xFFFFFFF0L;
            cursor += 16;
        }
        result.error = "ROMVER not found";
        return result;
    }

    public static String regionFamily(char letter) {
        switch (letter) {
            case 'A': return "US";
            case 'E': return "EU";
            case 'J': return "JP";
            case 'C': return "CN";
            case 'H': return "ASIA";
            default: return "OTHER";
        }
    }

    /**
     * Requires a NUL right after the name, so an entry named "RESETX" does not count as "RESET".
     * Characters are compared as single bytes.
     */
    private static boolean matches(byte[] data, int offset, String name) {
        for (int i = 0; i < name.length(); i++) {
            if (data[offset + i] != (byte) name.charAt(i)) return false;
        }
        return data[offset + name.length()] == 0;
    }

    private static String readAscii(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) builder.append((char) (data[offset + i] & 0xFF));
        return builder.toString();
    }

    /**
     * Assembles the value little-endian and returns it as a long, so sizes of 2^31 and above stay
     * positive.
     */
    private static long readU32(byte[] data, int offset) {
        return (long) (data[offset] & 0xFF)
                | ((long) (data[offset + 1] & 0xFF) << 8)
                | ((long) (data[offset + 2] & 0xFF) << 16)
                | ((long) (data[offset + 3] & 0xFF) << 24);
    }
}
