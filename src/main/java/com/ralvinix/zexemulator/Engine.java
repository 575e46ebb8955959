package com.ralvinix.zexemulator;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.armsx2.BiosInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import kr.co.tordevex.pcsx2.NativeApp;

import org.libsdl.app.SDLControllerManager;

/**
 * The wrapper around the native core (NativeApp): picks the core library for
 * the device's page size, records a boot-status file, installs the bundled
 * resources, selects a BIOS the core itself accepts and applies the output
 * preferences.
 */
public final class Engine {

    // ---------------- readiness ----------------

    public static final int MISSING = 0;      // no core library for this page size
    public static final int UNTESTED = 1;     // present, no usable status recorded
    public static final int READY = 2;        // booted OK before
    public static final int FAILED = 3;       // the previous boot attempt failed

    /**
     * state is one of the four constants above. detail and build stay empty unless the native dir
     * listing or a current status file fills them.
     */
    public static final class Status {
        public int state = MISSING;
        public String detail = "";
        public String libName = "";
        /** Build string recorded by the last boot attempt. */
        public String build = "";
    }

    /**
     * ok is true only after a BIOS was accepted, the settings were committed and the output prefs
     * were applied. error stays empty on success.
     */
    public static final class BootResult {
        public boolean ok;
        public String error = "";
        public String biosName = "";
        public String biosDesc = "";   // version + region from the core
    }

    /** Devices with 16 KB pages need the 16k build. */
    public static long pageSize() {
        try {
            // sysconf can throw or return -1, so anything not positive falls back to 4096.
            long ps = Os.sysconf(OsConstants._SC_PAGESIZE);
            if (ps > 0) return ps;
        } catch (Throwable ignored) {}
        return 4096;
    }

    public static String expectedLibFile() {
        // Page sizes of 16384 or more take the 16k build. For example, 4096 gives libemucore_4k.so
        // and 16384 gives libemucore_16k.so.
        return pageSize() >= 16384 ? "libemucore_16k.so" : "libemucore_4k.so";
    }

    // ---------------- boot-status file ----------------
    // state=<ok|fail>, build=<core build>, detail=<error or bios name>
    // Written by boot attempts as plain properties text.

    private static File statusFile(Context c) {
        return new File(c.getFilesDir(), "engine_status.txt");
    }

    public static Status status(Context ctx) {
        Status s = new Status();
        s.libName = expectedLibFile();
        File lib = new File(ctx.getApplicationInfo().nativeLibraryDir, s.libName);
        if (!lib.isFile()) {
            s.state = MISSING;
            // List whatever the native dir actually holds so the diagnosis
            // isn't just "missing".
            StringBuilder got = new StringBuilder();
            // list() returns null for an unreadable dir, and detail then ends with "native dir
            // has: ".
            String[] installed = new File(ctx.getApplicationInfo().nativeLibraryDir).list();
            if (installed != null) for (String f : installed) got.append(f).append(' ');
            s.detail = "missing " + s.libName + "; native dir has: " + got.toString().trim();
            return s;
        }
        s.state = UNTESTED;
        // A status file older than the library means the core was replaced:
        // treat it as untested instead of trusting stale data.
        try {
            File st = statusFile(ctx);
            // An equal timestamp still counts as current. A missing or older file leaves the state
            // UNTESTED.
            if (st.isFile() && st.lastModified() >= lib.lastModified()) {
                Properties p = new Properties();
                FileInputStream in = new FileInputStream(st);
                try { p.load(in); } finally { in.close(); }
                String state = p.getProperty("state", "");
                s.build = p.getProperty("build", "");
                s.detail = p.getProperty("detail", "");
                // Any other state value keeps UNTESTED, but build and detail are still taken from
                // the file.
                if (state.equals("ok")) s.state = READY;
                else if (state.equals("fail")) s.state = FAILED;
            }
        } catch (Throwable ignored) {}
        return s;
    }

