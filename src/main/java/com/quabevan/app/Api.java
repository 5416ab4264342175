/*
 * Runs JSON HTTP calls to the site off the main thread, hands the results back on the main thread,
 * and keeps a small file cache of JSON objects. get, post and postMultipart each queue a task on
 * the shared pool and resolve the path with url(). Each reads the whole response body, parses it
 * as one JSONObject, and passes the object or an error message to deliver, which posts the
 * callback to the main looper. post and postMultipart also send the cookies that CookieManager
 * holds for the URL. saveCache and loadCache write and read name.json in the app files directory.
 */
package com.quabevan.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Api {
    /**
     * Receives either a parsed object with a null error, or a null object with an error message;
     * the tasks below never pass both, because out is assigned only as the last step of the try
     * block.
     */
    interface Callback { void done(JSONObject json, String error); }
    /**
     * Three worker threads, so at most three requests are in flight at once and any further ones
     * wait in the pool's queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so callbacks can touch views directly.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The site's base, read once from the system property cimax.site. */
    private static final String SITE = System.getProperty("cimax.site", "https://c.quabevan.com/");

    /**
     * Any path beginning with "http" is kept as given. Other paths are appended to SITE after one
     * leading slash is dropped: "/api/favorite.php" and "api/favorite.php" both become SITE
     * followed by "api/favorite.php".
     */
    static String url(String path) {
        if (!path.startsWith("http")) path = SITE + (path.startsWith("/") ? path.substring(1) : path);
        return path;
    }

    static void get(final String path, final Callback cb) {
        pool.execute(new Runnable() { public void run() {
            String err = null;
            JSONObject out = null;
            try {
                String raw = Net.fetchText(url(path), headers(), null);
                out = new JSONObject(raw);
            } catch (Exception e) { err = e.getMessage() == null ? "error" : e.getMessage(); }
            deliver(cb, out, err);
        }});
    }

    static void post(final String path, final JSONObject body, final Callback cb) {
        pool.execute(new Runnable() { public void run() {
            String err = null;
            JSONObject out = null;
            HttpURLConnection c = null;
            try {
                String u = url(path);
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(20000); c.setReadTimeout(40000);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("User-Agent", Net.userAgent);
                c.setRequestProperty("X-Requested-With", "CimaxApp");
                // Cookies are looked up for the resolved URL, so requests carry whatever cookies
                // the app's web content holds for that address.
                String cookies = android.webkit.CookieManager.getInstance().getCookie(u);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                java.io.OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                Net.saveCookies(u, c);
                // From status 400 upward the error stream is read instead, so a JSON error body
                // from the server arrives as json rather than as err. If there is no error stream,
                // the buffer stays empty and the parse below throws.
                java.io.InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until read returns -1 (or 0).
                byte[] tmp = new byte[8192]; int n;
                while (in != null && (n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
                if (in != null) in.close();
                out = new JSONObject(buf.toString("UTF-8"));
            } catch (Exception e) { err = e.getMessage() == null ? "error" : e.getMessage(); }
            finally { if (c != null) c.disconnect(); }
            deliver(cb, out, err);
        }});
    }

    /** POST as multipart/form-data. */
    static void postMultipart(final String path, final java.util.Map<String, String> fields,
                              final String fileField, final byte[] fileData, final String fileName,
                              final String mime, final Callback cb) {
        pool.execute(new Runnable() { public void run() {
            String err = null;
            JSONObject out = null;
            HttpURLConnection c = null;
            try {
                String u = url(path);
                // nanoTime makes the boundary vary per request, so it is unlikely to appear inside
                // field values or file bytes.
                String boundary = "----CimaxApp" + System.nanoTime();
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(20000); c.setReadTimeout(60000);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setRequestProperty("User-Agent", Net.userAgent);
                c.setRequestProperty("X-Requested-With", "CimaxApp");
                String cookies = android.webkit.CookieManager.getInstance().getCookie(u);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                // The whole body is assembled in memory first, so its exact byte length is known
                // before anything is sent.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (java.util.Map.Entry<String, String> f : fields.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + f.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
                    // A null field value is sent as an empty part, not the text "null".
                    body.write((f.getValue() == null ? "" : f.getValue()).getBytes("UTF-8"));
                    body.write("\r\n".getBytes("UTF-8"));
                }
                // The file part is added only when both the data and the field name are present;
                // fileName and mime are inserted as given.
                if (fileData != null && fileField != null) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                        + mime + "\r\n\r\n").getBytes("UTF-8"));
                    body.write(fileData);
                    body.write("\r\n".getBytes("UTF-8"));
                }
                // The closing delimiter ends with "--", marking the last part.
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                // Must be called before getOutputStream. It uses the size of the finished buffer,
                // so the body is streamed with a fixed Content-Length.
                c.setFixedLengthStreamingMode(body.size());
                java.io.OutputStream os = c.getOutputStream();
                body.writeTo(os);
                os.close();
                Net.saveCookies(u, c);
                java.io.InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192]; int n;
                while (in != null && (n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
                if (in != null) in.close();
                out = new JSONObject(buf.toString("UTF-8"));
            } catch (Exception e) { err = e.getMessage() == null ? "error" : e.getMessage(); }
            finally { if (c != null) c.disconnect(); }
            deliver(cb, out, err);
        }});
    }

    /**
     * Headers for get; each call builds a fresh map.
     */
    private static Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", "application/json");
        h.put("X-Requested-With", "CimaxApp");
        return h;
    }

    private static void deliver(final Callback cb, final JSONObject out, final String err) {
        // A null callback means the result is dropped.
        if (cb == null) return;
        main.post(new Runnable() { public void run() { cb.done(out, err); } });
    }

    /**
     * Overwrites name.json on each call; any failure, such as an I/O error, is swallowed and
     * leaves no signal.
     */
    static void saveCache(Context ctx, String name, JSONObject json) {
        try { File f = new File(ctx.getFilesDir(), name + ".json");
              try (FileOutputStream o = new FileOutputStream(f)) { o.write(json.toString().getBytes("UTF-8")); } } catch (Exception ignored) {}
    }

    /**
     * Returns null both for a missing file and for any read or parse failure, so null means only
     * that no usable cache exists.
     */
    static JSONObject loadCache(Context ctx, String name) {
        try { File f = new File(ctx.getFilesDir(), name + ".json");
              if (!f.exists()) return null;
              return new JSONObject(new String(Downloader.readAll(f), "UTF-8")); }
        catch (Exception e) { return null; }
    }
}
