/*
 * Keeps the list of download entries in memory, saves it as a JSON array in app-private storage,
 * and notifies registered listeners on the main thread when a caller reports a change. Store.get
 * creates one shared instance from the application context, and its constructor loads the saved
 * file. Callers then edit Item fields directly or call add/remove, and afterwards call changed(),
 * which saves the file and posts the listener callbacks. Access to the list is synchronized on the
 * store, but Item fields are plain fields shared with every holder of the reference. dir()
 * supplies the folder for the media files.
 */
package com.quabevan.app;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    /**
     * Status values are stored as plain strings in Item.status and in the JSON file; load() turns
     * RUNNING and QUEUED back into PAUSED.
     */
    static final String QUEUED = "queued", RUNNING = "running", PAUSED = "paused", DONE = "done", FAILED = "failed";

    static final class Item {
        /**
         * Default id is the first 16 hex digits of a random UUID with the dashes removed; fromJson
         * keeps it only when the JSON has no id of its own.
         */
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String title = "";
        String type = "movie";          // movie | tv
        int contentId, season, episode;
        String poster = "", thumb = "", thumbPath = "";
        String log = "";
        String kind = "hls";
        String streamUrl = "", variantUrl = "", audioUrl = "", quality = "";
        Map<String, String> headers = new HashMap<>();
        String subUrl = "", subCache = "", subAlt = "";
        String stage = "";
        String status = QUEUED;
        int progress;
        long bytes, totalBytes;
        String filePath = "", subPath = "", baseName = "";
        String error = "";
        long created = System.currentTimeMillis();

        String displayTitle() {
            // Only a tv entry with season above 0 gets the suffix: a dash, then the season and
            // episode numbers, each after its prefix letter; season 0 or a movie returns the bare
            // title.
            if ("tv".equals(type) && season > 0) {
                return title + " — م" + season + " ح" + episode;
            }
            return title;
        }

        /**
         * Writes every field under its own name, and headers as a nested object; fromJson reads
         * back the same keys.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("title", title); o.put("type", type);
            o.put("contentId", contentId); o.put("season", season); o.put("episode", episode);
            o.put("poster", poster); o.put("thumb", thumb); o.put("thumbPath", thumbPath);
            o.put("log", log);
            o.put("kind", kind);
            o.put("streamUrl", streamUrl); o.put("variantUrl", variantUrl);
            o.put("audioUrl", audioUrl); o.put("quality", quality);
            o.put("headers", new JSONObject(headers));
            o.put("subUrl", subUrl); o.put("subCache", subCache); o.put("subAlt", subAlt);
            o.put("stage", stage);
            o.put("status", status); o.put("progress", progress);
            o.put("bytes", bytes); o.put("totalBytes", totalBytes);
            o.put("filePath", filePath); o.put("subPath", subPath); o.put("baseName", baseName);
            o.put("error", error); o.put("created", created);
            return o;
        }

        static Item fromJson(JSONObject o) {
            Item item = new Item();
            item.id = o.optString("id", item.id);
            item.title = o.optString("title");
            item.type = o.optString("type", "movie");
            item.contentId = o.optInt("contentId");
            item.season = o.optInt("season");
            item.episode = o.optInt("episode");
            item.poster = o.optString("poster");
            item.thumb = o.optString("thumb");
            item.thumbPath = o.optString("thumbPath");
            item.log = o.optString("log");
            item.kind = o.optString("kind", "hls");
            item.streamUrl = o.optString("streamUrl");
            item.variantUrl = o.optString("variantUrl");
            item.audioUrl = o.optString("audioUrl");
            item.quality = o.optString("quality");
            // Header values are read with optString, so a non-string value comes back as its
            // string form; a missing headers object leaves the map empty.
            JSONObject h = o.optJSONObject("headers");
            if (h != null) {
                for (Iterator<String> it = h.keys(); it.hasNext();) {
                    String k = it.next();
                    item.headers.put(k, h.optString(k));
                }
            }
            item.subUrl = o.optString("subUrl");
            item.subCache = o.optString("subCache");
            item.subAlt = o.optString("subAlt");
            item.stage = o.optString("stage");
            // A missing status becomes PAUSED, not the QUEUED field default, so an entry without a
            // status comes back stopped.
            item.status = o.optString("status", PAUSED);
            item.progress = o.optInt("progress");
            item.bytes = o.optLong("bytes");
            item.totalBytes = o.optLong("totalBytes");
            item.filePath = o.optString("filePath");
            item.subPath = o.optString("subPath");
            item.baseName = o.optString("baseName");
            item.error = o.optString("error");
            // A missing creation time becomes the load time rather than 0.
            item.created = o.optLong("created", System.currentTimeMillis());
            return item;
        }
    }

    private static Store instance;

    final Context ctx;
    private final File file;
    private final List<Item> items = new ArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Lazily builds the single shared store. It keeps only the application context, so the
     * singleton does not hold on to whichever context asked first.
     */
    static synchronized Store get(Context c) {
        if (instance == null) instance = new Store(c.getApplicationContext());
        return instance;
    }

    private Store(Context c) {
        ctx = c;
        file = new File(c.getFilesDir(), "downloads.json");
        load();
    }

    static File dir(Context c) {
        // App-specific external Movies folder; if that is unavailable (null), an internal "movies"
        // folder is used instead. Either way the files go in a CIMAX subfolder, which is created
        // when absent.
        File base = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) base = new File(c.getFilesDir(), "movies");
        File d = new File(base, "CIMAX");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Called only from the constructor. A missing file leaves the list empty. A read or parse
     * error is swallowed, keeping only the entries parsed before the failure.
     */
    private synchronized void load() {
        items.clear();
        try {
            if (!file.exists()) return;
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
            in.close();
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                Item item = Item.fromJson(arr.getJSONObject(i));
                // Nothing can be running right after a fresh load, so active or waiting entries
                // come back paused and must be resumed explicitly.
                if (RUNNING.equals(item.status) || QUEUED.equals(item.status)) item.status = PAUSED;
                items.add(item);
            }
        } catch (Exception ignored) {}
    }

    synchronized void save() {
        try {
            JSONArray arr = new JSONArray();
            for (Item item : items) arr.put(item.toJson());
            // The full list goes to a .tmp sibling and is synced to disk before the rename over
            // downloads.json, so a half-written file never takes the place of the old one. Errors
            // are swallowed.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes("UTF-8"));
                out.getFD().sync();
            }
            tmp.renameTo(file);
        } catch (Exception ignored) {}
    }

    synchronized List<Item> all() {
        // Returns a copy, so callers can iterate while other threads add or remove entries; the
        // Item objects are shared, not copied.
        return new ArrayList<>(items);
    }

    synchronized Item find(String id) {
        for (Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    synchronized void add(Item item) {
        // Newest entries go first. Neither the file nor the listeners see the change until
        // changed() is called.
        items.add(0, item);
    }

    synchronized void remove(String id) {
        // Removes only the first entry with that id; an unknown id does nothing.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) { items.remove(i); break; }
        }
    }

    /**
     * Saves synchronously on the calling thread, then runs every listener on the main thread, so
     * listeners may update views.
     */
    void changed() {
        save();
        main.post(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write list lets a listener unlisten itself during this loop without
                // breaking the iteration.
                for (Runnable r : listeners) r.run();
            }
        });
    }

    void listen(Runnable r) { listeners.add(r); }
    void unlisten(Runnable r) { listeners.remove(r); }
}
