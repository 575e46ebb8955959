// Stand-in for the native emulator core (libemucore) and its Java bridge: it emulates nothing,
// it keeps what each call hands it so that the app's own code runs end to end. See README.
package kr.co.tordevex.pcsx2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.armsx2.BiosInfo;
import com.ralvinix.zexemulator.BiosInfoParser;
import com.ralvinix.zexemulator.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public final class NativeApp {

    public interface VmListener { void onVmPaused(boolean isPaused); }

    public static final boolean loaded = true;
    public static final String libraryName = Engine.expectedLibFile();
    public static final String loadError = "";

    /** The committed settings, "Section/Key" -> value. */
    public static final Map<String, String> settings = new HashMap<>();
    private static final Map<String, String> pending = new HashMap<>();
    /** Pad state by code: whether it is held, and its analogue value. */
    public static final Map<Integer, Boolean> padPressed = new HashMap<>();
    public static final Map<Integer, Integer> padValue = new HashMap<>();

    public static String dataDir = "", biosDir = "", renderer = "", gameUri;
    public static float upscale, refreshRate;
    public static int aspect, volume, surfaceWidth, surfaceHeight;
    public static boolean muted, showFps, vibration, paused, backgrounded;
    public static Surface surface;

    private static Context context;
    private static VmListener listener;
    private static String lastBootError = "";
    private static final Object VM = new Object();
    private static boolean running;

    private NativeApp() {}

    public static void attachContext(Context c) { context = c.getApplicationContext(); }

    public static String getBuildVersion() { return "stand-in core"; }

    public static void initialize(String data, String bios, int sdk) { dataDir = data; biosDir = bios; }

    public static void setSetting(String section, String key, String type, String value) {
        pending.put(section + "/" + key, value);
    }

    public static void commitSettings() { settings.putAll(pending); pending.clear(); }

    /** Takes over the descriptor; a BIOS is accepted when its ROMVER record parses. */
    public static BiosInfo getBiosInfoFromFd(int fd) {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.adoptFd(fd))) {
            BiosInfoParser.Result r = BiosInfoParser.parse(readAll(in));
            return r.valid ? new BiosInfo(r.versionString(), r.region) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static File card(String name) {
        File f = new File(name);
        if (f.isAbsolute()) return f;
        File dir = new File(dataDir, "memcards");
        dir.mkdirs();
        return new File(dir, name);
    }

    public static boolean isMemoryCard(String name) { return card(name).isFile(); }

    /** An 8 MB card (with ECC) of the formatted size. */
    public static boolean createMemoryCard(String name, int type, int fileType) {
        try (RandomAccessFile f = new RandomAccessFile(card(name), "rw")) {
            f.setLength(8650752);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void renderUpscalemultiplier(float scale) { upscale = scale; }
    public static void renderOpenGL() { renderer = "OpenGL"; }
    public static void renderVulkan() { renderer = "Vulkan"; }
    public static void renderSoftware() { renderer = "Software"; }
    public static void setAspectRatio(int a) { aspect = a; }
    public static void setAudioVolume(int v) { volume = v; }
    public static void setAudioMuted(boolean m) { muted = m; }
    public static void osdShowFPS(boolean on) { showFps = on; }
    public static void setPadVibration(boolean on) { vibration = on; }
    public static void setDisplayRefreshRate(float hz) { refreshRate = hz; }

    public static void onNativeSurfaceChanged(Surface s, int w, int h) {
        surface = s; surfaceWidth = w; surfaceHeight = h;
    }

    public static void onNativeSurfaceDestroyed() { surface = null; }

    public static void setListener(VmListener l) { listener = l; }

    public static void setPadButton(int code, int value, boolean pressed) {
        padPressed.put(code, pressed);
        padValue.put(code, value);
    }

    /** Opens the game, then runs until shutdown(). */
    public static boolean runVMThread(String uri) {
        synchronized (VM) { running = true; }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            if (in == null) throw new IllegalStateException("no stream");
            gameUri = uri;
            lastBootError = "";
        } catch (Exception e) {
            lastBootError = "cannot open " + uri + ": " + e.getMessage();
            synchronized (VM) { running = false; }
            return false;
        }
        synchronized (VM) {
            while (running) {
                try { VM.wait(); } catch (InterruptedException e) { break; }
            }
        }
        return true;
    }

    public static String getLastBootError() { return lastBootError; }

    public static void shutdown() {
        synchronized (VM) { running = false; VM.notifyAll(); }
    }

    public static void pause() { paused = true; tell(); }
    public static void resume() { paused = false; tell(); }
    public static void setAppBackgrounded(boolean b) { backgrounded = b; tell(); }

    private static void tell() { if (listener != null) listener.onVmPaused(paused || backgrounded); }

    private static File slot(int n) {
        File dir = new File(dataDir, "sstates");
        dir.mkdirs();
        String game = Uri.parse(gameUri).getLastPathSegment();
        return new File(dir, (game == null ? "game" : game).replaceAll("[^A-Za-z0-9._-]", "_") + "." + n + ".p2s");
    }

    public static boolean saveStateToSlot(int n) {
        try (FileOutputStream out = new FileOutputStream(slot(n))) {
            out.write((gameUri + "\n").getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadStateFromSlot(int n) { return slot(n).isFile(); }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
