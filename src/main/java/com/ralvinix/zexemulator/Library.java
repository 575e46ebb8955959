package com.ralvinix.zexemulator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game library: picked game files and the games of picked folders, kept in library.json in
 * app storage and loaded on first use. One per process; every method may be called from any
 * thread. Folder walks run outside the lock, so the UI thread never waits on a provider.
 */
public final class Library {

    private static Library instance;

    private final Context ctx;
    private final File file;
    private final List<GameEntry> games = new ArrayList<>();
    /** The folders added so far, as tree URIs; refreshAll walks them again. */
    private final List<String> trees = new ArrayList<>();

    public static synchronized Library get(Context c) {
        if (instance == null) instance = new Library(c.getApplicationContext());
        return instance;
    }

    private Library(Context c) {
        ctx = c;
        file = new File(c.getFilesDir(), "library.json");
        load();
    }

    public synchronized List<GameEntry> snapshot() { return new ArrayList<>(games); }

    public synchronized int count() { return games.size(); }

    public File coversDir() {
        File d = new File(ctx.getFilesDir(), "covers");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** One document found by a walk or a pick. */
    private static final class Doc {
        Uri uri;
        String parent = "", name;
        long size, modified;
    }

    /** A picked document; anything that is not a game file is skipped. */
    public void addFile(Uri uri) {
        keep(uri);
        Doc d = new Doc();
        d.uri = uri;
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return;
            d.name = str(c, OpenableColumns.DISPLAY_NAME);
            d.size = num(c, OpenableColumns.SIZE);
            d.modified = num(c, Document.COLUMN_LAST_MODIFIED);
        } catch (Exception e) {
            ErrLog.e("Library", "addFile " + uri, e);
            return;
        }
        if (d.name == null || !GameEntry.isGameFile(d.name)) return;
        synchronized (this) { put(d, null, false); save(); }
    }

    /** A picked folder: every game in it and its subfolders joins. -1 when it can't be read. */
    public int addTree(Uri tree) {
        keep(tree);
        List<Doc> docs = walk(tree);
        if (docs == null) return -1;
        int n = 0;
        synchronized (this) {
            if (!trees.contains(tree.toString())) trees.add(tree.toString());
            for (Doc d : docs) {
                if (!GameEntry.isGameFile(d.name)) continue;
                put(d, tree.toString(), false);
                n++;
            }
            save();
        }
        return n;
    }

    /** Walks every folder again: new games join, gone ones leave. Answers the library's size. */
    public int refreshAll() {
        List<String> roots;
        synchronized (this) { roots = new ArrayList<>(trees); }
        for (String t : roots) {
            List<Doc> docs = walk(Uri.parse(t));
            // A folder that can't be read now keeps its games.
            if (docs == null) continue;
            synchronized (this) {
                Set<String> found = new HashSet<>();
                for (Doc d : docs) {
                    if (!GameEntry.isGameFile(d.name)) continue;
                    put(d, t, true);
                    found.add(d.uri.toString());
                }
                for (Iterator<GameEntry> it = games.iterator(); it.hasNext(); ) {
                    GameEntry g = it.next();
                    if (t.equals(g.treeUri) && !found.contains(g.id)) { it.remove(); forget(g); }
                }
            }
        }
        synchronized (this) { save(); return games.size(); }
    }

    /**
     * For each folder game without a cover, an image beside it named like the game file or its
     * serial becomes its cover. Answers how many were found.
     */
    public int fetchMissingCovers() {
        Map<String, List<GameEntry>> byTree = new HashMap<>();
        synchronized (this) {
            for (GameEntry g : games) {
                if (g.treeUri.isEmpty() || Covers.has(g)) continue;
                List<GameEntry> l = byTree.get(g.treeUri);
                if (l == null) byTree.put(g.treeUri, l = new ArrayList<>());
                l.add(g);
            }
        }
        int found = 0;
        for (Map.Entry<String, List<GameEntry>> t : byTree.entrySet()) {
            List<Doc> docs = walk(Uri.parse(t.getKey()));
            if (docs == null) continue;
            Map<String, String> parentOf = new HashMap<>(), images = new HashMap<>();
            for (Doc d : docs) {
                parentOf.put(d.uri.toString(), d.parent);
                if (GameEntry.isImageFile(d.name))
                    images.put(d.parent + "\n" + GameEntry.baseName(d.name), d.uri.toString());
            }
            synchronized (this) {
                for (GameEntry g : t.getValue()) {
                    String p = parentOf.get(g.id);
                    if (p == null || Covers.has(g)) continue;
                    String img = images.get(p + "\n" + GameEntry.baseName(g.fileName));
                    if (img == null && !g.serial.isEmpty())
                        img = images.get(p + "\n" + g.serial.toLowerCase(Locale.US));
                    if (img == null) continue;
                    g.coverUri = img;
                    found++;
                }
            }
        }
        if (found > 0) synchronized (this) { save(); }
        return found;
    }

