/*
 * Keeps a small persistent text log alongside logcat. i and e send each message to logcat under a
 * "ZEX/"-prefixed tag and append a timestamped line to one file, while dumpNative copies a
 * filtered tail of this process's logcat into the same file. init must run first; until then file
 * stays null and append drops every line, though logcat still gets them. read and clear serve a
 * viewer over that file, and all file writes go through synchronized static methods sharing the
 * one File.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Small persistent log: frontend events plus recent native (logcat) lines are
 * appended to internal files/zex_log.txt. Best-effort everywhere: logging must
 * never crash the app.
 */
public final class ErrLog {

    /**
     * Size cap of 256 KiB; once the file has grown past it, the next append deletes it and starts
     * a fresh file rather than trimming old lines.
     */
    private static final int MAX = 256 * 1024;
    private static File file;

    private ErrLog() {}

    public static synchronized void init(Context ctx) {
        // Only the first call sets the path; later calls with other contexts change nothing.
        if (file == null) file = new File(ctx.getApplicationContext().getFilesDir(), "zex_log.txt");
    }

    public static synchronized void i(String tag, String msg) {
        Log.i("ZEX/" + tag, msg);
        append("I", tag, msg);
    }

    public static synchronized void e(String tag, String msg, Throwable t) {
        Log.e("ZEX/" + tag, msg, t);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // The full stack trace is folded into the message, so one entry in the file can span
            // many lines.
            msg = msg + "\n" + sw;
        }
        append("E", tag, msg);
    }

    /** Append relevant recent native lines (renderer/GS/EGL/Vulkan) from a
     *  filtered `logcat -d` snapshot of our own pid. */
    public static void dumpNative(String tag) {
        try {
            Process pr = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "brief", "-t", "1500",
                "--pid=" + android.os.Process.myPid()});
            BufferedReader br = new BufferedReader(
                new InputStreamReader(pr.getInputStream(), "UTF-8"));
            ArrayList<String> keep = new ArrayList<String>();
            String ln;
            while ((ln = br.readLine()) != null) {
                String low = ln.toLowerCase(Locale.US);
                // A line is kept if it contains any keyword, matched on a US-locale lower-cased
                // copy, and kept lines are cut to 300 characters; short keywords such as gs also
                // match inside longer words.
                if (low.contains("gs") || low.contains("vulkan") || low.contains("egl")
                    || low.contains("opengl") || low.contains("gles")
                    || low.contains("renderer") || low.contains("fail")
                    || low.contains("error") || low.contains("surface")
                    || low.contains("swapchain") || low.contains("window")
                    || low.contains("sdl") || low.contains("emucore"))
                    keep.add(ln.length() > 300 ? ln.substring(0, 300) : ln);
            }
            br.close();
            // Cap what lands in the log file: only the most relevant tail.
            int from = Math.max(0, keep.size() - 40);
            i(tag, "native log (" + keep.size() + " lines, last " + (keep.size() - from) + "):");
            for (int i = from; i < keep.size(); i++) append("N", tag, keep.get(i));
        } catch (Throwable t) {
            i(tag, "native log unavailable: " + t);
        }
    }

    private static synchronized void append(String level, String tag, String msg) {
        if (file == null) return;
        try {
            if (file.length() > MAX) file.delete();
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            String line = ts + " " + level + "/" + tag + " [" + android.os.Process.myPid() + "] " + msg + "\n";
            FileOutputStream out = new FileOutputStream(file, true);
            try { out.write(line.getBytes("UTF-8")); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }

    /** Tail of the log (last maxBytes bytes) for the in-app viewer. */
    public static synchronized String read(int maxBytes) {
        if (file == null || !file.exists()) return "";
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                long len = file.length();
                // Example: a 300000-byte file with maxBytes 65536 skips 234464 bytes and reads the
                // remaining 65536; a file shorter than maxBytes is read whole.
                long skip = Math.max(0, len - maxBytes);
                in.skip(skip);
                int want = (int) (len - skip);
                byte[] buf = new byte[want];
                int off = 0;
                while (off < want) {
                    int r = in.read(buf, off, want - off);
                    // Stops early at end of file; only the off bytes actually read are decoded.
                    if (r < 0) break;
                    off += r;
                }
                return new String(buf, 0, off, "UTF-8");
            } finally { in.close(); }
        } catch (Throwable t) { return ""; }
    }

    public static synchronized void clear() {
        if (file != null) file.delete();
    }
}
