package com.ralvinix.zexemulator;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Named pad layouts.
 *
 * Storage: one JSON map under {@link Prefs} key {@code pad_layouts}
 * (name -> layout JSON), plus the active name under {@code pad_active}.
 * An empty active name means no saved layout is active.
 */
public final class LayoutStore {

    private static final String K_ALL = "pad_layouts";
    private static final String K_ACTIVE = "pad_active";

    private LayoutStore() { }

    private static JSONObject all(Context c) {
        try {
            String s = Prefs.getString(c, K_ALL, "");
            // An empty or one-character value, or one that fails to parse, reads as no layouts.
            // The next put() then writes over it.
            if (s == null || s.length() <= 1) return new JSONObject();
            return new JSONObject(s);
        } catch (Throwable t) { return new JSONObject(); }
    }

    /** All saved layout names. */
    public static List<String> names(Context c) {
        List<String> out = new ArrayList<>();
        Iterator<String> it = all(c).keys();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    public static String get(Context c, String name) {
        // Returns null when no layout has this name.
        return all(c).optString(name, null);
    }

    public static void put(Context c, String name, String json) {
        try {
            JSONObject all = all(c);
            // The layout is stored as a JSON string value, not a nested object, and it replaces
            // any entry with the same name.
            all.put(name, json);
            // Write failures are swallowed, so the caller cannot tell whether the save happened.
            Prefs.putString(c, K_ALL, all.toString());
        } catch (Throwable ignored) { }
    }

    public static void delete(Context c, String name) {
        JSONObject all = all(c);
        all.remove(name);
        Prefs.putString(c, K_ALL, all.toString());
        // Deleting the active layout clears the active name.
        if (name.equals(active(c))) setActive(c, "");
    }

    public static String active(Context c) {
        String s = Prefs.getString(c, K_ACTIVE, "");
        return s == null ? "" : s;
    }

    public static void setActive(Context c, String name) {
        Prefs.putString(c, K_ACTIVE, name == null ? "" : name);
    }

    /** The active layout's JSON, or null when none is active. */
    public static String activeJson(Context c) {
        String name = active(c);
        if (name.isEmpty()) return null;
        return get(c, name);
    }

    /** A localized default layout name that is not used yet. */
    public static String nextDefaultName(Context c) {
        List<String> used = names(c);
        // Tries numbers 1 to 999. If all are taken, it returns number 1000 even if that name is
        // used.
        for (int i = 1; i < 1000; i++) {
            String candidate = L.f("ctl_default_name", i);
            if (!used.contains(candidate)) return candidate;
        }
        return L.f("ctl_default_name", 1000);
    }

    /** Trimmed, length-capped name from free text entry. */
    public static String clean(String raw) {
        if (raw == null) return "";
        // Newlines become spaces after trimming. Other control characters are kept.
        String s = raw.trim().replace("\n", " ");
        // Caps the name at 24 characters, then trims again so the cut does not leave a trailing
        // space. The result can be empty.
        if (s.length() > 24) s = s.substring(0, 24).trim();
        return s;
    }
}
