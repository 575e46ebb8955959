package com.ralvinix.zexemulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a device gives the app and Robolectric does not, plus small lookups for the tests. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Static state of the app that outlives one test's files: each test starts anew. */
    static void reset() {
        try {
            set(Library.class, "instance", null);
            set(Prefs.class, "cache", null);
            set(ErrLog.class, "file", null);
            set(Engine.class, "initialised", false);
        } catch (Exception e) { throw new AssertionError(e); }
        ErrLog.init(app());
        Ui.openDialogs = 0;
    }

    private static void set(Class<?> c, String field, Object v) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** The installer's part: a native library folder holding the core library file. */
    static void installCore(boolean withLibrary) {
        File dir = new File(app().getDataDir(), "lib");
        dir.mkdirs();
        app().getApplicationInfo().nativeLibraryDir = dir.getPath();
        File lib = new File(dir, Engine.expectedLibFile());
        if (withLibrary) write(lib, new byte[16]);
        else lib.delete();
    }

    /** What a display does: hands the activity a live surface. */
    static void giveSurface(SurfaceHolder.Callback cb) {
        Surface s = new Surface(new SurfaceTexture(0));
        SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? s
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        cb.surfaceChanged(h, 0, 1280, 720);
    }

    /** Runs the main looper until the condition holds (background threads post back). */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A 4 MiB image with a ROMDIR (RESET, ROMVER) and the given 14-character ROMVER text. */
    static byte[] bios(String romver) {
        byte[] b = new byte[BiosInfoParser.EXPECTED_SIZE];
        entry(b, 0x2000, "RESET", 0x2700);
        entry(b, 0x2010, "ROMVER", 16);
        byte[] v = romver.getBytes();
        System.arraycopy(v, 0, b, 0x2700, v.length);
        return b;
    }

    static void entry(byte[] b, int at, String name, int size) {
        System.arraycopy(name.getBytes(), 0, b, at, name.length());
        for (int i = 0; i < 4; i++) b[at + 12 + i] = (byte) (size >> (8 * i));
    }

    static File write(File f, byte[] data) {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        catch (Exception e) { throw new AssertionError(e); }
        return f;
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String screen(Activity a) { return screen(a.getWindow().getDecorView()); }

    /** The view the activity set as its content. */
    static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The texts shown under the view, one a line. */
    private static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The first view of this type under v. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String dialogText() { return dialog().isShowing() ? screen(dialog().getWindow().getDecorView()) : ""; }

    /** Clicks the last view showing exactly this text (or its clickable parent): a dialog's
     *  button comes after a title of the same words. */
    static void click(View root, String text) {
        TextView hit = null;
        for (TextView t : texts(root)) if (t.getText().toString().equals(text)) hit = t;
        if (hit == null) throw new AssertionError("no view shows " + text);
        View v = hit;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static void clickInDialog(String text) { click(dialog().getWindow().getDecorView(), text); }

    /** The view with this content description. */
    static View described(View v, String desc) {
        if (desc.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = described(((ViewGroup) v).getChildAt(i), desc);
                if (f != null) return f;
            }
        return null;
    }
}