    /**
     * Best effort, and the whole file is rewritten each time. Nulls become "" because Properties
     * rejects null values.
     */
    private static void writeStatus(Context ctx, boolean ok, String build, String detail) {
        try {
            Properties p = new Properties();
            p.setProperty("state", ok ? "ok" : "fail");
            p.setProperty("build", build == null ? "" : build);
            p.setProperty("detail", detail == null ? "" : detail);
            FileOutputStream out = new FileOutputStream(statusFile(ctx));
            try { p.store(out, "ZEX engine status"); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }

    // ---------------- boot ----------------

    private static boolean initialised = false;

    /** The user-data root handed to the core: the app-specific external dir,
     *  or internal files when there is none. */
    public static File dataDir(Context ctx) {
        File d = ctx.getExternalFilesDir(null);
        if (d == null) d = ctx.getFilesDir();
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Boot the core against the chosen BIOS. Safe to call repeatedly (the
     * core is initialised only once). Blocking: call from a background thread. */
    public static synchronized BootResult boot(Context ctx, String serial) {
        BootResult r = new BootResult();
        try {
            NativeApp.attachContext(ctx);
            if (!NativeApp.loaded) {
                r.error = "core not loaded (" + NativeApp.libraryName + "): " + NativeApp.loadError;
                // This failure is written with an empty build, so status() reports FAILED.
                writeStatus(ctx, false, "", r.error);
                return r;
            }
            // The core reads its base resources straight from disk; they ship
            // inside the APK and are copied out here.
            installResources(ctx);
            BiosManager.installBundled(ctx);
            List<BiosManager.Entry> entries = BiosManager.scan(ctx);
            // No status is written here, so the previous boot's status stays in effect.
            if (BiosManager.validCount(entries) == 0) {
                r.error = "no valid BIOS in " + BiosManager.dir(ctx);
                return r;
            }
            // Runs once per process. Later boots reuse the data and BIOS paths passed on the first
            // call.
            if (!initialised) {
                NativeApp.initialize(dataDir(ctx).getAbsolutePath(),
                                     BiosManager.dir(ctx).getAbsolutePath(),
                                     Build.VERSION.SDK_INT);
                // Wire SDL's JNI callbacks before the SDL input system is used.
                SDLControllerManager.nativeSetupJNI();
                SDLControllerManager.initialize();
                // Set only after all three calls return. If one throws, the next boot retries the
                // whole block.
                initialised = true;
            }
            // The core's build version is kept in the boot status.
            String buildStr = "";
            // The build version is optional: a failure leaves it empty and boot continues.
            try { buildStr = NativeApp.getBuildVersion(); } catch (Throwable ignored) {}

            // Only a BIOS the core itself accepts is handed over; candidates
            // are tried in order and rejected ones are skipped.
            List<String> candidates = BiosManager.candidates(
                entries,
                Prefs.getString(ctx, "bios_region", "AUTO"),
                BiosManager.regionForSerial(serial));
            String chosen = null;
            // The order of candidates decides which BIOS wins; the first one the core accepts ends
            // the loop.
            for (String raw : candidates) {
                BiosInfo info = coreCheck(new File(BiosManager.dir(ctx), raw));
                if (info != null) {
                    chosen = raw;
                    r.biosDesc = info.versionString() + " " + info.zone;
                    ErrLog.i("Engine", "core accepted BIOS " + raw + " (" + r.biosDesc + ")");
                    break;
                }
                ErrLog.i("Engine", "core rejected BIOS " + raw);
            }
            if (chosen == null) {
                r.error = "the core rejected every BIOS file";
                // Unlike the missing-BIOS case, this one is recorded as a failed boot, with the
                // build string.
                writeStatus(ctx, false, buildStr, r.error);
                return r;
            }
            r.biosName = chosen;

            // The BIOS goes in as a bare file name, resolved against the BIOS dir given to
            // initialize. All settings take effect only at commitSettings.
            NativeApp.setSetting("InputSources", "SDL", "bool", "false");
            NativeApp.setSetting("Filenames", "BIOS", "string", chosen);
            NativeApp.setSetting("EmuCore", "EnableFastBoot", "bool",
                Prefs.getBool(ctx, "fastboot", true) ? "true" : "false");
            NativeApp.commitSettings();

            // Make sure a default memory card exists; an existing valid card
            // is left alone.
            try {
                // A memory card failure is only logged and does not fail the boot.
                if (!NativeApp.isMemoryCard("Mcd001.ps2")) {
                    boolean created = NativeApp.createMemoryCard("Mcd001.ps2", 1, 1);
                    ErrLog.i("Engine", "created default memory card: " + created);
                }
            } catch (Throwable t) {
                ErrLog.e("Engine", "default memory card check failed", t);
            }
            // Runs after commitSettings. Its own failures are swallowed, so the boot still reports
            // ok.
            applyOutputPrefs(ctx);

            r.ok = true;
            writeStatus(ctx, true, buildStr, "bios=" + chosen);
            return r;
        } catch (Throwable t) {
            ErrLog.e("Engine", "boot failed", t);
            r.error = t.getClass().getSimpleName() + ": " + t.getMessage();
            writeStatus(ctx, false, "", r.error);
            return r;
        }
    }

    /**
     * Copy the shipped assets/resources to the data directory the core reads
     * from. A marker (package name + last update time) skips the copy when it
     * is current and the probe shader file exists.
     */
    private static void installResources(Context ctx) {
        try {
            File root = new File(dataDir(ctx), "resources");
            File marker = new File(root, ".install");
            String build = ctx.getPackageName();
            try {
                // The marker then changes with every app update, forcing a fresh copy. If the
                // lookup fails, the marker is just the package name.
                build += " " + ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable ignored) {}
            String cur = "";
            try {
                if (marker.isFile()) {
                    BufferedReader br = new BufferedReader(new FileReader(marker));
                    // An empty marker gives null here, which never equals build, so the copy runs.
                    try { cur = br.readLine(); } finally { br.close(); }
                }
            } catch (Throwable ignored) {}
            File probe = new File(root, "shaders/vulkan/tfx.glsl");
            // Skips only when the marker matches and the probe exists; deleting the probe forces a
            // recopy.
            if (build.equals(cur) && probe.isFile()) return;
            // A one-element array lets recursive calls share the failure count while the return
            // value counts copied files.
            int[] bad = {0};
            int copied = copyAssets(ctx.getAssets(), "resources", root, bad);
            ErrLog.i("Engine", "resources copied: " + copied + " files, " + bad[0] + " failed");
            // The marker is written only after a copy with no failures, so a partial copy is
            // redone on the next boot. Existing files are overwritten, not removed.
            if (bad[0] == 0 && probe.isFile()) {
                FileOutputStream out = new FileOutputStream(marker);
                try { out.write(build.getBytes("UTF-8")); } finally { out.close(); }
            } else if (!probe.isFile()) {
                ErrLog.i("Engine", "WARNING: assets/resources/shaders missing in this APK - run tools/fetch_engine.py again");
            }
        } catch (Throwable t) {
            ErrLog.e("Engine", "installResources failed", t);
        }
    }

    /**
     * A non-empty listing is treated as a directory and anything else as a file, so an empty asset
     * directory is opened as a file.
     */
    private static int copyAssets(AssetManager am, String path,
                                  File dst, int[] bad) throws IOException {
        String[] kids = am.list(path);
        if (kids != null && kids.length > 0) {
            if (!dst.isDirectory()) dst.mkdirs();
            int n = 0;
            for (String kid : kids) n += copyAssets(am, path + "/" + kid, new File(dst, kid), bad);
            return n;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = am.open(path);
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            out = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
            return 1;
        } catch (IOException e) {
            // A failed file is counted and skipped, and its siblings are still copied. An
            // IOException from list() propagates to the caller.
            bad[0]++;
            ErrLog.e("Engine", "copy failed: " + path, e);
            return 0;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Ask the core for the descriptor of one BIOS file, opened read-only.
     * Null = rejected.
     */
    private static BiosInfo coreCheck(File file) {
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
            // detachFd hands the descriptor to the native call; pfd no longer owns it.
            return NativeApp.getBiosInfoFromFd(pfd.detachFd());
        } catch (Throwable t) {
            ErrLog.e("Engine", "coreCheck failed for " + file.getName(), t);
            return null;
        }
    }

    /** Apply runtime output-related prefs to the (initialised) core. */
    public static void applyOutputPrefs(Context ctx) {
        // One try covers everything, so a failure skips all later prefs.
        try {
            int scale = Prefs.getInt(ctx, "gfx_scale", 1);
            // Clamp the upscale multiplier to 1..6.
            NativeApp.renderUpscalemultiplier(Math.max(1, Math.min(6, scale)));
            int pref = Prefs.getInt(ctx, "gfx_backend", 0);
            ErrLog.i("Engine", "renderer pref=" + pref
                + " (0 auto->OpenGL, 1 OpenGL, 2 Vulkan, 3 Software) scale=" + scale);
            // 0 and any unknown value fall back to OpenGL.
            switch (pref) {
                case 1: NativeApp.renderOpenGL(); break;
                case 2: NativeApp.renderVulkan(); break;
                case 3: NativeApp.renderSoftware(); break;
                default: NativeApp.renderOpenGL(); break;
            }
            NativeApp.setAspectRatio(Prefs.getInt(ctx, "aspect", 2));
            NativeApp.setAudioVolume(Prefs.getInt(ctx, "vol", 100));
            NativeApp.setAudioMuted(Prefs.getBool(ctx, "mute", false));
            NativeApp.osdShowFPS(Prefs.getBool(ctx, "fps", false));
            NativeApp.setPadVibration(Prefs.getBool(ctx, "haptic", true));
        } catch (Throwable t) {
            ErrLog.e("Engine", "applyOutputPrefs failed", t);
        }
    }

    /** Create a memory card through the core. */
    public static boolean createMemoryCard(String fullPath) {
        try {
            // Same arguments as the default card created during boot.
            return NativeApp.createMemoryCard(fullPath, 1, 1);
        } catch (Throwable t) {
            ErrLog.e("Engine", "createMemoryCard failed", t);
            return false;
        }
    }

    private Engine() {}
}