    /** Copies the picked image into coversDir() as the game's own cover. */
    public void setCustomCover(GameEntry g, Uri image) {
        String name = "cover_" + Integer.toHexString(g.id.hashCode());
        try (InputStream in = ctx.getContentResolver().openInputStream(image)) {
            BiosManager.copy(in, new File(coversDir(), name));
        } catch (Exception e) {
            ErrLog.e("Library", "setCustomCover " + image, e);
            return;
        }
        synchronized (this) {
            GameEntry e = find(g.id);
            if (e == null) return;
            e.customCover = name;
            Covers.drop(e);
            save();
        }
    }

    public synchronized void removeAndSave(GameEntry g) {
        GameEntry e = find(g.id);
        if (e == null) return;
        games.remove(e);
        forget(e);
        save();
    }

    // --- internals (callers hold the lock where games or trees change) ---

    private GameEntry find(String id) {
        for (GameEntry g : games) if (g.id.equals(id)) return g;
        return null;
    }

    /** Adds or updates the game of one document; tree null keeps the entry's folder. */
    private void put(Doc d, String tree, boolean keepAdded) {
        GameEntry g = find(d.uri.toString());
        boolean fresh = g == null;
        if (fresh) {
            g = new GameEntry();
            g.id = d.uri.toString();
            games.add(g);
        }
        if (fresh || !keepAdded) g.added = System.currentTimeMillis();
        if (tree != null) g.treeUri = tree;
        g.fileName = d.name;
        g.title = GameEntry.cleanTitle(d.name);
        g.serial = GameEntry.extractSerial(d.name);
        g.size = d.size;
        if (d.modified > 0) g.modified = d.modified;
    }

    private void forget(GameEntry g) {
        if (!g.customCover.isEmpty()) new File(coversDir(), g.customCover).delete();
        Covers.drop(g);
    }

    private void keep(Uri uri) {
        try {
            ctx.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Not every provider offers persistable grants; the current grant still works.
        }
    }

    /** Every document below the tree, subfolders included, or null when it can't be read. */
    private List<Doc> walk(Uri tree) {
        List<Doc> out = new ArrayList<>();
        try {
            ArrayDeque<String> dirs = new ArrayDeque<>();
            dirs.add(DocumentsContract.getTreeDocumentId(tree));
            while (!dirs.isEmpty()) {
                String dir = dirs.pop();
                Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
                try (Cursor c = ctx.getContentResolver().query(kids, null, null, null, null)) {
                    if (c == null) return null;
                    while (c.moveToNext()) {
                        String id = str(c, Document.COLUMN_DOCUMENT_ID);
                        Doc d = new Doc();
                        d.name = str(c, Document.COLUMN_DISPLAY_NAME);
                        if (id == null || d.name == null) continue;
                        if (Document.MIME_TYPE_DIR.equals(str(c, Document.COLUMN_MIME_TYPE))) {
                            dirs.add(id);
                            continue;
                        }
                        d.uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                        d.parent = dir;
                        d.size = num(c, Document.COLUMN_SIZE);
                        d.modified = num(c, Document.COLUMN_LAST_MODIFIED);
                        out.add(d);
                    }
                }
            }
        } catch (Exception e) {
            ErrLog.e("Library", "walk " + tree, e);
            return null;
        }
        return out;
    }

    private static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long num(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    private void load() {
        if (!file.isFile()) return;
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[(int) file.length()];
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            JSONObject j = new JSONObject(new String(b, 0, off, "UTF-8"));
            JSONArray a = j.getJSONArray("games");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                GameEntry g = new GameEntry();
                g.id = o.getString("id");
                g.fileName = o.optString("fileName");
                g.title = o.optString("title");
                g.serial = o.optString("serial");
                g.treeUri = o.optString("treeUri");
                g.size = o.optLong("size");
                g.modified = o.optLong("modified");
                g.added = o.optLong("added");
                g.coverUri = o.optString("coverUri");
                g.customCover = o.optString("customCover");
                games.add(g);
            }
            JSONArray t = j.getJSONArray("trees");
            for (int i = 0; i < t.length(); i++) trees.add(t.getString(i));
        } catch (Exception e) {
            ErrLog.e("Library", "load failed", e);
        }
    }

    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (GameEntry g : games) {
                a.put(new JSONObject().put("id", g.id).put("fileName", g.fileName)
                        .put("title", g.title).put("serial", g.serial).put("treeUri", g.treeUri)
                        .put("size", g.size).put("modified", g.modified).put("added", g.added)
                        .put("coverUri", g.coverUri).put("customCover", g.customCover));
            }
            JSONObject j = new JSONObject().put("games", a).put("trees", new JSONArray(trees));
            // Written beside the file, then renamed over it, so a crash never leaves half a library.
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(j.toString().getBytes("UTF-8"));
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (Exception e) {
            ErrLog.e("Library", "save failed", e);
        }
    }
}
